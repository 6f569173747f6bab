// Stand-in for the app runtime that loads this module: its error report, which prints one line.
package io.dcloud.common.util;

public class TestUtil {
    public static class PointTime {
        public static void pre(String adpid, String code, String message, String type) {
            System.out.println("report " + type + " adpid=" + adpid + " code=" + code + " message=" + message);
        }
    }
}
