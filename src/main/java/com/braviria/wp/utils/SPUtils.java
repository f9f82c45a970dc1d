/*
 * Stores and reads four login strings (cookie, token, user name and password) in one private
 * SharedPreferences file, one key per getter and setter pair. Every call looks the file up again
 * through sp, so no Context is kept between calls. Writes use apply, which updates the in-memory
 * values at once and saves to disk in the background, so a get right after a set sees the new
 * value.
 */
package com.braviria.wp.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 中保存的登录信息；未保存时返回 ""。
 */
public class SPUtils {
    /**
     * Renaming this file name or any key makes the values saved under the old name read as "".
     */
    private static final String NAME = "wp_login";
    private static final String COOKIE = "cookie";
    private static final String LOGIN_TOKEN = "loginToken";
    private static final String LOGIN_USER_NAME = "loginUserName";
    private static final String LOGIN_USER_PASSWORD = "loginUserPassword";

    public static String getCookie(Context context) {
        return get(context, COOKIE);
    }

    public static void setCookie(Context context, String value) {
        put(context, COOKIE, value);
    }

    public static String getLoginToken(Context context) {
        return get(context, LOGIN_TOKEN);
    }

    public static void setLoginToken(Context context, String value) {
        put(context, LOGIN_TOKEN, value);
    }

    public static String getLoginUserName(Context context) {
        return get(context, LOGIN_USER_NAME);
    }

    public static void setLoginUserName(Context context, String value) {
        put(context, LOGIN_USER_NAME, value);
    }

    public static String getLoginUserPassword(Context context) {
        return get(context, LOGIN_USER_PASSWORD);
    }

    public static void setLoginUserPassword(Context context, String value) {
        put(context, LOGIN_USER_PASSWORD, value);
    }

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private static String get(Context context, String key) {
        return sp(context).getString(key, "");
    }

    private static void put(Context context, String key, String value) {
        sp(context).edit().putString(key, value).apply();
    }
}
