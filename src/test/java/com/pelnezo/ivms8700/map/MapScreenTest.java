/*
 * Runs one set of indoor-map checks against whatever screen a subclass opens. Each test opens
 * floor-1 through open(), waits until the camera mark is drawn, then taps or samples points given
 * as fractions of the map. point() turns a fraction into view coordinates by fitting the 800 x 600
 * image into the view and centring it. pixel() renders the whole view to read one colour, so a
 * mark is recognised by the middle pixel of its drawable. Every helper reads the screen field, so
 * a test must open a screen before calling map(), menu() or nextStarted().
 */
package com.pelnezo.ivms8700.map;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.ScreenTest;
import com.pelnezo.ivms8700.door.DoorDetailActivity;
import com.pelnezo.ivms8700.door.bean.Door;
import com.pelnezo.ivms8700.live.LiveActivity;
import com.pelnezo.ivms8700.map.bean.MapListItem;
import com.pelnezo.ivms8700.playback.EzvizPlayBackActivity;
import com.pelnezo.ivms8700.playback.PlayBackActivity;
import com.pelnezo.ivms8700.resource.CameraDetailActivity;
import com.pelnezo.ivms8700.resource.bean.Camera;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the indoor map does, run on MapDetailActivity and on MapDetailFragment, each of which has
 * its own code for it. The stand-in's map floor-1 is 800 x 600.
 */
public abstract class MapScreenTest extends ScreenTest {
    /**
     * Set by open() or openFloor1() and read by every helper; the building test replaces it with
     * the floor-2 activity, so later calls to map() read that screen instead.
     */
    protected Activity screen;

    /** Opens the map item in the screen under test and returns the activity that shows it. */
    protected abstract Activity open(MapListItem item);

    /** The toast for a map image the server does not have. */
    protected abstract int failedImageText();

    /**
     * Whether the screen reloads its marks on the map-info refresh broadcast; when false, the
     * refresh test instead checks that no new request goes out within 500 ms.
     */
    protected abstract boolean reloadsOnMapInfoRefresh();

    /**
     * Fills only id, name and map URL; passing a null mapUrl is how the missing-image test reaches
     * the no-map-data path.
     */
    protected static MapListItem item(String id, String name, String mapUrl) {
        MapListItem item = new MapListItem();
        item.setId(id);
        item.setName(name);
        item.setMapUrl(mapUrl);
        return item;
    }

    protected void openFloor1() {
        screen = open(item("floor-1", "一号楼1层", "/maps/floor-1.png"));
        // The camera mark's colour at the centre means both the image and the marks have arrived;
        // sampling before that would read the loading picture.
        waitUntil(() -> colourAt(0.5, 0.5) == centre(R.drawable.map_mark_camera_def));
    }

    protected MyMap map() {
        return (MyMap) screen.findViewById(R.id.iv_map_detail);
    }

    protected static int centre(int drawableId) {
        // Decodes the drawable at its resource size each call; the tests compare its middle pixel
        // with what the map shows at a mark's point.
        Bitmap bitmap = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawableId);
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** Where the point at fractions fx, fy of an 800 x 600 map lies on the view. */
    private float[] point(double fx, double fy) {
        // Worked case, a 400 x 400 view: scale = min(0.5, 0.667) = 0.5, the map fills 400 x 300
        // with 50 px free above, and fractions 0.5, 0.5 give 200, 50 + 300 * 0.5 = 200. Math.round
        // first snaps a fraction to a whole map pixel, so 0.65 becomes 520 before scaling.
        float scale = Math.min(map().getWidth() / 800f, map().getHeight() / 600f);
        return new float[]{(map().getWidth() - 800 * scale) / 2 + Math.round(fx * 800) * scale,
                (map().getHeight() - 600 * scale) / 2 + Math.round(fy * 600) * scale};
    }

