package com.braviria.wp.utils;

import android.content.Context;

/**
 * 状态栏工具
 */
public class BarUtils {

    /**
     * Status bar height in px, 0 when the system does not define it.
     */
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
