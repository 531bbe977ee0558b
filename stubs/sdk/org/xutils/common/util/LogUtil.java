/*
 * Stand-in for xUtils3's log helper (xUtils3 is not served by any registry here).
 */
package org.xutils.common.util;

import android.util.Log;

public class LogUtil {
    public static void e(String msg, Throwable tr) {
        Log.e("xUtils", msg, tr);
    }
}
