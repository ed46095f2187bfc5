/*
 * Shows short toasts from a resource id or from text. Both paths end in a post to the main looper,
 * so the call returns before the toast appears.
 */
package com.pelnezo.ivms8700.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {
    public static void showToast(Context context, int textId) {
        // The string is resolved on the calling thread; only the show is posted.
        showToast(context, context.getString(textId));
    }

    /**
     * Callable from any thread: the toast is shown on the main thread.
     */
    public static void showToast(final Context context, final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
