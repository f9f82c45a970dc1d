// Stand-in for the time/option picker library: the part both pickers share. show() opens a dialog
// holding the wheels of the subclass, with a confirm and a cancel button.
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;

public abstract class BasePickerView {
    protected final Context context;
    private final String title;
    private final int titleColor;
    private final boolean outSideCancelable;
    private final boolean isDialog;
    private AlertDialog dialog;

    BasePickerView(Context context, String title, int titleColor, boolean outSideCancelable, boolean isDialog) {
        this.context = context;
        this.title = title;
        this.titleColor = titleColor;
        this.outSideCancelable = outSideCancelable;
        this.isDialog = isDialog;
    }

    protected abstract View createContent();

    protected abstract void onConfirm(View v);

    /**
     * Uses a system AlertDialog, only moved to the bottom outside dialog mode; the library draws
     * its own title bar and buttons and, outside dialog mode, lays its view over the activity.
     */
    public void show() {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(createContent());
        if (title != null) {
            SpannableString text = new SpannableString(title);
            if (titleColor != 0) {
                text.setSpan(new ForegroundColorSpan(titleColor), 0, text.length(), 0);
            }
            builder.setTitle(text);
        }
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                onConfirm(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
            }
        }).setNegativeButton("取消", null);
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(outSideCancelable);
        if (!isDialog) {
            dialog.getWindow().setGravity(Gravity.BOTTOM);
        }
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
