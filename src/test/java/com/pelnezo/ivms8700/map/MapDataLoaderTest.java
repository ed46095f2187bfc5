/*
 * Checks the messages MapDataLoader sends to its Handler. A loaded detail arrives as what 1
 * carrying a MapDetailInfo. An unknown map, a detail that will not parse, or a stopped server each
 * arrive as what 2.
 */
package com.pelnezo.ivms8700.map;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelnezo.ivms8700.ScreenTest;
import com.pelnezo.ivms8700.map.bean.MapDetailInfo;
import com.pelnezo.ivms8700.map.loader.MapDataLoader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class MapDataLoaderTest extends ScreenTest {
    /**
     * The handler fills this on the main thread, which waitUntil idles.
     */
    private List<Message> messages = new ArrayList<Message>();
    private MapDataLoader loader = new MapDataLoader(RuntimeEnvironment.getApplication(),
            new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Copied because the looper recycles a message once handleMessage returns.
                    messages.add(Message.obtain(msg));
                }
            });

    @Test
    public void postsTheDetailsOrTwoWhenTheyFailOrDoNotParse() {
        loader.loadMapDetail("floor-1", 1);
        waitUntil(() -> messages.size() == 1);
        assertEquals(1, messages.get(0).what);
        MapDetailInfo info = (MapDetailInfo) messages.get(0).obj;
        // The server's floor-1 has width 800 and two cameras.
        assertEquals(800, info.getWidth());
        assertEquals(2, info.getCameraList().size());

        loader.loadMapDetail("no-such-map", 1);
        // A non-numeric width makes floor-2's detail fail to parse.
        server.map("floor-2").addProperty("width", "wide");
        loader.loadMapDetail("floor-2", 1);
        // Each of the three loads ends in what 2 whether it reaches the server before this stop or
        // after it, so the order in which they finish does not matter.
        stopServer();
        loader.loadMapDetail("floor-1", 1);
        waitUntil(() -> messages.size() == 4);
        assertEquals(2, messages.get(1).what);
        assertEquals(2, messages.get(2).what);
        assertEquals(2, messages.get(3).what);
    }
}
