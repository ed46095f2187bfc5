/*
 * Shows one map image with tappable marks for buildings, cameras, alarm zones and doors, plus a
 * menu panel for the selected mark. onCreate hands off to initData, which reads the MapListItem
 * extra and then calls initViews; initViews builds the views and calls loadMapImage.
 * LoadMapImageTask fetches the map bitmap. Only when that succeeds does it set mapLoaded and start
 * LoadMapInfoTask, whose MapDataLoader reports back through messageHandler. Message 1 stores the
 * map size and rebuilds every mark. The shared pressedMark and menuContainer ensure only one mark
 * shows its pressed icon and menu at a time. Refresh broadcasts and a successful result for
 * request code 1 reload the marks, but only once the image has loaded.
 */
package com.pelnezo.ivms8700.map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.net.ApiResponseHandler;
import com.pelnezo.ivms8700.alarm.api.AlarmControlApi;
import com.pelnezo.ivms8700.alarm.bean.AlarmCtrlResponse;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.base.config.ImageUrlConfig;
import com.pelnezo.ivms8700.base.BaseActivity;
import com.pelnezo.ivms8700.session.SessionManager;
import com.pelnezo.ivms8700.door.DoorDetailActivity;
import com.pelnezo.ivms8700.door.bean.Door;
import com.pelnezo.ivms8700.live.LiveActivity;
import com.pelnezo.ivms8700.map.adapter.FloorGridAdapter;
import com.pelnezo.ivms8700.map.adapter.MarkMsgAdapter;
import com.pelnezo.ivms8700.map.loader.MapDataLoader;
import com.pelnezo.ivms8700.map.bean.AlarmMarkInfo;
import com.pelnezo.ivms8700.map.bean.CameraMarkInfo;
import com.pelnezo.ivms8700.map.bean.DoorMarkInfo;
import com.pelnezo.ivms8700.map.bean.FloorMarkInfo;
import com.pelnezo.ivms8700.map.bean.MapDetailInfo;
import com.pelnezo.ivms8700.map.bean.MapListItem;
import com.pelnezo.ivms8700.map.bean.MarkObject;
import com.pelnezo.ivms8700.playback.EzvizPlayBackActivity;
import com.pelnezo.ivms8700.playback.PlayBackActivity;
import com.pelnezo.ivms8700.resource.CameraDetailActivity;
import com.pelnezo.ivms8700.resource.bean.Camera;
import com.pelnezo.ivms8700.util.DialogUtil;
import com.pelnezo.ivms8700.util.LogUtil;
import com.pelnezo.ivms8700.util.MapCoordUtils;
import com.pelnezo.ivms8700.util.ToastUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.http.Header;

/**
 * Map detail.
 */
public class MapDetailActivity extends BaseActivity implements MyMap.OnMapListener {
    /**
     * Log tag used only by the alarm-zone control callbacks.
     */
    private static String TAG = MapDetailActivity.class.getSimpleName();

    /**
     * Decides whether showMapInfo adds building marks, and is passed to the FloorGridAdapter
     * constructor. Nothing in this class changes it from true.
     */
    protected boolean showBuildings = true;

    protected Activity activity;
    protected String mapName;
    /**
     * Appended after "?url=" when the map image is requested. If it is null or empty and no image
     * comes back, message 5 is sent instead of message 2.
     */
    protected String mapUrl;
    protected String mapId;

    protected Bitmap mapBitmap;
    /**
     * mapWidth and mapHeight are set from the MapDetailInfo in message 1 before showMapInfo runs.
     * Every add*Marks method passes them to MapCoordUtils.parseCoordinate, so marks built before
     * message 1 would use 0.
     */
    protected int mapWidth;
    protected int mapHeight;
    /**
     * Set true only when the map bitmap decodes. onActivityResult and refreshReceiver check it
     * before reloading marks, because marks are placed against that image.
     */
    protected boolean mapLoaded = false;
    /**
     * Level passed to MapDataLoader.loadMapDetail; it stays 1 in this class.
     */
    protected int mapLevel = 1;

    /**
     * Receives the bitmap and marks, and calls back into onMapChange through the listener set in
     * initViews.
     */
    protected MyMap mapView;

    /**
     * Every addView on it is preceded by removeAllViews, so it holds at most one menu view at a
     * time.
     */
    protected LinearLayout menuContainer;

    /**
     * Each of the four menu views is inflated once in initViews and re-added whenever its mark
     * type is opened. Their child views are bound to new data on each open.
     */
    protected LinearLayout cameraMenuView;
    protected LinearLayout alarmMenuView;
    protected LinearLayout buildingMenuView;
    protected LinearLayout doorMenuView;

    protected ImageView cameraImage;
    protected TextView doorDetailText;
    protected TextView doorNameText;
    protected TextView cameraDetailText;
    protected TextView cameraNameText;
    protected TextView cameraLiveText;
    protected TextView cameraPlaybackText;
    protected TextView alarmNameText;
    protected TextView alarmPangluText;
    protected TextView alarmPangluBackupText;

    protected TextView buildingNameText;
    protected ListView cameraMsgList;
    protected ListView alarmMsgList;
    protected ListView doorMsgList;
    protected GridView floorGrid;

    /**
     * A single adapter backs the camera, alarm and door message lists. Each open clears and
     * refills it, so its contents always belong to the most recently opened mark.
     */
    protected MarkMsgAdapter markMsgAdapter;
    protected FloorGridAdapter floorAdapter;

