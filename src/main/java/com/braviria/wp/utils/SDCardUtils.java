/*
 * Returns the absolute path of the primary shared external storage directory.
 */
package com.braviria.wp.utils;

import android.os.Environment;

/**
 * SD 卡工具
 */
public class SDCardUtils {

    public static String getSDCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
