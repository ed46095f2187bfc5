/*
 * Base class for Robolectric screen tests. Before each test it starts a PlatformServer at the
 * address the app is configured with, and afterwards it stops it. Helpers idle the main looper
 * while polling for a condition or a toast, send synthetic taps, and read the rows of a list
 * dialog.
 */
package com.pelnezo.ivms8700;

import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelnezo.ivms8700.base.config.ImageUrlConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.PlatformServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs a screen against the stand-in platform server, started where the app's setting points.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ScreenTest {
    protected PlatformServer server;

    @Before
    public void startServer() throws Exception {
        // JUnit runs superclass @Before methods first, so the server is up before a subclass opens
        // its screen and sends its first requests.
        server = new PlatformServer().start(ImageUrlConfig.getServerAddress());
    }

    @After
    public void stopServer() {
        // A test may stop the server itself to act out an outage; the null check then makes the
        // @After call do nothing.
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Work runs on worker threads and answers on the main thread: let both run until the
     * condition holds.
     */
    protected static void waitUntil(BooleanSupplier condition) {
        // 400 rounds of idling plus a 25 ms sleep give roughly a ten-second limit before failing.
        for (int i = 0; i < 400; i++) {
            // Runs the work that worker threads posted back to the main thread before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    protected static void waitForToast(String text) {
        // Only the latest toast is compared, so an earlier toast with the same text satisfies this
        // until another toast replaces it.
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static void tap(View view, float x, float y) {
        // A down and an up at the same point with zero times, which a view handles as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The list a list dialog shows. */
    protected static ListView listOf(Dialog dialog) {
        // Assumes the list is the first child of the dialog's content, as DepartmentSelectDialog
        // sets it.
        return (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // String.valueOf turns each adapter item into its row text; string rows come back
            // unchanged.
            rows.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return rows;
    }
}
