/*
 * Exercises the GIS home screen on AMap, where ShadowAMap records markers, camera moves and the
 * map click listener. Each test opens the screen, waits for map gis's five markers, and drives
 * markers through onMarkerClick. It checks positions, icons and menus, and the activities or
 * server commands the menu actions cause. The shadow's static state is reset before each test.
 */
package com.pelnezo.ivms8700.map;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.ScreenTest;
import com.pelnezo.ivms8700.door.DoorDetailActivity;
import com.pelnezo.ivms8700.live.LiveActivity;
import com.pelnezo.ivms8700.map.bean.MapListItem;
import com.pelnezo.ivms8700.map.bean.MarkObject;
import com.pelnezo.ivms8700.util.MapCoordUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The GIS home on the real AMap, whose markers a shadow records. Map "gis" of the stand-in holds,
 * in this order, a camera, an alarm zone (with an alarm), a building, a door and a park.
 */
@Config(shadows = ShadowAMap.class, instrumentedPackages = "com.amap.api.maps")
public class MapRootDetailActivityTest extends ScreenTest {
    private MapRootDetailActivity activity;

    @Before
    public void clearMarkers() {
        // These are static, so without the reset they would carry over from the previous test.
        ShadowAMap.markers.clear();
        ShadowAMap.cameraMoves = 0;
    }

    private void open() {
        activity = Robolectric.setupActivity(MapRootDetailActivity.class);
        // Five markers mean every mark of map gis has been placed.
        waitUntil(() -> ShadowAMap.markers.size() == 5);
    }

    private Marker marker(int index) {
        return ShadowAMap.markers.get(index);
    }

    private boolean shows(Marker marker, int drawableId) {
        // Compares the marker's first icon bitmap pixel by pixel with the drawable decoded again.
        return marker.getIcons().get(0).getBitmap()
                .sameAs(BitmapFactory.decodeResource(activity.getResources(), drawableId));
    }

    private LinearLayout menu() {
        return (LinearLayout) activity.findViewById(R.id.lin_menu);
    }

    private String menuText(int id) {
        return ((TextView) menu().findViewById(id)).getText().toString();
    }

    @Test
    public void putsAMarkerForEachMarkOfMapGis() {
        open();
        assertEquals(activity.getString(R.string.map_title), ((TextView) activity.findViewById(R.id.title_title)).getText());
        // The expected icon, type and Web Mercator metres for each marker, in the server's order;
        // the alarm zone has an alarm, so it uses the alarm icon.
        int[] icons = {R.drawable.map_mark_camera_def, R.drawable.map_mark_alarm_alarm_def,
                R.drawable.map_mark_build_def, R.drawable.map_mark_door_def, R.drawable.map_mark_park_def};
        int[] types = {3, 5, 2, 4, 1};
        double[][] metres = {{13375036.82, 3538303.25}, {13375593.42, 3538561.04}, {13376150.01, 3538045.47},
                {13374480.22, 3537658.81}, {13375259.46, 3537272.15}};
        for (int i = 0; i < 5; i++) {
            // The same conversion the screen uses; for example, x 13375036.82 m gives a longitude
            // of about 120.15°.
            double[] lonLat = MapCoordUtils.convertCoordinate(metres[i][0], metres[i][1]);
            LatLng position = marker(i).getPosition();
            // LatLng holds latitude and longitude, while convertCoordinate returns longitude
            // first.
            assertEquals(lonLat[1], position.latitude, 1e-6);
            assertEquals(lonLat[0], position.longitude, 1e-6);
            // Types: camera 3, alarm zone 5, building 2, door 4, park 1.
            assertEquals(types[i], ((MarkObject) marker(i).getObject()).getType());
            assertTrue(shows(marker(i), icons[i]));
        }
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The loading dialog from the first load closes once the load ends.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Exactly one camera move for the whole load.
        assertEquals(1, ShadowAMap.cameraMoves);
    }

    @Test
    public void parkMarkerOpensItsMap() {
        open();
        // Marker clicks are made by calling the activity's listener method directly.
        activity.onMarkerClick(marker(4));
        Intent park = shadowOf(activity).getNextStartedActivity();
        // The park opens MapDetailActivity with a MapListItem built from the park's id and image
        // path.
        MapListItem item = (MapListItem) park.getSerializableExtra("MapListItem");
        assertEquals("park-1", item.getId());
        assertEquals("/maps/park-1.png", item.getMapUrl());
        MapDetailActivity parkMap = Robolectric.buildActivity(MapDetailActivity.class, park).setup().get();
        assertEquals("东区园区", ((TextView) parkMap.findViewById(R.id.title_title)).getText().toString());
        // Its door, with an alarm, lies in the middle of the park's map.
        MyMap map = (MyMap) parkMap.findViewById(R.id.iv_map_detail);
        // Polls until the pixel at the map view's centre equals the centre pixel of the door alarm
        // icon.
        waitUntil(() -> MapScreenTest.pixel(map, map.getWidth() / 2f, map.getHeight() / 2f)
                == MapScreenTest.centre(R.drawable.map_mark_door_alarm_def));
    }

