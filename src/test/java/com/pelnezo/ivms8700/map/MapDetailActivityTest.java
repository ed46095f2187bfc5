/*
 * Runs the shared map screen cases of MapScreenTest on MapDetailActivity, which receives its
 * MapListItem in the "MapListItem" extra. The overrides tell the shared cases which failure text
 * to expect and that a map info refresh reloads this screen.
 */
package com.pelnezo.ivms8700.map;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.map.bean.MapListItem;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MapDetailActivityTest extends MapScreenTest {
    @Override
    protected Activity open(MapListItem item) {
        Activity activity = Robolectric.buildActivity(MapDetailActivity.class,
                new Intent().putExtra("MapListItem", item)).setup().get();
        // The title bar shows the item's name.
        assertEquals(item.getName(), ((TextView) activity.findViewById(R.id.title_title)).getText().toString());
        return activity;
    }

    @Override
    protected int failedImageText() {
        return R.string.getDataFail;
    }

    @Override
    protected boolean reloadsOnMapInfoRefresh() {
        return true;
    }

    @Test
    public void withoutAMapItemTheScreenOpensAndCloses() {
        // With no extra at all, setup and destroy must both complete without throwing.
        Robolectric.buildActivity(MapDetailActivity.class, new Intent()).setup().destroy();
    }

    @Test
    public void capabilityHoldsItsDigit() {
        openFloor1();
        MapDetailActivity activity = (MapDetailActivity) screen;
        // The digit 1 anywhere grants live and the digit 2 grants playback; commas do not matter,
        // so "12" grants both.
        assertTrue(activity.hasLiveCapability("1,2") && activity.hasPlaybackCapability("12"));
        // Empty and null texts grant nothing.
        assertFalse(activity.hasLiveCapability("2") || activity.hasLiveCapability("") || activity.hasLiveCapability(null));
        assertFalse(activity.hasPlaybackCapability("1,3") || activity.hasPlaybackCapability(null));
    }
}
