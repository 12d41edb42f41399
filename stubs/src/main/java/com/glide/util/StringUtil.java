// Stand-in for Glide's string helpers (com.glide.util.StringUtil).
package com.glide.util;

public class StringUtil {

    private StringUtil() {
    }

    /** True when the string is null or empty. */
    public static boolean nil(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean notNil(String s) {
        return !nil(s);
    }

    /** True when the string is null, empty or only whitespace. */
    public static boolean isWhiteSpace(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** "true", "1" and "yes" (any case, surrounding blanks ignored) are true; anything else is false. */
    public static boolean toBoolean(String s) {
        if (s == null) {
            return false;
        }
        String value = s.trim();
        return "true".equalsIgnoreCase(value) || "1".equals(value) || "yes".equalsIgnoreCase(value);
    }
}