    /**
     * Both task handles are kept so a second load is not started while one is RUNNING, and so
     * onDestroy can cancel them.
     */
    protected LoadMapImageTask mapImageTask;
    protected LoadMapInfoTask mapInfoTask;

    /**
     * The last mark pressed. It is reset when another mark is clicked or the map changes, but
     * never set back to null.
     */
    protected MarkObject pressedMark;

    /**
     * Converts the fixed list and grid heights from dp to pixels. For example, 160 dp at density
     * 2.0 gives 320 px.
     */
    protected float density;

    protected MapDataLoader mapDataLoader;

    /**
     * Options for the camera thumbnail only; the map image uses MyApplication.getImageOptions
     * instead. The camera_default drawable covers loading, empty URI and failure. RGB_565 stores 2
     * bytes per pixel.
     */
    protected DisplayImageOptions imageOptions;

    /**
     * All set-up is delegated to initData, so no view exists until that runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
    }

    /**
     * Views are only set up when the Intent carries a MapListItem; without one, the layout is
     * shown but no field is initialised, no receiver is registered and no load starts.
     */
    protected void initData() {
        setContentView(R.layout.pelnezo_map_detail);

        Intent intent = getIntent();
        // The extra must be a serialised MapListItem under the key "MapListItem". Its name, image
        // URL and id drive everything that follows.
        MapListItem item = (MapListItem) intent.getSerializableExtra("MapListItem");
        if (null != item) {
            this.mapName = MapCoordUtils.formatName(item.getName());
            this.mapUrl = item.getMapUrl();
            this.mapId = item.getId();
            // Records this map id against the current login name before any view or load starts.
            MapCoordUtils.saveLastMapId(SessionManager.getInstance().getLoginName(), mapId);

            initViews();
        } else {
            // initViews registers the receiver; without it there is nothing for onDestroy to
            // unregister.
            refreshReceiver = null;
        }
    }

    /**
     * Must run after mapName, mapUrl and mapId are set, because it writes the title and ends by
     * starting the image load. It also wires messageHandler into MapDataLoader, which makes the
     * handler the single place where load results land.
     */
    protected void initViews() {
        activity = this;

        density = getResources().getDisplayMetrics().density;

        mapDataLoader = new MapDataLoader(this, messageHandler);

        // One receiver is registered under two filters. unregisterReceiver in onDestroy removes
        // every registration of that receiver, so a single call there is enough.
        IntentFilter refreshFilter = new IntentFilter("com.pelnezo.ivms8700.msg_map_info_refresh");
        registerReceiver(refreshReceiver, refreshFilter);
        IntentFilter refreshFilterTwo = new IntentFilter("com.pelnezo.ivms8700.msg_unred_refresh");
        registerReceiver(refreshReceiver, refreshFilterTwo);

        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.camera_default)
                .showImageForEmptyUri(R.drawable.camera_default).showImageOnFail(R.drawable.camera_default)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

