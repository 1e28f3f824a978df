package com.ralnevan.global.android.models;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public field that JSONBuilder writes under the given key.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JSONField {
   /**
    * The output key. The field must also be public, or JSONBuilder never sees it.
    */
   String key();
}
