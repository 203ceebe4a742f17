/*
 * Turns JSON object text into plain Java maps and lists by walking the org.json tree recursively:
 * toMap converts each entry's value with toValue, which recurses into nested objects and arrays.
 * The result is a HashMap, so the keys' original order is not kept.
 */
package com.ralvavan.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * JSON helpers.
 */
public class JSONUtils {

    /**
     * @return the JSON object as a HashMap, nested objects as HashMaps and arrays as Lists; an
     *         empty map for text that is not a JSON object
     */
    public static HashMap<String, Object> dictionaryWithJSONString(String json) {
        try {
            return toMap(new JSONObject(json));
        } catch (JSONException | NullPointerException e) {
            return new HashMap<String, Object>();
        }
    }

    private static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (Iterator<String> keys = object.keys(); keys.hasNext();) {
            String key = keys.next();
            map.put(key, toValue(object.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                // Example: {"a":[1,{"b":null}]} gives a map with "a" mapped to a list of 1 and a
                // map holding "b" to null.
                list.add(toValue(((JSONArray) value).get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes Java null; strings, numbers and booleans pass through unchanged.
        return value == JSONObject.NULL ? null : value;
    }
}
