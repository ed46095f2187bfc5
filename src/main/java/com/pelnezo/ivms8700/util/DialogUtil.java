/*
 * Keeps at most one loading dialog for the whole process in a static field. Showing a new one
 * first closes the previous one, and clearing the field makes repeated dismissals do nothing.
 */
package com.pelnezo.ivms8700.util;

import android.app.ProgressDialog;
import android.content.Context;

public class DialogUtil {
    private static ProgressDialog loadingDialog;

    /**
     * Shows the loading dialog with the given message, in place of one already shown.
     */
    public static void showLoading(Context context, int messageId) {
        // Without this, the previous dialog would stay on screen with nothing left pointing to it.
        dismissLoading();
        loadingDialog = ProgressDialog.show(context, null, context.getString(messageId));
    }

    public static void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
