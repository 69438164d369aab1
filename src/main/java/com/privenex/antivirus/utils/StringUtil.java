/*
 * Compares two strings to find where they first diverge and what remains of the second one from
 * that point. Null and equal inputs get fixed sentinel results.
 */
package com.privenex.antivirus.utils;

public class StringUtil {

    static String EMPTY = "";
    static int INDEX_NOT_FOUND = -1;


    /**
     * Returns the tail of str2 starting at the first differing index. For example, ("abc",
     * "abxyz") gives at = 2 and the result "xyz". If str2 is a prefix of str1, as in ("abcd",
     * "ab"), the result is "". Equal strings also give "", and a null argument returns the other
     * argument.
     */
    public static String difference(final String str1, final String str2) {
        if (str1 == null) {
            return str2;
        }
        if (str2 == null) {
            return str1;
        }
        final int at = indexOfDifference(str1, str2);
        if (at == INDEX_NOT_FOUND) {
            return EMPTY;
        }
        return str2.substring(at);
    }

    /**
     * Returns -1 when the contents are equal, 0 when exactly one side is null, and otherwise the
     * first mismatching index. When one string is a prefix of the other, it returns the shorter
     * length: ("ab", "abc") gives 2. Two distinct objects with equal text also give -1.
     */
    public static int indexOfDifference(final CharSequence cs1, final CharSequence cs2) {
        if (cs1 == cs2) {
            return INDEX_NOT_FOUND;
        }
        if (cs1 == null || cs2 == null) {
            return 0;
        }
        int i;
        for (i = 0; i < cs1.length() && i < cs2.length(); ++i) {
            if (cs1.charAt(i) != cs2.charAt(i)) {
                break;
            }
        }
        // The loop stopped either at a mismatch or at the end of the shorter string. Any length
        // difference still counts as a difference at index i.
        if (i < cs2.length() || i < cs1.length()) {
            return i;
        }
        return INDEX_NOT_FOUND;
    }


}
