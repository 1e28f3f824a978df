/*
 * Turns annotated model objects into JSON by reflection, converting nested exposed values with the
 * same method. Any failure, whether the object is not exposed, a field cannot be read or a value
 * is rejected, surfaces as the nested checked JSONConversionException, with the cause kept where
 * there is one.
 */
package com.ralnevan.global.android.models;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a JSONObject from the public @JSONField fields of an @ExposeAsObject object; field values
 * that are themselves @ExposeAsObject objects become nested objects, null values are left out.
 */
public class JSONBuilder {

   public JSONObject toJSONObject(Object object) throws JSONConversionException {
      // A null object also fails here, with the message "Not exposed as an object: null".
      if(object == null || !object.getClass().isAnnotationPresent(ExposeAsObject.class)) {
         throw new JSONConversionException("Not exposed as an object: " + object, null);
      }

      JSONObject json = new JSONObject();

      try {
         // getFields returns only public fields, inherited ones included, so an annotated field
         // that is not public is never written.
         for(Field field : object.getClass().getFields()) {
            JSONField jsonField = field.getAnnotation(JSONField.class);
            if(jsonField == null) {
               continue;
            }

            Object value = field.get(object);
            // Nested exposed values are converted before they are stored, so the result holds
            // JSONObjects rather than model objects. A failure deep inside the nesting ends the
            // whole conversion.
            if(value != null && value.getClass().isAnnotationPresent(ExposeAsObject.class)) {
               value = this.toJSONObject(value);
            }
            // putOpt stores nothing for a null value, so a null field leaves its key absent. Two
            // fields with the same key leave the value of whichever getFields lists later.
            json.putOpt(jsonField.key(), value);
         }
      } catch (IllegalAccessException e) {
         throw new JSONConversionException("Cannot read field of " + object.getClass().getName(), e);
      } catch (JSONException e) {
         throw new JSONConversionException("Cannot convert " + object.getClass().getName(), e);
      }

      return json;
   }

   public static class JSONConversionException extends Exception {
      private static final long serialVersionUID = 1L;

      public JSONConversionException(String message, Throwable cause) {
         super(message, cause);
      }
   }
}
