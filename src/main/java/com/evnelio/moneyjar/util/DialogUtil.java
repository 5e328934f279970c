/*
 * Wraps ProgressDialog.show with the indeterminate flag fixed to true; cancelable decides whether
 * the Back key can dismiss the dialog.
 */
package com.evnelio.moneyjar.util;

import android.app.ProgressDialog;
import android.content.Context;

public class DialogUtil {

    /** Shows and returns an indeterminate progress dialog; the caller dismisses it. */
    public static ProgressDialog showProgressDialog(Context context, String title, String message, boolean cancelable) {
        return ProgressDialog.show(context, title, message, true, cancelable);
    }
}
