package com.android.jcj.breedclient2.jpush;

/**
 * Small helpers for the push receiver.
 */
public class ExampleUtil {

    /** True for null, "" and text of white space only. */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}
