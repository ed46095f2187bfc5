/*
 * Checks MyMap's hit testing alone: an 800 x 600 bitmap laid out in a 400 x 400 view holds one 40
 * x 40 mark at map point 400, 300. The map and mark listeners both log into calls, so one string
 * comparison shows which one got each tap and in what order.
 */
package com.pelnezo.ivms8700.map;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

import com.pelnezo.ivms8700.map.bean.MarkObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MyMapTest {
    private MyMap map;
    private List<String> calls = new ArrayList<String>();

    @Before
    public void layOut() {
        map = new MyMap(RuntimeEnvironment.getApplication(), null);
        // An 800 x 600 map in a 400 x 400 view: half size, 50 px free above and below.
        map.setBitmap(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888));
        map.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 400, 400);
        map.setMapListener(new MyMap.OnMapListener() {
            @Override
            public void onMapChange() {
                calls.add("map");
            }
        });
        MarkObject mark = new MarkObject();
        mark.setMapX(400);
        mark.setMapY(300);
        mark.setmBitmap(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        mark.setMarkListener(new MarkObject.MarkClickListener() {
            @Override
            public void onMarkClick(MarkObject clicked, int x, int y) {
                // x and y are view coordinates: the tap at 209, 191 is logged as such, not as map
                // point 418, 282.
                calls.add("mark " + x + "," + y);
            }
        });
        map.addMark(mark);
    }

    private void tap(float x, float y) {
        // A down then an up at the same point make a tap; both events carry zero times.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void aTapInsideTheScaledMarkGoesToTheMarkAnyOtherToTheMap() {
        // The mark lies at 200, 200 on the view and covers 20 x 20 px there.
        tap(200, 200);
        // At half scale the mark spans 190 to 210 each way, so 209, 191 is inside, 212, 200 is 2
        // px past the right edge and 200, 60 lies on the map away from the mark.
        tap(209, 191);
        tap(212, 200);
        tap(200, 60);
        assertEquals("[mark 200,200, mark 209,191, map, map]", calls.toString());
        map.clearMarks();
        // With the marks cleared, a tap on the mark's old place reaches the map listener, logged
        // fifth.
        tap(200, 200);
        assertEquals("map", calls.get(4));
    }
}
