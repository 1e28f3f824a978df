package jp.obtarel.dot;

/*
 * An instance of this class represents a "dot" scenario.
 */
public class DotScenario {
    
    
}