    /** The colour the map shows at x, y of the view. */
    protected static int pixel(MyMap map, float x, float y) {
        // Draws the view's current state, selection included, into a fresh bitmap on every call;
        // getPixel then truncates the float point to whole pixels.
        Bitmap shown = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(shown));
        return shown.getPixel((int) x, (int) y);
    }

    protected int colourAt(double fx, double fy) {
        float[] point = point(fx, fy);
        return pixel(map(), point[0], point[1]);
    }

    protected void tapMap(double fx, double fy) {
        float[] point = point(fx, fy);
        tap(map(), point[0], point[1]);
    }

    protected View menu() {
        LinearLayout container = (LinearLayout) screen.findViewById(R.id.lin_menu);
        // The open menu is lin_menu's first child; an empty container gives null, which is how
        // closing is checked.
        return container.getChildCount() == 0 ? null : container.getChildAt(0);
    }

    protected String textOf(int id) {
        // Throws NullPointerException when no menu is open, since menu() is then null.
        return ((TextView) menu().findViewById(id)).getText().toString();
    }

    protected Intent nextStarted() {
        // Robolectric hands out each started intent once, so successive calls return successive
        // starts, and null when none is left.
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Opens the screen the intent names and returns its title. */
    protected static String titleOf(Intent intent, Class<? extends Activity> type) {
        // Besides reading the title, this checks that the intent names the expected class and that
        // the opened screen's back button finishes it.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Activity opened = Robolectric.buildActivity(type, intent).setup().get();
        String title = ((TextView) opened.findViewById(R.id.title_title)).getText().toString();
        opened.findViewById(R.id.title_back).performClick();
        assertTrue(opened.isFinishing());
        return title;
    }

    protected void send(String action) {
        // Sent through the screen's own context, so the receivers that screen registered get the
        // action.
        screen.sendBroadcast(new Intent(action));
    }

    @Test
    public void showsTheMapImageThenItsMarks() {
        // The login name is stored before opening because the screen keys the last opened map by
        // it, checked as last_map_admin at the end.
        RuntimeEnvironment.getApplication().getSharedPreferences("session", Context.MODE_PRIVATE).edit()
                .putString("login_name", "admin").commit();
        openFloor1();
        // A point with no mark shows the map image itself; 0xFFDCEDC8 is the opaque form of the
        // colour PlatformServer's png() fills with.
        assertEquals(0xFFDCEDC8, colourAt(0.1, 0.5));
        assertEquals(centre(R.drawable.map_mark_build_def), colourAt(0.2, 0.25));
        assertEquals(centre(R.drawable.map_mark_camera_alarm_def), colourAt(0.8, 0.2));
        assertEquals(centre(R.drawable.map_mark_alarm_alarm_def), colourAt(0.3, 0.7));
        assertEquals(centre(R.drawable.map_mark_alarm_def), colourAt(0.9, 0.9));
        assertEquals(centre(R.drawable.map_mark_door_def), colourAt(0.65, 0.85));
        // The loading dialog must have been a ProgressDialog and must be dismissed once the map
        // has loaded.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("floor-1", RuntimeEnvironment.getApplication().getSharedPreferences("map", Context.MODE_PRIVATE)
                .getString("last_map_admin", null));
    }

    @Test
    public void cameraMarkShowsItsMenuAndOpensLiveOrPlayback() {
        openFloor1();
        tapMap(0.5, 0.5);
        // The tapped mark switches to its pressed drawable while its menu is open.
        assertEquals(centre(R.drawable.map_mark_camera_pre), colourAt(0.5, 0.5));
        assertEquals("大厅摄像机", textOf(R.id.tv_camera_name));
        assertEquals(Arrays.asList("移动侦测 09:12", "视频遮挡 10:40"), rows((ListView) menu().findViewById(R.id.list_camera_msg)));
        ImageView thumbnail = (ImageView) menu().findViewById(R.id.iv_camera_img);
        // Waits until the downloaded thumbnail, 64 px wide as PlatformServer serves camera images,
        // has replaced whatever was shown first.
        waitUntil(() -> ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() == 64);

        menu().findViewById(R.id.tv_camera_live).performClick();
        Intent live = nextStarted();
        assertTrue(live.getBooleanExtra("LiveInOne", false));
        assertEquals("大厅摄像机", ((Camera) live.getSerializableExtra("Camera")).getName());
        assertEquals("大厅摄像机", titleOf(live, LiveActivity.class));
        menu().findViewById(R.id.tv_camera_playback).performClick();
        assertEquals("大厅摄像机", titleOf(nextStarted(), PlayBackActivity.class));

        // An Ezviz camera with the playback capability only.
        tapMap(0.8, 0.2);
        // Only one mark is pressed at a time: selecting the second camera returns the first to its
        // default drawable.
        assertEquals(centre(R.drawable.map_mark_camera_alarm_pre), colourAt(0.8, 0.2));
        assertEquals(centre(R.drawable.map_mark_camera_def), colourAt(0.5, 0.5));
        menu().findViewById(R.id.tv_camera_live).performClick();
        // This camera cannot go live, so the live button gives the no-permission toast and starts
        // nothing.
        waitForToast(screen.getString(R.string.no_permission));
        menu().findViewById(R.id.tv_camera_playback).performClick();
        assertEquals("后门摄像机", titleOf(nextStarted(), EzvizPlayBackActivity.class));
    }

    @Test
    public void zoneMarkSendsItsCommandsAndReportsTheAnswer() {
        openFloor1();
        tapMap(0.3, 0.7);
        assertEquals(centre(R.drawable.map_mark_alarm_alarm_pre), colourAt(0.3, 0.7));
        assertEquals("大厅防区", textOf(R.id.tv_alarm_name));
        menu().findViewById(R.id.tv_panglu).performClick();
        waitForToast(screen.getString(R.string.alarm_ctrl_success));
        // Clears the recorded toasts so the next wait cannot be met by the first success toast.
        ShadowToast.reset();
        menu().findViewById(R.id.tv_panglu_backup).performClick();
        waitForToast(screen.getString(R.string.alarm_ctrl_success));
        // The first button sends action 1 and the backup button action 2, recorded as
        // syscode:action in click order.
        assertEquals(Arrays.asList("zone-101:1", "zone-101:2"), server.zoneCommands);

        tapMap(0.9, 0.9);
        menu().findViewById(R.id.tv_panglu).performClick();
        // For an unknown zone the screen shows the server's own description as the toast.
        waitForToast("防区不存在：zone-999");
        // With the server stopped the request fails outright, which gives the generic failure text
        // rather than a server message.
        stopServer();
        menu().findViewById(R.id.tv_panglu_backup).performClick();
        waitForToast(screen.getString(R.string.alarm_ctrl_failure));
    }

    @Test
    public void doorMarkOpensTheDoorScreen() {
        openFloor1();
        tapMap(0.65, 0.85);
        assertEquals(centre(R.drawable.map_mark_door_pre), colourAt(0.65, 0.85));
        assertEquals(Collections.singletonList("刷卡开门 08:01"), rows((ListView) menu().findViewById(R.id.list_door_msg)));
        menu().findViewById(R.id.tv_door_detail).performClick();
        Intent detail = nextStarted();
        assertEquals("正门", ((Door) detail.getSerializableExtra("Door")).getName());
        assertEquals("正门", titleOf(detail, DoorDetailActivity.class));
    }

    @Test
    public void buildingMarkListsFloorsThatOpenTheirMaps() {
        openFloor1();
        tapMap(0.2, 0.25);
        assertEquals(centre(R.drawable.map_mark_build_pre), colourAt(0.2, 0.25));
        assertEquals("一号楼", textOf(R.id.tv_building_name));
        GridView floors = (GridView) menu().findViewById(R.id.grid_building_floor);
        assertEquals(2, floors.getAdapter().getCount());
        // Position 1 is the building's second floor; clicking it starts a map screen carrying that
        // floor's MapListItem.
        floors.getAdapter().getView(1, null, floors).performClick();
        Intent floor = nextStarted();
        MapListItem item = (MapListItem) floor.getSerializableExtra("MapListItem");
        assertEquals("floor-2", item.getId());

        // The floor-2 map screen built from that intent replaces the screen, so map() below reads
        // it.
        screen = Robolectric.buildActivity(MapDetailActivity.class, floor).setup().get();
        assertEquals("一号楼 2层", ((TextView) screen.findViewById(R.id.title_title)).getText().toString());
        // floor-2 is 600 x 600, its camera at 0.5, 0.3: the middle of the view, a fifth of the
        // map's side above.
        float side = Math.min(map().getWidth(), map().getHeight());
        // Worked case: a square map fits the shorter side, so scale = side / 600; y 0.3 is 180 map
        // px, 120 above the centre at 300, and 120 * side / 600 = side / 5.
        waitUntil(() -> pixel(map(), map().getWidth() / 2f, map().getHeight() / 2f - side / 5)
                == centre(R.drawable.map_mark_camera_def));
    }

    @Test
    public void tapOffTheMarksClosesTheMenuAndTheMarkOpensItAgain() {
        openFloor1();
        tapMap(0.5, 0.5);
        assertTrue(menu() != null);
        // A tap away from every mark closes the menu and returns the camera mark to its default
        // drawable.
        tapMap(0.1, 0.5);
        assertEquals(null, menu());
        assertEquals(centre(R.drawable.map_mark_camera_def), colourAt(0.5, 0.5));
        tapMap(0.5, 0.5);
        assertEquals("大厅摄像机", textOf(R.id.tv_camera_name));
        assertEquals(centre(R.drawable.map_mark_camera_pre), colourAt(0.5, 0.5));
    }

    @Test
    public void refreshBroadcastsReloadTheMarks() {
        openFloor1();
        // The camera list is taken off the served map before the unread-refresh broadcast, so the
        // refetch draws no camera while the door mark stays.
        JsonElement cameras = server.map("floor-1").remove("cameraList");
        send("com.pelnezo.ivms8700.msg_unred_refresh");
        waitUntil(() -> colourAt(0.5, 0.5) == 0xFFDCEDC8);
        assertEquals(centre(R.drawable.map_mark_door_def), colourAt(0.65, 0.85));

        server.map("floor-1").add("cameraList", cameras);
        // Counted before the broadcast so the non-reloading branch can prove no request followed.
        int asked = server.requests.size();
        send("com.pelnezo.ivms8700.msg_map_info_refresh");
        if (reloadsOnMapInfoRefresh()) {
            waitUntil(() -> colourAt(0.5, 0.5) == centre(R.drawable.map_mark_camera_def));
        } else {
            // Gives the screen 500 ms in which any reload request would have been recorded.
            long until = System.currentTimeMillis() + 500;
            waitUntil(() -> System.currentTimeMillis() > until);
            assertEquals(asked, server.requests.size());
        }
    }

    @Test
    public void missingOrUnknownImageShowsItsMessage() {
        // With no map URL the screen shows the no-data toast and keeps its loading picture.
        screen = open(item("floor-1", "一号楼1层", null));
        waitForToast(screen.getString(R.string.not_map_data));
        assertEquals(centre(R.drawable.map_detail_loading), colourAt(0.5, 0.5));

        // Clearing first limits the check to this second open: a failed image must stop the load
        // before any other path is asked for.
        server.requests.clear();
        screen = open(item("floor-1", "一号楼1层", "/maps/none.png"));
        waitForToast(screen.getString(failedImageText()));
        assertEquals(centre(R.drawable.map_detail_load_failed), colourAt(0.5, 0.5));
        assertEquals(Collections.singletonList("/image"), server.requests);
    }
}
