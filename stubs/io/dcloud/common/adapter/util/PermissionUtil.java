// Stand-in for the app runtime that loads this module: its permission and ROM helpers.
package io.dcloud.common.adapter.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

public class PermissionUtil {
    /** EMUI is the ROM of Huawei's devices. */
    public static boolean isEMUIRom(Context context) {
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static int checkSelfPermission(Activity activity, String permission, String appName) {
        return activity.checkSelfPermission(permission);
    }
}