        // The back button in the title bar finishes the activity.
        findViewById(R.id.title_back).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                MapDetailActivity.this.finish();
            }

        });

        // The title bar's operation button is hidden on this screen.
        findViewById(R.id.title_operation).setVisibility(View.GONE);

        this.mTitle = (TextView) findViewById(R.id.title_title);
        this.menuContainer = (LinearLayout) findViewById(R.id.lin_menu);

        // Shows the name already formatted by MapCoordUtils.formatName in initData.
        mTitle.setText(mapName);

        markMsgAdapter = new MarkMsgAdapter(activity);

        // The menu layouts are inflated with a null root, so their root layout attributes are not
        // applied. They take parameters from menuContainer when added.
        LayoutInflater inflater = LayoutInflater.from(this);
        cameraMenuView = (LinearLayout) inflater.inflate(R.layout.map_menu_camera, null);

        cameraImage = (ImageView) cameraMenuView.findViewById(R.id.iv_camera_img);
        cameraNameText = (TextView) cameraMenuView.findViewById(R.id.tv_camera_name);
        cameraDetailText = (TextView) cameraMenuView.findViewById(R.id.tv_camera_detail);
        cameraLiveText = (TextView) cameraMenuView.findViewById(R.id.tv_camera_live);
        cameraPlaybackText = (TextView) cameraMenuView.findViewById(R.id.tv_camera_playback);
        cameraMsgList = (ListView) cameraMenuView.findViewById(R.id.list_camera_msg);
        cameraMsgList.setAdapter(markMsgAdapter);

        alarmMenuView = (LinearLayout) inflater.inflate(R.layout.map_menu_alarm, null);
        alarmNameText = (TextView) alarmMenuView.findViewById(R.id.tv_alarm_name);
        alarmPangluText = (TextView) alarmMenuView.findViewById(R.id.tv_panglu);
        alarmPangluBackupText = (TextView) alarmMenuView.findViewById(R.id.tv_panglu_backup);
        alarmMsgList = (ListView) alarmMenuView.findViewById(R.id.list_alarm_msg);
        alarmMsgList.setAdapter(markMsgAdapter);

        buildingMenuView = (LinearLayout) inflater.inflate(R.layout.map_menu_building, null);
        buildingNameText = (TextView) buildingMenuView.findViewById(R.id.tv_building_name);
        floorGrid = (GridView) buildingMenuView.findViewById(R.id.grid_building_floor);
        // The adapter receives the same flag that decides whether building marks are drawn at all.
        floorAdapter = new FloorGridAdapter(this, showBuildings);
        floorGrid.setAdapter(floorAdapter);

        doorMenuView = (LinearLayout) inflater.inflate(R.layout.map_menu_door, null);
        doorDetailText = (TextView) doorMenuView.findViewById(R.id.tv_door_detail);
        doorNameText = (TextView) doorMenuView.findViewById(R.id.tv_door_name);
        doorMsgList = (ListView) doorMenuView.findViewById(R.id.list_door_msg);
        doorMsgList.setAdapter(markMsgAdapter);

        mapView = (MyMap) findViewById(R.id.iv_map_detail);
        // Lets MyMap call onMapChange, which closes the open menu and restores the pressed mark's
        // icon.
        mapView.setMapListener(this);

        // A loading placeholder is shown until the real image arrives. It is kept in mapBitmap so
        // onDestroy can recycle it.
        mapBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_detail_loading);
        mapView.setBitmap(mapBitmap);

        // Starts the chain image, then mark data, then marks. Mark data is requested only from a
        // successful image load.
        loadMapImage();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (mapLoaded) {
                loadMapInfo();
            }
        }
    }

    @Override
    public void onMapChange() {
        menuContainer.removeAllViews();
        resetMarkIcon(pressedMark);
    }

    /**
     * Clears the press flag and picks the default (non-pressed) icon by type and alarm state. For
     * example, a type-3 mark with an alarm gets map_mark_camera_alarm_def. A null mark is ignored.
     * An unknown type has its press flag cleared but keeps its current bitmap.
     */
    private void resetMarkIcon(MarkObject mark) {
        if (null != mark) {
            mark.setPress(false);
            // mark types: 2 building, 3 camera, 4 door, 5 alarm
            switch (mark.getType()) {
                case 3:
                    if (mark.isHasAlarm()) {
                        mark.setmBitmap(BitmapFactory.decodeResource(getResources(),
                                R.drawable.map_mark_camera_alarm_def));
                    } else {
                        mark.setmBitmap(BitmapFactory.decodeResource(getResources(),
                                R.drawable.map_mark_camera_def));
                    }
                    break;
                case 5:
                    if (mark.isHasAlarm()) {
                        mark.setmBitmap(BitmapFactory.decodeResource(getResources(),
                                R.drawable.map_mark_alarm_alarm_def));
                    } else {
                        mark.setmBitmap(BitmapFactory.decodeResource(getResources(),
                                R.drawable.map_mark_alarm_def));
                    }
                    break;
                case 4:
                    if (mark.isHasAlarm()) {
                        mark.setmBitmap(BitmapFactory
                                .decodeResource(getResources(),
                                        R.drawable.map_mark_door_alarm_def));
                    } else {
                        mark.setmBitmap(BitmapFactory.decodeResource(
                                getResources(), R.drawable.map_mark_door_def));
                    }
                    break;
                case 2:
                    if (mark.isHasAlarm()) {
                        mark.setmBitmap(BitmapFactory
                                .decodeResource(getResources(),
                                        R.drawable.map_mark_build_alarm_def));
                    } else {
                        mark.setmBitmap(BitmapFactory.decodeResource(
                                getResources(), R.drawable.map_mark_build_def));
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @SuppressLint("HandlerLeak")
    protected Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    DialogUtil.dismissLoading();
                    // A code-1 message whose obj is not a MapDetailInfo only dismisses the loading
                    // dialog and leaves the current marks untouched.
                    if (msg.obj != null && msg.obj instanceof MapDetailInfo) {
                        MapDetailInfo info = (MapDetailInfo) msg.obj;
                        // The size is stored before showMapInfo because each mark's coordinates
                        // are converted against it.
                        MapDetailActivity.this.mapWidth = info.getWidth();
                        MapDetailActivity.this.mapHeight = info.getHeight();
                        showMapInfo(info);
                    }
                    break;
                case 2:
                    ToastUtil.showToast(activity, R.string.getDataFail);
                    DialogUtil.dismissLoading();
                    break;
                case 3:
                    DialogUtil.showLoading(activity, R.string.loading);
                    break;
                case 4:
                    DialogUtil.dismissLoading();
                    break;
                case 5:
                    ToastUtil.showToast(activity, R.string.not_map_data);
                    // On missing map data, the loading placeholder replaces any image already
                    // shown. mapView is checked before use.
                    mapBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_detail_loading);
                    if (mapView != null) {
                        mapView.setBitmap(mapBitmap);
                    }
                    DialogUtil.dismissLoading();
                    break;
                case 6:
                    ToastUtil.showToast(activity, R.string.load_map_faile);
                    DialogUtil.dismissLoading();
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * clearMarks first, so a reload replaces marks instead of stacking duplicates. Marks are added
     * by type in the order buildings, cameras, alarm zones, doors. A refresh then redraws, and
     * code 4 closes the loading dialog.
     */
    protected void showMapInfo(MapDetailInfo info) {
        mapView.clearMarks();
        if (showBuildings) {
            addBuildingMarks(info);
        }
        addCameraMarks(info);
        addAlarmMarks(info);
        addDoorMarks(info);
        mapView.refresh();
        messageHandler.sendEmptyMessage(4);
    }

    /**
     * Builds one mark per alarm entry; a null or empty list adds none. The icon starts as the
     * default alarm or non-alarm drawable. Each mark carries its own click listener, which toggles
     * between the open and closed states.
     */
    protected void addAlarmMarks(MapDetailInfo info) {
        List<AlarmMarkInfo> alarms = info.getAlarmList();
        if (null != alarms && alarms.size() > 0) {
            for (final AlarmMarkInfo alarm : alarms) {
                final MarkObject mark = new MarkObject();
                mark.setId(alarm.getId());
                mark.setSyscode(alarm.getSyscode());
                mark.setUserCapability(alarm.getUserCapability());
                String alarmName = MapCoordUtils.formatName(alarm.getName());
                mark.setName(alarmName);
                mark.setHasAlarm(alarm.isHasAlarm());
                mark.setType(alarm.getType());
                // The raw x and y are turned into strings and converted by
                // MapCoordUtils.parseCoordinate against the stored map width and height.
                mark.setMapX(MapCoordUtils.parseCoordinate(String.valueOf(alarm.getX()), mapWidth));
                mark.setMapY(MapCoordUtils.parseCoordinate(String.valueOf(alarm.getY()), mapHeight));
                mark.setMsgList(alarm.getMsgList());
                if (alarm.isHasAlarm()) {
                    mark.setmBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.map_mark_alarm_alarm_def));
                } else {
                    mark.setmBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.map_mark_alarm_def));
                }

                // First tap on a closed mark: it becomes pressedMark, gets its pressed icon, fills
                // the alarm menu and sets press true. A second tap on the same mark restores the
                // default icon, empties the panel and clears press. Tapping a different mark first
                // resets the previous one.
                mark.setMarkListener(new MarkObject.MarkClickListener() {
                    @Override
                    public void onMarkClick(final MarkObject clickedMark, int x, int y) {
                        // The tapped mark itself is left alone here, so its isPress() still shows
                        // whether its menu is open.
                        if (clickedMark != pressedMark) {
                            resetMarkIcon(pressedMark);
                        }
                        if (clickedMark.isPress()) {
                            if (clickedMark.isHasAlarm()) {
                                clickedMark.setmBitmap(BitmapFactory.decodeResource(MapDetailActivity.this.getResources(), R.drawable.map_mark_alarm_alarm_def));
                            } else {
                                clickedMark.setmBitmap(BitmapFactory.decodeResource(MapDetailActivity.this.getResources(), R.drawable.map_mark_alarm_def));
                            }
                            menuContainer.removeAllViews();
                            clickedMark.setPress(false);
                        } else {
                            pressedMark = clickedMark;
                            if (clickedMark.isHasAlarm()) {
                                clickedMark.setmBitmap(BitmapFactory.decodeResource(MapDetailActivity.this.getResources(), R.drawable.map_mark_alarm_alarm_pre));
                            } else {
                                clickedMark.setmBitmap(BitmapFactory.decodeResource(MapDetailActivity.this.getResources(), R.drawable.map_mark_alarm_pre));
                            }
                            menuContainer.removeAllViews();
                            menuContainer.addView(alarmMenuView);
                            alarmNameText.setText(clickedMark.getName());
                            if (null != clickedMark.getMsgList() && clickedMark.getMsgList().size() > 0) {
                                // Lists of more than 4 messages get a fixed height of 160 dp and
                                // scroll. For example, 6 messages at density 3.0 get 480 px. Four
                                // or fewer wrap their content.
                                if (clickedMark.getMsgList().size() > 4) {
                                    alarmMsgList.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                                            (int) (160 * density)));
                                } else {
                                    alarmMsgList.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                                            LayoutParams.WRAP_CONTENT));
                                }
                                // The shared adapter is cleared before refilling, so messages from
                                // a previously opened mark of any type never remain.
                                markMsgAdapter.clearData();
                                markMsgAdapter.addData(clickedMark.getMsgList());
                                markMsgAdapter.notifyDataSetChanged();
                            } else {
                                // With no messages, the list wraps to its empty content and the
                                // shared adapter is emptied.
                                alarmMsgList.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                                        LayoutParams.WRAP_CONTENT));
                                markMsgAdapter.clearData();
                                markMsgAdapter.notifyDataSetChanged();
                            }
                            // Both buttons are rebound on every open so they act on this mark's
                            // syscode. alarmPangluText sends action 1 and alarmPangluBackupText
                            // sends action 2.
                            alarmPangluText.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    controlAlarmZone(clickedMark.getSyscode(), 1);
                                }
                            });
                            alarmPangluBackupText.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    controlAlarmZone(clickedMark.getSyscode(), 2);
                                }
                            });
                            // Set last, after the menu is filled, so the next tap on this mark
                            // takes the closing branch.
                            clickedMark.setPress(true);
                        }
                        mapView.refresh();
                    }
                });

                mapView.addMark(mark);
            }
        }

    }

    /**
     * Shows the loading dialog, then sends the zone action through AlarmControlApi. Both callbacks
     * dismiss the dialog and show a toast.
     */
    private void controlAlarmZone(String syscode, int action) {

        DialogUtil.showLoading(activity, R.string.loading);

        AlarmControlApi.getInstance().controlZone(syscode, action, new ApiResponseHandler(activity, true) {

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody,
                                  Throwable error) {
                // Any HTTP failure shows the generic alarm_ctrl_failure text, whatever the
                // response body says.
                super.onFailure(statusCode, headers, responseBody, error);
                String msg = MapDetailActivity.this.getResources().getString(R.string.alarm_ctrl_failure);
                DialogUtil.dismissLoading();
                ToastUtil.showToast(MapDetailActivity.this.activity, msg);
                LogUtil.debug(MapDetailActivity.TAG, "controlZone: onFailure response--->" + responseBody);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                super.onSuccess(statusCode, headers, responseBody);
                LogUtil.debug(MapDetailActivity.TAG, "controlZone: onSuccess response--->" + responseBody);
                DialogUtil.dismissLoading();
                String showText;
                AlarmCtrlResponse alarmCtrlResponse = null;
                // If Gson throws while parsing, the exception is printed and alarmCtrlResponse
                // stays null, which leads to the generic failure text below.
                try {
                    Type type = new TypeToken<AlarmCtrlResponse>() {
                    }.getType();
                    Gson gson = new Gson();
                    alarmCtrlResponse = gson.fromJson(
                            responseBody, type);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Status 200 shows the success string. Any other parsed status shows the server's
                // description if it is non-empty, otherwise the failure string. For example,
                // status 500 with a description shows that description.
                if (null != alarmCtrlResponse && 200 == alarmCtrlResponse.getStatus()) {
                    showText = MapDetailActivity.this.getResources().getString(R.string.alarm_ctrl_success);
                } else if (null != alarmCtrlResponse && !TextUtils.isEmpty(alarmCtrlResponse.getDescription())) {
                    showText = alarmCtrlResponse.getDescription();
                } else {
                    showText = MapDetailActivity.this.getResources().getString(R.string.alarm_ctrl_failure);
                }
                ToastUtil.showToast(MapDetailActivity.this.activity, showText);
            }
        });
    }

    /**
     * Like the alarm marks, but each camera mark also carries an image URL, user capability and
     * Ezviz id and flag. The open menu uses them for the thumbnail, the permission checks and the
     * playback screen choice.
     */
    protected void addCameraMarks(MapDetailInfo info) {
        List<CameraMarkInfo> cameras = info.getCameraList();
        if (null != cameras && cameras.size() > 0) {
            for (final CameraMarkInfo camera : cameras) {
                final MarkObject mark = new MarkObject();
                mark.setId(camera.getId());
                mark.setSyscode(camera.getSyscode());
                String cameraName = MapCoordUtils.formatName(camera.getName());
                mark.setName(cameraName);
                mark.setHasAlarm(camera.isHasAlarm());
                mark.setType(camera.getType());
                mark.setMapX(MapCoordUtils.parseCoordinate(String.valueOf(camera.getX()), mapWidth));
                mark.setMapY(MapCoordUtils.parseCoordinate(String.valueOf(camera.getY()), mapHeight));
                mark.setMsgList(camera.getMsgList());
                mark.setImgUrl(camera.getImgUrl());
                mark.setUserCapability(camera.getUserCapability());
                mark.setEzvizCameraID(camera.getEzvizCameraID());
                mark.setEzvizFlag(camera.getEzvizFlag());

                if (camera.isHasAlarm()) {
                    mark.setmBitmap(BitmapFactory.decodeResource(this.getResources(),
                            R.drawable.map_mark_camera_alarm_def));
                } else {
                    mark.setmBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.map_mark_camera_def));
                }

                mark.setMarkListener(new MarkObject.MarkClickListener() {
                    @Override
                    public void onMarkClick(final MarkObject clickedMark, int x, int y) {
                        // Only another mark is reset here: resetting the tapped mark itself would
                        // clear its press flag before isPress() is read, and its menu could never
                        // be closed by a second tap.
                        if (clickedMark != pressedMark) {
                            resetMarkIcon(pressedMark);
                        }
                        if (clickedMark.isPress()) {
                            if (clickedMark.isHasAlarm()) {
                                clickedMark.setmBitmap(BitmapFactory.decodeResource(MapDetailActivity.this.getResources(), R.drawable.map_mark_camera_alarm_def));
                            } else {
                                clickedMark.setmBitmap(BitmapFactory.decodeResource(MapDetailActivity.this.getResources(), R.drawable.map_mark_camera_def));
                            }
                            menuContainer.removeAllViews();
                            clickedMark.setPress(false);
                        } else {
                            pressedMark = clickedMark;
                            if (clickedMark.isHasAlarm()) {
                                clickedMark.setmBitmap(BitmapFactory.decodeResource(MapDetailActivity.this.getResources(), R.drawable.map_mark_camera_alarm_pre));
                            } else {
                                clickedMark.setmBitmap(BitmapFactory.decodeResource(MapDetailActivity.this.getResources(), R.drawable.map_mark_camera_pre));
                            }
                            menuContainer.removeAllViews();
                            menuContainer.addView(cameraMenuView);
                            // The thumbnail URL is IMAGE_URL_FORMAT filled with the server address,
                            // followed by "?url=" and the mark's image URL; the map image is
                            // fetched the same way.
                            String url = String.format(ImageUrlConfig.IMAGE_URL_FORMAT, ImageUrlConfig.getServerAddress()) + "?url=" + clickedMark.getImgUrl();
                            // The thumbnail loads asynchronously into cameraImage. camera_default
                            // is shown until it arrives, or if the URL is empty or fails.
                            ImageLoader.getInstance().displayImage(url, cameraImage, imageOptions);

                            cameraNameText.setText(clickedMark.getName());
                            if (null != clickedMark.getMsgList() && clickedMark.getMsgList().size() > 0) {
                                if (clickedMark.getMsgList().size() > 4) {
                                    cameraMsgList.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                                            (int) (160 * density)));
                                } else {
                                    cameraMsgList.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                                            LayoutParams.WRAP_CONTENT));
                                }
                                markMsgAdapter.clearData();
                                markMsgAdapter.addData(clickedMark.getMsgList());
                                markMsgAdapter.notifyDataSetChanged();
                            } else {
                                cameraMsgList.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                                        LayoutParams.WRAP_CONTENT));
                                markMsgAdapter.clearData();
                                markMsgAdapter.notifyDataSetChanged();
                            }
                            // Opening the detail page needs either live or playback capability;
                            // otherwise a no_permission toast is shown.
                            cameraDetailText.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    if (hasLiveCapability(clickedMark.getUserCapability())
                                            || hasPlaybackCapability(clickedMark.getUserCapability())) {
                                        openDetailPage(clickedMark, CameraDetailActivity.class);
                                    } else {
                                        ToastUtil.showToast(activity, R.string.no_permission);
                                    }
                                }
                            });
                            // The detail entry is hidden each time the camera menu opens, after
                            // its listener is set.
                            cameraDetailText.setVisibility(View.GONE);
                            cameraLiveText.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    //open live page
                                    if (hasLiveCapability(clickedMark.getUserCapability())) {
                                        openDetailPage(clickedMark, LiveActivity.class);
                                    } else {
                                        ToastUtil.showToast(activity, R.string.no_permission);
                                    }
                                }
                            });
                            cameraPlaybackText.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    //open playback page
                                    if (hasPlaybackCapability(clickedMark.getUserCapability())) {
                                        // An Ezviz flag of 1 opens EzvizPlayBackActivity; any
                                        // other value opens PlayBackActivity.
                                        Class cls = clickedMark.getEzvizFlag() == 1 ? EzvizPlayBackActivity.class : PlayBackActivity.class;
                                        openDetailPage(clickedMark, cls);
                                    } else {
                                        ToastUtil.showToast(activity, R.string.no_permission);
                                    }
                                }

                            });
                            // Marked pressed only after the menu and all three listeners are
                            // bound.
                            clickedMark.setPress(true);
                        }
                        mapView.refresh();
                    }
                });
                mapView.addMark(mark);
            }
        }
    }

    /**
     * Builds a Camera from the mark's fields and passes it under "Camera", with "LiveInOne" set to
     * true. Ezviz device is true only when the flag equals 1. The same method serves the detail,
     * live and playback screens.
     */
    protected void openDetailPage(MarkObject mark, Class<?> cls) {
        Intent intent = new Intent(getApplicationContext(), cls);
        Camera camera = new Camera();
        camera.setID(mark.getId());
        camera.setSysCode(mark.getSyscode());
        camera.setName(mark.getName());
        camera.setUserCapability(mark.getUserCapability());

        camera.setEzvizCameraId(mark.getEzvizCameraID());
        camera.setEzvizDevice(mark.getEzvizFlag() == 1);
        intent.putExtra("Camera", camera);
        intent.putExtra("LiveInOne", true);
        startActivity(intent);
    }

    /**
     * True when the capability string contains "1" anywhere. For example, "1,2" gives true and
     * "2,3" gives false; null or empty gives false.
     */
    protected boolean hasLiveCapability(String userCapability) {
        boolean has;
        if (TextUtils.isEmpty(userCapability)) {
            has = false;
        } else {
            if (userCapability.contains("1")) {
                has = true;
            } else {
                has = false;
            }
        }

        return has;
    }

    /**
     * True when the capability string contains "2" anywhere. For example, "1,2" gives true and "1"
     * gives false; null or empty gives false.
     */
    protected boolean hasPlaybackCapability(String userCapability) {
        boolean has;
        if (TextUtils.isEmpty(userCapability)) {
            has = false;
        } else {
            if (userCapability.contains("2")) {
                has = true;
            } else {
                has = false;
            }
        }

        return has;
    }

    /**
     * Building marks carry a floor list instead of messages and no syscode. Their menu shows the
     * floors in floorGrid through floorAdapter.
     */
    protected void addBuildingMarks(MapDetailInfo info) {
        List<FloorMarkInfo> buildings = info.getBuildingList();
        if (null != buildings && buildings.size() > 0) {
            for (final FloorMarkInfo floorInfo : buildings) {
                final MarkObject mark = new MarkObject();
                mark.setId(floorInfo.getId());
                String floorName = MapCoordUtils.formatName(floorInfo.getName());
                mark.setName(floorName);
                mark.setFloors(floorInfo.getFloorList());
                mark.setHasAlarm(floorInfo.isHasAlarm());
                mark.setType(floorInfo.getType());
                mark.setMapX(MapCoordUtils.parseCoordinate(String.valueOf(floorInfo.getX()), mapWidth));
                mark.setMapY(MapCoordUtils.parseCoordinate(String.valueOf(floorInfo.getY()), mapHeight));
                if (floorInfo.isHasAlarm()) {
                    mark.setmBitmap(BitmapFactory.decodeResource(this.getResources(),
                            R.drawable.map_mark_build_alarm_def));
                } else {
                    mark.setmBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.map_mark_build_def));
                }

                mark.setMarkListener(new MarkObject.MarkClickListener() {
                    @Override
                    public void onMarkClick(MarkObject clickedMark, int x, int y) {
                        if (clickedMark != pressedMark) {
                            resetMarkIcon(pressedMark);
                        }
                        if (clickedMark.isPress()) {
                            if (clickedMark.isHasAlarm()) {
                                clickedMark.setmBitmap(BitmapFactory.decodeResource(MapDetailActivity.this.getResources(), R.drawable.map_mark_build_alarm_def));
                            } else {
                                clickedMark.setmBitmap(BitmapFactory.decodeResource(MapDetailActivity.this.getResources(), R.drawable.map_mark_build_def));
                            }
                            menuContainer.removeAllViews();
                            clickedMark.setPress(false);
                        } else {
                            pressedMark = clickedMark;
                            if (clickedMark.isHasAlarm()) {
                                clickedMark.setmBitmap(BitmapFactory.decodeResource(MapDetailActivity.this.getResources(), R.drawable.map_mark_build_alarm_pre));
                            } else {
                                clickedMark.setmBitmap(BitmapFactory.decodeResource(MapDetailActivity.this.getResources(), R.drawable.map_mark_build_pre));
                            }
                            menuContainer.removeAllViews();
                            menuContainer.addView(buildingMenuView);
                            buildingNameText.setText(clickedMark.getName());
                            if (null != clickedMark.getFloors() && clickedMark.getFloors().size() > 0) {
                                // More than 16 floors fix the grid at 164 dp so it scrolls. For
                                // example, 20 floors at density 2.0 give 328 px. Sixteen or fewer
                                // wrap their content.
                                if (clickedMark.getFloors().size() > 16) {
                                    floorGrid.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                                            (int) (164 * density)));
                                } else {
                                    floorGrid.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                                            LayoutParams.WRAP_CONTENT));
                                }
                                // The adapter gets the building name before its data is replaced.
                                // This also happens when the floor list is empty.
                                floorAdapter.setBuildingName(clickedMark.getName());
                                floorAdapter.clearData();
                                floorAdapter.addData(clickedMark.getFloors());
                                floorAdapter.notifyDataSetChanged();
                            } else {
                                floorGrid.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                                        LayoutParams.WRAP_CONTENT));
                                floorAdapter.setBuildingName(clickedMark.getName());
                                floorAdapter.clearData();
                                floorAdapter.notifyDataSetChanged();
                            }

                            clickedMark.setPress(true);
                        }
                        mapView.refresh();
                    }
                });
                mapView.addMark(mark);
            }
        }
    }

    /**
     * Door marks copy syscode, messages and capability. The open menu's detail entry builds a Door
     * from those fields.
     */
    protected void addDoorMarks(MapDetailInfo info) {
        List<DoorMarkInfo> doors = info.getDoorList();
        if (null != doors && doors.size() > 0) {
            for (final DoorMarkInfo door : doors) {
                final MarkObject mark = new MarkObject();
                mark.setId(door.getId());
                mark.setSyscode(door.getSyscode());
                String doorName = MapCoordUtils.formatName(door.getName());
                mark.setName(doorName);
                mark.setHasAlarm(door.isHasAlarm());
                mark.setType(door.getType());
                mark.setMapX(MapCoordUtils.parseCoordinate(String.valueOf(door.getX()), mapWidth));
                mark.setMapY(MapCoordUtils.parseCoordinate(String.valueOf(door.getY()), mapHeight));
                mark.setMsgList(door.getMsgList());
                mark.setUserCapability(door.getUserCapability());
                if (door.isHasAlarm()) {
                    mark.setmBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.map_mark_door_alarm_def));
                } else {
                    mark.setmBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.map_mark_door_def));
                }

                mark.setMarkListener(new MarkObject.MarkClickListener() {
                    @Override
                    public void onMarkClick(final MarkObject clickedMark, int x, int y) {
                        if (clickedMark != pressedMark) {
                            resetMarkIcon(pressedMark);
                        }
                        if (clickedMark.isPress()) {
                            if (clickedMark.isHasAlarm()) {
                                clickedMark.setmBitmap(BitmapFactory.decodeResource(MapDetailActivity.this.getResources(), R.drawable.map_mark_door_alarm_def));
                            } else {
                                clickedMark.setmBitmap(BitmapFactory.decodeResource(MapDetailActivity.this.getResources(), R.drawable.map_mark_door_def));
                            }
                            menuContainer.removeAllViews();
                            clickedMark.setPress(false);
                        } else {
                            pressedMark = clickedMark;
                            if (clickedMark.isHasAlarm()) {
                                clickedMark.setmBitmap(BitmapFactory.decodeResource(MapDetailActivity.this.getResources(), R.drawable.map_mark_door_alarm_pre));
                            } else {
                                clickedMark.setmBitmap(BitmapFactory.decodeResource(MapDetailActivity.this.getResources(), R.drawable.map_mark_door_pre));
                            }
                            menuContainer.removeAllViews();
                            menuContainer.addView(doorMenuView);
                            doorNameText.setText(clickedMark.getName());
                            if (null != clickedMark.getMsgList() && clickedMark.getMsgList().size() > 0) {
                                if (clickedMark.getMsgList().size() > 4) {
                                    doorMsgList.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                                            (int) (160 * density)));
                                } else {
                                    doorMsgList.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                                            LayoutParams.WRAP_CONTENT));
                                }
                                markMsgAdapter.clearData();
                                markMsgAdapter.addData(clickedMark.getMsgList());
                                markMsgAdapter.notifyDataSetChanged();
                            } else {
                                doorMsgList.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                                        LayoutParams.WRAP_CONTENT));
                                markMsgAdapter.clearData();
                                markMsgAdapter.notifyDataSetChanged();
                            }
                            // Rebound on each open, so the Door passed under "Door" to
                            // DoorDetailActivity always matches the mark whose menu is showing.
                            doorDetailText.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Door door = new Door();
                                    door.setID(clickedMark.getId());
                                    door.setName(clickedMark.getName());
                                    door.setSysCode(clickedMark.getSyscode());
                                    door.setUserCapability(clickedMark.getUserCapability());
                                    Intent intent = new Intent(MapDetailActivity.this.activity, DoorDetailActivity.class);
                                    intent.putExtra("Door", door);
                                    startActivity(intent);
                                }
                            });
                            clickedMark.setPress(true);
                        }
                        mapView.refresh();
                    }
                });
                mapView.addMark(mark);
            }
        }
    }

    /**
     * A new task is created each time because an AsyncTask instance can run only once. A call
     * while one is RUNNING is ignored. Code 3 shows the loading dialog only when a task actually
     * starts.
     */
    protected void loadMapImage() {
        if (null == mapImageTask || mapImageTask.getStatus() != Status.RUNNING) {
            mapImageTask = new LoadMapImageTask();
            mapImageTask.execute();

            messageHandler.sendEmptyMessage(3);
        }
    }

    /**
     * Does not show the loading dialog itself. A reload triggered from a broadcast or an activity
     * result runs without one.
     */
    protected void loadMapInfo() {
        if (null == mapInfoTask || mapInfoTask.getStatus() != Status.RUNNING) {
            mapInfoTask = new LoadMapInfoTask();
            mapInfoTask.execute();
        }
    }

    /**
     * Runs the loader off the main thread and returns nothing; messageHandler, given to
     * MapDataLoader, is where results are handled. An exception is printed and reported as
     * message 2, which also dismisses the loading dialog.
     */
    protected class LoadMapInfoTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Results arrive only through messageHandler, which was given to MapDataLoader in
                // initViews.
                mapDataLoader.loadMapDetail(mapId, mapLevel);
            } catch (Exception e) {
                e.printStackTrace();
                messageHandler.sendEmptyMessage(2);
            }
            return null;
        }

    }

    /**
     * Fetches the map image synchronously on a background thread. It uses the same server URL
     * format as the camera thumbnails, with mapUrl after "?url=". Any exception yields a null
     * bitmap, handled in showExecuted.
     */
    protected class LoadMapImageTask extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap image = null;
            try {
                String url = String.format(ImageUrlConfig.IMAGE_URL_FORMAT, ImageUrlConfig.getServerAddress()) + "?url=" + mapUrl;
                image = ImageLoader.getInstance().loadImageSync(url, MyApplication.getImageOptions());
            } catch (Exception e) {
                e.printStackTrace();
                image = null;
            }
            return image;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // show map image
            showExecuted(result);
        }

        /**
         * Three outcomes. A bitmap is shown, sets mapLoaded and starts the mark load; the dialog
         * from code 3 stays open until a later message closes it. A null result with a non-empty
         * mapUrl shows the failure drawable and sends code 2. A null result with a null or empty
         * mapUrl sends code 5.
         */
        protected void showExecuted(Bitmap result) {
            if (null != result) {
                mapView.setBitmap(result);
                mapLoaded = true;
                loadMapInfo();
            } else if (null != mapUrl && mapUrl.length() > 0) {
                mapBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_detail_load_failed);
                mapView.setBitmap(mapBitmap);
                mapLoaded = false;
                messageHandler.sendEmptyMessage(2);
            } else {
                messageHandler.sendEmptyMessage(5);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ImageLoader.getInstance().stop();
        if (null != refreshReceiver) {
            unregisterReceiver(refreshReceiver);
            refreshReceiver = null;
        }
        if (null != mapView) {
            mapView.release();
        }
        if (null != mapBitmap) {
            // Only the drawable held in mapBitmap is recycled. A downloaded map image goes to
            // mapView and is never stored in this field.
            mapBitmap.recycle();
            System.gc();
        }
        if (null != mapImageTask) {
            mapImageTask.cancel(true);
        }
        if (null != mapInfoTask) {
            mapInfoTask.cancel(true);
        }
    }

    /**
     * Both registered actions lead to the same mark reload, and only once the image has loaded.
     * Any other action, or a null intent, is ignored.
     */
    protected BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null != intent) {
                if ("com.pelnezo.ivms8700.msg_map_info_refresh".equals(intent.getAction())
                        || "com.pelnezo.ivms8700.msg_unred_refresh".equals(intent.getAction())) {
                    if (mapLoaded) {
                        loadMapInfo();
                    }
                }
            }
        }

    };

}
