package com.moogle.gwjniutils.gwcoreutils.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * A chainable dialog on top of AlertDialog. A button runs its listener and leaves the dialog open;
 * the listener calls dismiss where it should close.
 */
public class MaterialDialog {
    private final AlertDialog mDialog;
    private View.OnClickListener mPositiveListener;
    private View.OnClickListener mNegativeListener;

    public MaterialDialog(Context context) {
        mDialog = new AlertDialog.Builder(context).create();
    }

    public MaterialDialog setTitle(CharSequence title) {
        mDialog.setTitle(title);
        return this;
    }

    public MaterialDialog setMessage(CharSequence message) {
        mDialog.setMessage(message);
        return this;
    }

    public MaterialDialog setPositiveButton(CharSequence text, View.OnClickListener listener) {
        mDialog.setButton(DialogInterface.BUTTON_POSITIVE, text, (DialogInterface.OnClickListener) null);
        mPositiveListener = listener;
        return this;
    }

    public MaterialDialog setNegativeButton(CharSequence text, View.OnClickListener listener) {
        mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, text, (DialogInterface.OnClickListener) null);
        mNegativeListener = listener;
        return this;
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        mDialog.setCanceledOnTouchOutside(cancel);
    }

    public void show() {
        mDialog.show();
        // The buttons exist once shown; their own listeners replace AlertDialog's closing one.
        mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(mPositiveListener);
        mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(mNegativeListener);
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
