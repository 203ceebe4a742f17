/*
 * Builds and shows two kinds of AlertDialog from a context. One is an alert whose close callback
 * runs however it is closed; the other is a two-button question that reports a click or a cancel
 * to a listener. Both skip the icon when given 0, since 0 is never a valid resource id.
 */
package com.ralvavan.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Simple alert and yes/no dialogs.
 */
public class DialogUtils {

    public interface SimpleQuestionListener {
        void dialogResponse(boolean positive, Object tag);

        void dialogCancelled(Object tag);
    }

    /**
     * Shows an alert with one OK button; onClose (may be null) runs when the alert closes. An icon
     * of 0 shows none.
     */
    public static void showSimpleDialog(Context context, int iconResId, String title, String message, final Runnable onClose) {
        // The OK button has no listener of its own; a click just dismisses the dialog, which fires
        // the dismiss listener below.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null);
        if (iconResId != 0) {
            builder.setIcon(iconResId);
        }
        AlertDialog dialog = builder.create();
        // A dismiss listener rather than a button listener, so onClose also runs when the alert is
        // closed by back or a touch outside.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (onClose != null) {
                    onClose.run();
                }
            }
        });
        dialog.show();
    }

    /**
     * Shows a question with two buttons: dialogResponse(true) for the positive one,
     * dialogResponse(false) for the negative one, dialogCancelled when dismissed otherwise.
     */
    public static void showSimpleQuestionDial(Context context, int iconResId, String title, String message,
            String positiveLabel, String negativeLabel, final SimpleQuestionListener listener) {
        // listener must not be null, as its methods are called without a check.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The tag passed back is always null, in both clicks and the cancel.
                        listener.dialogResponse(true, null);
                    }
                }).setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.dialogResponse(false, null);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        listener.dialogCancelled(null);
                    }
                });
        if (iconResId != 0) {
            builder.setIcon(iconResId);
        }
        builder.show();
    }
}
