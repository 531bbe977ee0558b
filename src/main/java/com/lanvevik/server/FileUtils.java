/*
 * Compares the external storage state with MEDIA_MOUNTED, so read-only or removed storage reports
 * false.
 */
package com.lanvevik.server;

import android.os.Environment;

public class FileUtils {
    /** external storage is mounted and writable */
    public static boolean sdCardCanUse() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
