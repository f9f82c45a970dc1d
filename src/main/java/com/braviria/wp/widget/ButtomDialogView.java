/*
 * Dialog that shows a caller-supplied view pinned to the bottom of the screen at full width and
 * content height. The constructor only stores the view and the cancel flags; onCreate applies
 * them, and show sets the bottom window animation after showing.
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

/**
 * 底部弹窗样式
 */
public class ButtomDialogView extends Dialog {

    private View view;
    private boolean iscancelable;
    private boolean cancelOnTouchOutside;


    /**
     * view becomes the dialog content in onCreate, so it must not already have a parent.
     */
    public ButtomDialogView(Context context, View view, boolean iscancelable, boolean cancelOnTouchOutside) {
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
        // Gravity and layout params are set on the window after the content, at full width and
        // wrapped height.
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    @Override
    public void show() {
        super.show();
        getWindow().setWindowAnimations(R.style.Dialog_Animation_Bottom_Animation);
    }

}
