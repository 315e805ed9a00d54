package com.android.jcj.breedclient2.utils;

/**
 * String checks.
 */
public class StringUtil {

    /**
     * True for null and for "". A string of blanks is not empty.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
