package com.ralvavan.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * JSON helpers.
 */
public class JSONUtils {

    /**
     * @return the JSON object as a map, nested objects as maps and arrays as lists; an empty map
     *         for text that is not a JSON object
     */
    public static HashMap<String, Object> dictionaryWithJSONString(String json) {
        HashMap<String, Object> result = null;
        try {
            result = new Gson().fromJson(json, new TypeToken<HashMap<String, Object>>() {}.getType());
        } catch (RuntimeException e) {
            result = null;
        }
        return result != null ? result : new HashMap<String, Object>();
    }
}
