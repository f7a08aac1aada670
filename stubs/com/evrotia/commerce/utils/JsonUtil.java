/*
 * Stand-in for the commerce SDK's JsonUtil (outside code): writes an object's own fields as a
 * flat JSON object, the field names being the keys.
 */
package com.evrotia.commerce.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class JsonUtil {

    /**
     * @param skipNull true: fields that are null are left out.
     */
    public static String simpleObjectToJsonStr(Object obj, boolean skipNull) throws IllegalAccessException {
        if (obj == null) {
            return "{}";
        }
        JSONObject json = new JSONObject();
        for (Field field : obj.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            field.setAccessible(true);
            Object value = field.get(obj);
            if (value == null && skipNull) {
                continue;
            }
            try {
                json.put(field.getName(), value == null ? JSONObject.NULL : value);
            } catch (JSONException e) {
                throw new IllegalAccessException(e.getMessage());
            }
        }
        return json.toString();
    }
}
