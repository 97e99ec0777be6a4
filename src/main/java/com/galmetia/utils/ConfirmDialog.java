/*
 * Collects title, message, icon, button texts and click listeners through chainable setters.
 * show() then builds an AlertDialog from them and replaces both buttons' click handling, so
 * closing is left to the listeners or dismiss().
 */
package com.galmetia.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

/**
 * A yes/no dialog. The buttons do not close it: their listeners call dismiss() when they are done.
 */
public class ConfirmDialog {

    private final Context context;
    private final boolean cancelable;
    /**
     * 0 means not set; show() skips any title, message or icon that is still 0.
     */
    private int titleRes, messageRes, iconRes;
    /**
     * The buttons default to the platform's OK and Cancel texts unless the setters change them.
     */
    private int positiveTextRes = android.R.string.ok;
    private int negativeTextRes = android.R.string.cancel;
    private View.OnClickListener positiveListener, negativeListener;
    private AlertDialog dialog;

    public ConfirmDialog(Context context, boolean cancelable) {
        this.context = context;
        this.cancelable = cancelable;
    }

    public ConfirmDialog setTitle(int titleRes) {
        this.titleRes = titleRes;
        return this;
    }

    public ConfirmDialog setMessage(int messageRes) {
        this.messageRes = messageRes;
        return this;
    }

    public ConfirmDialog setIcon(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    public ConfirmDialog setPositiveButtonText(int textRes) {
        this.positiveTextRes = textRes;
        return this;
    }

    public ConfirmDialog setNegativeButtonText(int textRes) {
        this.negativeTextRes = textRes;
        return this;
    }

    public ConfirmDialog setPositiveClickListener(View.OnClickListener listener) {
        this.positiveListener = listener;
        return this;
    }

    public ConfirmDialog setNegativeClickListener(View.OnClickListener listener) {
        this.negativeListener = listener;
        return this;
    }

    public ConfirmDialog show() {
        // The buttons get null listeners here; the handlers set after show() replace the default
        // click handling that would close the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setCancelable(cancelable)
                .setPositiveButton(positiveTextRes, null).setNegativeButton(negativeTextRes, null);
        if (titleRes != 0) builder.setTitle(titleRes);
        if (messageRes != 0) builder.setMessage(messageRes);
        if (iconRes != 0) builder.setIcon(iconRes);
        dialog = builder.show();
        // Listeners may be set after show(), so they are read when a button is clicked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            // With no positive listener a click does nothing and the dialog stays open.
            if (positiveListener != null) positiveListener.onClick(v);
        });
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> {
            // With no negative listener the button falls back to closing the dialog.
            if (negativeListener != null) negativeListener.onClick(v);
            else dismiss();
        });
        return this;
    }

    public void dismiss() {
        // Before show() there is no dialog, so this does nothing.
        if (dialog != null) dialog.dismiss();
    }
}