    @Test
    public void markersOpenTheirMenusWhoseActionsWork() {
        open();
        activity.onMarkerClick(marker(0));
        // The selected marker switches to its pressed icon.
        assertTrue(shows(marker(0), R.drawable.map_mark_camera_pre));
        assertEquals("广场摄像机", menuText(R.id.tv_camera_name));
        menu().findViewById(R.id.tv_camera_live).performClick();
        // Live opens LiveActivity titled with the camera's name.
        assertEquals("广场摄像机", MapScreenTest.titleOf(shadowOf(activity).getNextStartedActivity(), LiveActivity.class));

        activity.onMarkerClick(marker(1));
        // Selecting another marker puts the previous one back to its default icon.
        assertTrue(shows(marker(0), R.drawable.map_mark_camera_def));
        assertTrue(shows(marker(1), R.drawable.map_mark_alarm_alarm_pre));
        menu().findViewById(R.id.tv_panglu).performClick();
        waitForToast(activity.getString(R.string.alarm_ctrl_success));
        // The action sends command 1 for zone-g1, as the server records it.
        assertEquals(Arrays.asList("zone-g1:1"), server.zoneCommands);

        activity.onMarkerClick(marker(3));
        menu().findViewById(R.id.tv_door_detail).performClick();
        // The door's detail opens DoorDetailActivity titled with the door's name.
        assertEquals("北门", MapScreenTest.titleOf(shadowOf(activity).getNextStartedActivity(), DoorDetailActivity.class));

        activity.onMarkerClick(marker(2));
        assertEquals("一号楼", menuText(R.id.tv_building_name));
        GridView floors = (GridView) menu().findViewById(R.id.grid_building_floor);
        // The first floor cell, taken from the building grid's adapter; clicking it starts that
        // floor's map.
        floors.getAdapter().getView(0, null, floors).performClick();
        // Not opened here: its loads would outlive the test (MapScreenTest opens a floor's map).
        Intent floor = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapDetailActivity.class.getName(), floor.getComponent().getClassName());
        // A floor's item name is the building name, a space and the floor label.
        assertEquals("一号楼 1层", ((MapListItem) floor.getSerializableExtra("MapListItem")).getName());

        // A click on empty map clears the menu and unselects the marker.
        ShadowAMap.mapClickListener.onMapClick(new LatLng(30, 120));
        assertEquals(0, menu().getChildCount());
        assertTrue(shows(marker(2), R.drawable.map_mark_build_def));
    }

    @Test
    public void unreadRefreshReloadsTheMarkersWithoutTheDialog() {
        open();
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Dialogs shown so far, to prove the refresh adds no loading dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Without parks, a reload of map gis yields four marks.
        server.map("gis").remove("parkList");
        activity.sendBroadcast(new Intent("com.pelnezo.ivms8700.msg_unred_refresh"));
        // The count falling to four shows the old markers were removed before the new ones were
        // placed.
        waitUntil(() -> ShadowAMap.markers.size() == 4);
        for (int i = 0; i < 4; i++) {
            // No park marker (type 1) remains.
            assertFalse(((MarkObject) marker(i).getObject()).getType() == 1);
        }
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void serverDownShowsTheFailureAndNoMarkers() {
        // Down before the screen opens, so the first load fails with a toast while the loading
        // dialog still closes.
        stopServer();
        activity = Robolectric.setupActivity(MapRootDetailActivity.class);
        waitForToast(activity.getString(R.string.getDataFail));
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowAMap.markers.isEmpty());
    }

    @Test
    public void markerTypeAndCapabilityDecideTheMenu() {
        open();
        MarkObject unknown = new MarkObject();
        unknown.setType(9);
        // The camera marker now carries a mark of unknown type 9.
        marker(0).setObject(unknown);
        // Opening a menu first shows that a click on the unknown mark clears it and opens nothing.
        activity.onMarkerClick(marker(1));
        activity.onMarkerClick(marker(0));
        assertEquals(0, menu().getChildCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Same rule as the map detail screens: 1 grants live and 2 grants playback.
        assertTrue(activity.hasLivePermission("1,2") && activity.hasPlaybackPermission("12"));
        assertFalse(activity.hasLivePermission("2") || activity.hasLivePermission(null));
        assertFalse(activity.hasPlaybackPermission("1,3") || activity.hasPlaybackPermission(""));
    }
}
