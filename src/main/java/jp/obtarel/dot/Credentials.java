/*
 * Static accessors for a username and a password with fixed values.
 */
package jp.obtarel.dot;

public class Credentials {
    public static String getUsername() { return ""; }
    public static String getPassword() { return ""; }
}
