/*
 * Base of the app's screens, holding the title view and a reference to the screen itself for
 * subclasses.
 */
package com.pelnezo.ivms8700.base;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class BaseActivity extends Activity {
    /**
     * The title bar's title; each screen looks it up after setting its layout.
     */
    protected TextView mTitle;

    /**
     * This screen, as the context of its dialogs and toasts.
     */
    protected Activity curActivityInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here, so a subclass can use it only after calling super.onCreate.
        curActivityInstance = this;
    }
}
