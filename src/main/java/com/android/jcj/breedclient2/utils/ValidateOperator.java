package com.android.jcj.breedclient2.utils;

/**
 * Input checks of the account forms.
 */
public class ValidateOperator {

    /**
     * True when both passwords are given and equal. A null on either side never matches.
     */
    public static boolean comparePasswords(String password, String confirm) {
        return password != null && confirm != null && password.equals(confirm);
    }
}
