/*
 * Checks user-entered strings for presence, and for phone or email format using the platform's
 * Patterns regexes. Each format check first requires the value to be set.
 */
package com.privenex.antivirus.utils;

import android.util.Patterns;

public class DataValidator {

    /**
     * Null, empty and whitespace-only strings count as unset. For example, "  " trims to "" and
     * returns false.
     */
    public static boolean isSet(String data){
        if(data == null){
            return false;
        }

        String input = data.trim();
        if(input.isEmpty()){
            return false;
        }

        return true;
    }


    public static boolean isValidMobile(String phone){
        if(! isSet(phone)){
            return false;
        }

        // The trim is only used for the emptiness test. The pattern is matched against the
        // untrimmed input, and matches() must cover the whole string.
        return Patterns.PHONE.matcher(phone).matches();
    }
    public static boolean isValidMail(String email){
        if(! isSet(email)){
            return false;
        }

        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
