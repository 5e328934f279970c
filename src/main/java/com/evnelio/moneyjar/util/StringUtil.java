/*
 * Tests with Character.isWhitespace, so tabs and line breaks count as blank: a space followed by a
 * tab is blank, while " a " is not.
 */
package com.evnelio.moneyjar.util;

public class StringUtil {

    /** True for null, the empty string and strings of whitespace only. */
    public static boolean isBlank(String str) {
        if (str == null) {
            return true;
        }
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
