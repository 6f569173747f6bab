// Stand-in for the app runtime that loads this module: its string helpers.
package io.dcloud.common.util;

public class PdrUtil {
    public static boolean isEmpty(Object value) {
        return value == null || value.toString().length() == 0;
    }
}
