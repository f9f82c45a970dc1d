/*
 * Dialog that shows a caller-supplied view centred on screen at full width and content height,
 * with the cancel flags stored by the constructor and applied in onCreate. It uses the
 * bottom-dialog style as its theme, but unlike the bottom dialogs its show override sets no window
 * animation.
 */
package com.braviria.wp.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.braviria.wp.R;

public class WarnDialogView extends Dialog {

    private View view;
    private boolean iscancelable;
    private boolean cancelOnTouchOutside;

    /**
     * view becomes the dialog content in onCreate, so it must not already have a parent.
     */
    public WarnDialogView(Context context, View view, boolean iscancelable, boolean cancelOnTouchOutside) {
        super(context, R.style.Dialog_Animation_Bottom);
        this.view = view;
        this.iscancelable = iscancelable;
        this.cancelOnTouchOutside = cancelOnTouchOutside;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(view);
        setCancelable(this.iscancelable);
        setCanceledOnTouchOutside(this.cancelOnTouchOutside);
        Window window = getWindow();
        // Centred instead of bottom-aligned; otherwise the window setup matches the bottom
        // dialogs.
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    @Override
    public void show() {
        super.show();

    }
}
