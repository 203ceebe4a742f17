/*
 * Null-safe check that treats a null string and a zero-length string alike.
 */
package com.ralvavan.utils;

/**
 * String helpers.
 */
public class StringUtils {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
