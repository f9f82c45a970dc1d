/*
 * Callback that receives the result code and returned Intent of a finished activity.
 */
package com.braviria.wp.utils.apk.utils;

import android.content.Intent;

/**
 * startActivityForResult 回掉
 *
 */

public interface ActForResultCallback {

    void onActivityResult(int resultCode, Intent data);

}
