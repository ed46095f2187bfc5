/*
 * Runs MapScreenTest's shared cases on MapDetailFragment, hosted under the content view of a plain
 * FragmentActivity. Unlike the activity, it reports image failures with load_map_faile and does
 * not reload on a map info refresh.
 */
package com.pelnezo.ivms8700.map;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.map.bean.MapListItem;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MapDetailFragmentTest extends MapScreenTest {
    private MapDetailFragment fragment;

    @Override
    protected Activity open(MapListItem item) {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        fragment = MapDetailFragment.newInstance(item);
        // commitNow attaches the fragment synchronously, so its views exist for the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Embedded in a host, the fragment hides its own head bar.
        assertEquals(View.GONE, host.findViewById(R.id.ll_head).getVisibility());
        return host;
    }

    @Override
    protected int failedImageText() {
        return R.string.load_map_faile;
    }

    @Override
    protected boolean reloadsOnMapInfoRefresh() {
        return false;
    }

    @Test
    public void capabilityHoldsItsDigit() {
        openFloor1();
        // Same rule as the activity: 1 grants live and 2 grants playback.
        assertTrue(fragment.canLive("1,2") && fragment.canPlayback("12"));
        assertFalse(fragment.canLive("2") || fragment.canLive("") || fragment.canLive(null));
        assertFalse(fragment.canPlayback("1,3") || fragment.canPlayback(null));
    }
}
