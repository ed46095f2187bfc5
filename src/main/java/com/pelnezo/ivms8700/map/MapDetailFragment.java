/*
 * Shows one map, passed in as a serialized list item, as a bitmap with tappable building, camera,
 * alarm and door marks; tapping a mark opens a small action menu under the map. Setup runs from
 * onCreateView through initFromArguments and initViews into loadMapImage. Once MapImageTask has a
 * bitmap, refreshUnread loads the mark data in the background through a MapDataLoader that was
 * built with this fragment's handler. Handler message 1 stores mapWidth and mapHeight and then
 * rebuilds every mark, so the size is in place before any coordinate is scaled. A broadcast
 * repeats the data load, and selectedMark plus one shared message adapter hold the state of the
 * single open menu.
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
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.alarm.api.AlarmControlApi;
import com.pelnezo.ivms8700.alarm.bean.AlarmCtrlResponse;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.base.config.ImageUrlConfig;
import com.pelnezo.ivms8700.door.DoorDetailActivity;
import com.pelnezo.ivms8700.door.bean.Door;
import com.pelnezo.ivms8700.net.ApiResponseHandler;
import com.pelnezo.ivms8700.live.LiveActivity;
import com.pelnezo.ivms8700.map.adapter.FloorGridAdapter;
import com.pelnezo.ivms8700.map.adapter.MarkMsgAdapter;
import com.pelnezo.ivms8700.map.bean.AlarmMarkInfo;
import com.pelnezo.ivms8700.map.bean.CameraMarkInfo;
import com.pelnezo.ivms8700.map.bean.DoorMarkInfo;
import com.pelnezo.ivms8700.map.bean.FloorMarkInfo;
import com.pelnezo.ivms8700.map.bean.MapDetailInfo;
import com.pelnezo.ivms8700.map.bean.MapListItem;
import com.pelnezo.ivms8700.map.bean.MarkObject;
import com.pelnezo.ivms8700.map.loader.MapDataLoader;
import com.pelnezo.ivms8700.playback.EzvizPlayBackActivity;
import com.pelnezo.ivms8700.playback.PlayBackActivity;
import com.pelnezo.ivms8700.resource.CameraDetailActivity;
import com.pelnezo.ivms8700.resource.bean.Camera;
import com.pelnezo.ivms8700.session.SessionManager;
import com.pelnezo.ivms8700.util.DialogUtil;
import com.pelnezo.ivms8700.util.LogUtil;
import com.pelnezo.ivms8700.util.MapCoordUtils;
import com.pelnezo.ivms8700.util.StringUtils;
import com.pelnezo.ivms8700.util.ToastUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.http.Header;

/**
 * Registers itself with MyMap in initViews, so a map change reaches onMapChange and closes the
 * open menu.
 */
public class MapDetailFragment extends Fragment implements MyMap.OnMapListener {

    /**
     * Log tag for the zone control responses in controlAlarm.
     */
    private static String TAG = MapDetailFragment.class.getSimpleName();

    protected Activity activity;
    protected DisplayImageOptions imageOptions;
    /**
     * Screen density scale, set in initViews, that turns the fixed 160 and 164 dp list heights
     * into pixels; at density 2.0, 160 dp becomes 320 px.
     */
    protected float density;

    private View rootView;
    private LayoutInflater layoutInflater;

    /**
     * Size taken from the latest MapDetailInfo by handler message 1 and passed to parseCoordinate
     * as the scale, width for X and height for Y; both stay 0 until that message arrives.
     */
    protected int mapWidth;
    protected int mapHeight;

    /**
     * Filled by initFromArguments from the MapListItem; mapUrl feeds MapImageTask, and mapId feeds
     * both the detail load and the saved last map id.
     */
    protected String mapName;
    protected String mapUrl;
    protected String mapId;

    /**
     * Holds at most one menu at a time, because every tap and onMapChange call removeAllViews
     * before anything is added; the four menus below are inflated once and reused.
     */
    protected LinearLayout menuContainer;
    protected LinearLayout cameraMenu;
    protected LinearLayout alarmMenu;
    protected LinearLayout buildingMenu;
    protected LinearLayout doorMenu;

    /**
     * One MarkMsgAdapter backs the camera, alarm and door lists. Each opening clears and refills
     * it for the tapped mark, which works because only one of those menus sits in the container at
     * once.
     */
    protected MarkMsgAdapter msgAdapter;
    protected FloorGridAdapter floorAdapter;

    protected MyMap map;
    protected ImageView cameraImage;
    protected TextView doorDetailView;
    protected TextView doorNameView;
    protected TextView cameraDetailView;
    protected TextView cameraNameView;
    protected TextView cameraLiveView;
    protected TextView cameraPlaybackView;
    protected TextView alarmNameView;
    protected TextView alarmActionView;
    protected TextView alarmActionBackupView;
    protected TextView buildingNameView;

    protected ListView cameraMsgList;
    protected ListView alarmMsgList;
    protected ListView doorMsgList;
    protected GridView floorGrid;

    /**
     * Decides whether showMapDetail adds building marks, and is handed to FloorGridAdapter when
     * that adapter is built.
     */
    protected boolean showBuildings = true;
    /**
     * Set by MapImageTask.onPostExecute: true after a bitmap arrives, false after a failed
     * download of a non-empty URL.
     */
    protected boolean mapImageLoaded = false;

    /**
     * Placeholder or failure bitmap decoded from resources in this class; onDestroy recycles only
     * this reference, not the downloaded map bitmap.
     */
    protected Bitmap loadingBitmap;

    /**
     * Passed unchanged to loadMapDetail on every refresh.
     */
    protected int dataType = 2;

    protected MapDataLoader mapDataLoader;
    /**
     * Both tasks are kept so that loadMapImage and refreshUnread can skip a new run while one is
     * RUNNING, and so that onDestroy can cancel them.
     */
    protected MapImageTask mapImageTask;
    protected UnreadRefreshTask unreadRefreshTask;

    /**
     * The last mark whose menu was opened, null until the first tap. The click handlers compare
     * against it to reset the previous icon, and closing a menu does not clear it.
     */
    private MarkObject selectedMark;

    /**
     * Message codes: 1 carries a MapDetailInfo, 2 reports a failed detail load, 3 shows the
     * loading dialog, 4 hides it, 5 reports a map without an image URL and 6 a failed image
     * download. This class sends 2 to 6 itself; the handler is also given to MapDataLoader in
     * initViews.
     */
    @SuppressLint("HandlerLeak")
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    DialogUtil.dismissLoading();
                    // A message 1 without a MapDetailInfo only dismisses the dialog and leaves the
                    // current marks as they are.
                    if (msg.obj != null && msg.obj instanceof MapDetailInfo) {
                        MapDetailInfo mapDetailInfo = (MapDetailInfo) msg.obj;
                        // Width and height are stored before showMapDetail because the add*Marks
                        // methods read them to scale every coordinate.
                        mapWidth = mapDetailInfo.getWidth();
                        mapHeight = mapDetailInfo.getHeight();
                        showMapDetail(mapDetailInfo);
                    }
                    break;

                case 2:
                    ToastUtil.showToast(activity, R.string.getDataFail);
                    DialogUtil.dismissLoading();
                    break;

                case 3:
                    // Sent by loadMapImage; the dialog stays up until message 1, 2, 4, 5 or 6
                    // dismisses it.
                    DialogUtil.showLoading(activity, R.string.loading);
                    break;

                case 4:
                    DialogUtil.dismissLoading();
                    break;

                case 5:
                    ToastUtil.showToast(activity, R.string.not_map_data);
                    // With no image URL there is nothing to fetch, so the loading drawable stays
                    // on screen; the null check covers a map view that was never set up.
                    loadingBitmap = BitmapFactory.decodeResource(
                            getResources(), R.drawable.map_detail_loading);
                    if (map != null) {
                        map.setBitmap(loadingBitmap);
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
     * Reloads the mark data whenever the unread-refresh action is broadcast; it is registered in
     * onCreateView and unregistered in onDestroy.
     */
    private BroadcastReceiver unreadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions that StringUtils.isEmpty rejects are skipped before equals runs on them.
            if (!StringUtils.isEmpty(intent.getAction())) {
                if (intent.getAction().equals("com.pelnezo.ivms8700.msg_unred_refresh")) {
                    refreshUnread();
                }
            }
        }

    };
    /**
     * Argument key shared by newInstance and initFromArguments.
     */
    public static String MAP_LIST_ITEM_KEY = "map_list_item";

    /**
     * Stores the item as a Serializable argument; a fragment created without it never reaches
     * initViews, so it shows and loads nothing.
     */
    public static MapDetailFragment newInstance(MapListItem mapListItem) {
        MapDetailFragment fragment = new MapDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(MAP_LIST_ITEM_KEY, mapListItem);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity is cached because the handler, the menus and the request callbacks all use
        // it later.
        activity = getActivity();
        rootView = inflater.inflate(R.layout.pelnezo_map_detail, container, false);
        // The layout's own title bar is hidden; the null check lets a layout without ll_head pass.
        View titleView = rootView.findViewById(R.id.ll_head);
        if (titleView != null) {
            titleView.setVisibility(View.GONE);
        }
        // The inflater is kept for initViews, which inflates the four menus outside this call's
        // container.
        layoutInflater = inflater;
        initFromArguments();

        // Registration happens even when no map item was passed, so it always pairs with the
        // unregister in onDestroy.
        getActivity().registerReceiver(
                unreadReceiver,
                new IntentFilter(
                        "com.pelnezo.ivms8700.msg_unred_refresh"));
        return rootView;
    }

    /**
     * Copies name, URL and id only when the serialized item is present, records the id as the last
     * map for the current login name, and then builds the views.
     */
    protected void initFromArguments() {
        MapListItem mapListItem = null;
        Bundle bundle = getArguments();
        if (bundle != null) {
            mapListItem = (MapListItem) bundle.getSerializable(MAP_LIST_ITEM_KEY);
        }
        if (mapListItem != null) {
            mapName = MapCoordUtils.formatName(mapListItem.getName());
            mapUrl = mapListItem.getMapUrl();
            mapId = mapListItem.getId();
            MapCoordUtils.saveLastMapId(SessionManager.getInstance().getLoginName(), mapId);
            initViews();
        }
    }

    /**
     * Builds everything the mark callbacks depend on: the loader, the menus and the map. The image
     * download starts last, so the map and menus already exist when the task finishes.
     */
    protected void initViews() {
        density = getResources().getDisplayMetrics().density;

        mapDataLoader = new MapDataLoader(activity, handler);

        // Options for the camera snapshot: camera_default shows while loading, for an empty URL
        // and on failure. RGB_565 uses 2 bytes per pixel instead of 4, and IN_SAMPLE_INT
        // downsamples by whole-number factors.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.camera_default)
                .showImageForEmptyUri(R.drawable.camera_default)
                .showImageOnFail(R.drawable.camera_default).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

        menuContainer = (LinearLayout) rootView.findViewById(R.id.lin_menu);
        msgAdapter = new MarkMsgAdapter(activity);

        // Menus are inflated with no parent and are attached to menuContainer only while their
        // mark is selected.
        cameraMenu = (LinearLayout) layoutInflater.inflate(
                R.layout.map_menu_camera, null);
        cameraImage = (ImageView) cameraMenu.findViewById(R.id.iv_camera_img);
        cameraNameView = (TextView) cameraMenu.findViewById(R.id.tv_camera_name);
        cameraDetailView = (TextView) cameraMenu.findViewById(R.id.tv_camera_detail);
        cameraLiveView = (TextView) cameraMenu.findViewById(R.id.tv_camera_live);
        cameraPlaybackView = (TextView) cameraMenu.findViewById(R.id.tv_camera_playback);
        cameraMsgList = (ListView) cameraMenu.findViewById(R.id.list_camera_msg);
        cameraMsgList.setAdapter(msgAdapter);

        alarmMenu = (LinearLayout) layoutInflater.inflate(
                R.layout.map_menu_alarm, null);
        alarmNameView = (TextView) alarmMenu.findViewById(R.id.tv_alarm_name);
        alarmActionView = (TextView) alarmMenu.findViewById(R.id.tv_panglu);
        alarmActionBackupView = (TextView) alarmMenu.findViewById(R.id.tv_panglu_backup);
        alarmMsgList = (ListView) alarmMenu.findViewById(R.id.list_alarm_msg);
        alarmMsgList.setAdapter(msgAdapter);

        buildingMenu = (LinearLayout) layoutInflater.inflate(
                R.layout.map_menu_building, null);
        buildingNameView = (TextView) buildingMenu.findViewById(R.id.tv_building_name);
        floorGrid = (GridView) buildingMenu.findViewById(R.id.grid_building_floor);
        floorAdapter = new FloorGridAdapter(activity, showBuildings);
        floorGrid.setAdapter(floorAdapter);

        doorMenu = (LinearLayout) layoutInflater.inflate(R.layout.map_menu_door, null);
        doorDetailView = (TextView) doorMenu.findViewById(R.id.tv_door_detail);
        doorNameView = (TextView) doorMenu.findViewById(R.id.tv_door_name);
        doorMsgList = (ListView) doorMenu.findViewById(R.id.list_door_msg);
        doorMsgList.setAdapter(msgAdapter);

        // The map shows the placeholder bitmap until MapImageTask delivers the real image or a
        // failure drawable.
        map = (MyMap) rootView.findViewById(R.id.iv_map_detail);
        map.setMapListener(this);
        loadingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_detail_loading);
        map.setBitmap(loadingBitmap);

        loadMapImage();
    }

    /**
     * Closes whatever menu is open and gives the selected mark its normal icon; the mark stays in
     * selectedMark.
     */
    @Override
    public void onMapChange() {
        menuContainer.removeAllViews();
        resetMarkIcon(selectedMark);
    }

    /**
     * True when the capability string contains the character 1 anywhere; null or empty gives
     * false. For example, "1,2" and "12" both allow live, but "2" does not.
     */
    protected boolean canLive(String userCapability) {
        if (TextUtils.isEmpty(userCapability)) {
            return false;
        } else {
            return userCapability.contains("1");
        }
    }

    /**
     * Same substring test for the character 2: "2" and "1,2" allow playback, "1" does not, and
     * null or empty gives false.
     */
    protected boolean canPlayback(String userCapability) {
        if (TextUtils.isEmpty(userCapability)) {
            return false;
        } else {
            return userCapability.contains("2");
        }
    }


    /**
     * Clears and rebuilds every mark on each detail load, so repeated refreshes from the broadcast
     * never stack old marks on top of new ones.
     */
    protected void showMapDetail(MapDetailInfo detailInfo) {
        map.clearMarks();
        if (showBuildings) {
            addBuildingMarks(detailInfo);
        }
        addCameraMarks(detailInfo);
        addAlarmMarks(detailInfo);
        addDoorMarks(detailInfo);
        // A single refresh after all four kinds are added redraws the map once; message 4 then
        // hides the loading dialog.
        map.refresh();
        handler.sendEmptyMessage(4);
    }


    /**
     * Turns each alarm entry into a MarkObject with a default icon, a scaled position and a click
     * handler that toggles the alarm menu; a null or empty list adds nothing.
     */
    protected void addAlarmMarks(MapDetailInfo detailInfo) {
        List<AlarmMarkInfo> alarmList = detailInfo.getAlarmList();
        if (alarmList != null && alarmList.size() > 0) {
            for (AlarmMarkInfo alarmMarkInfo : alarmList) {
                final MarkObject markObject = new MarkObject();
                markObject.setId(alarmMarkInfo.getId());
                markObject.setSyscode(alarmMarkInfo.getSyscode());
                markObject.setUserCapability(alarmMarkInfo.getUserCapability());
                markObject.setName(MapCoordUtils.formatName(alarmMarkInfo.getName()));
                markObject.setHasAlarm(alarmMarkInfo.isHasAlarm());
                markObject.setType(alarmMarkInfo.getType());

                // Coordinates pass through String.valueOf before parsing; X is scaled by mapWidth
                // and Y by mapHeight, so both must already hold the latest size.
                markObject.setMapX(MapCoordUtils.parseCoordinate(String.valueOf(alarmMarkInfo
                        .getX()), mapWidth));
                markObject.setMapY(MapCoordUtils.parseCoordinate(String.valueOf(alarmMarkInfo
                        .getY()), mapHeight));

                markObject.setMsgList(alarmMarkInfo.getMsgList());

                // The initial icon follows the entry's alarm state: the alarm variant when it
                // reports an alarm, the plain one otherwise.
                if (alarmMarkInfo.isHasAlarm()) {
                    markObject.setmBitmap(BitmapFactory.decodeResource(
                            getResources(),
                            R.drawable.map_mark_alarm_alarm_def));
                } else {
                    markObject.setmBitmap(BitmapFactory.decodeResource(
                            getResources(), R.drawable.map_mark_alarm_def));
                }

                markObject.setMarkListener(new MarkObject.MarkClickListener() {
                    @Override
                    public void onMarkClick(final MarkObject mark, int x, int y) {
                        // The previous selection is reset first, so at most one mark shows a
                        // pressed icon. The tapped mark itself is not reset, so a second tap on
                        // it finds its pressed flag and closes its menu.
                        if (mark != selectedMark) {
                            MapDetailFragment.this.resetMarkIcon(selectedMark);
                        }
                        // A second tap on the open mark finds its pressed flag, restores the
                        // default icon and empties the menu area.
                        if (mark.isPress()) {
                            if (mark.isHasAlarm()) {
                                mark.setmBitmap(BitmapFactory.decodeResource(getResources(),
                                        R.drawable.map_mark_alarm_alarm_def));
                            } else {
                                mark.setmBitmap(BitmapFactory.decodeResource(getResources(),
                                        R.drawable.map_mark_alarm_def));
                            }
                            menuContainer.removeAllViews();
                            mark.setPress(false);
                        } else {
                            // Opening a mark records it as the selection, switches it to the
                            // pressed icon and puts the alarm menu in place of any other menu.
                            selectedMark = mark;
                            if (mark.isHasAlarm()) {
                                mark.setmBitmap(BitmapFactory.decodeResource(getResources(),
                                        R.drawable.map_mark_alarm_alarm_pre));
                            } else {
                                mark.setmBitmap(BitmapFactory.decodeResource(getResources(),
                                        R.drawable.map_mark_alarm_pre));
                            }
                            menuContainer.removeAllViews();
                            menuContainer.addView(alarmMenu);
                            alarmNameView.setText(mark.getName());
                            if (mark.getMsgList() != null && mark.getMsgList().size() > 0) {
                                // More than 4 messages caps the list at 160 dp, so 5 messages on a
                                // density 3.0 screen get a 480 px list that scrolls; 4 or fewer
                                // wrap their content.
                                if (mark.getMsgList().size() > 4) {
                                    alarmMsgList.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, (int) (160 * density)));
                                } else {
                                    alarmMsgList.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                                            LayoutParams.WRAP_CONTENT));
                                }
                                // The shared adapter is cleared before the new data is added, so
                                // messages from the previously opened mark never remain.
                                msgAdapter.clearData();
                                msgAdapter.addData(mark.getMsgList());
                                msgAdapter.notifyDataSetChanged();
                            } else {
                                alarmMsgList.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                                        LayoutParams.WRAP_CONTENT));
                                msgAdapter.clearData();
                                msgAdapter.notifyDataSetChanged();
                            }

                            //点击控制防区
                            alarmActionView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The listeners are replaced on every opening so they capture
                                    // this mark's syscode: this view sends action 1 and the backup
                                    // view sends action 2.
                                    controlAlarm(mark.getSyscode(), 1);
                                }
                            });
                            alarmActionBackupView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    controlAlarm(mark.getSyscode(), 2);
                                }
                            });
                            // The next tap on this mark checks this flag to decide between closing
                            // and opening.
                            mark.setPress(true);
                        }
                        // The redraw runs after either branch, so the icon change and any reset of
                        // the old selection appear together.
                        MapDetailFragment.this.map.refresh();
                    }
                });

                this.map.addMark(markObject);
            }
        }
    }

    /**
     * Sends a zone control request for syscode with action 1 or 2, as chosen in the alarm menu.
     * The progress dialog is dismissed on both success and failure. A success toast needs a parsed
     * body with status 200. Otherwise the server's description is shown if it is non-empty, and
     * the generic failure text if not.
     */
    private void controlAlarm(String syscode, int action) {
        DialogUtil.showLoading(activity, R.string.loading);
        AlarmControlApi.getInstance().controlZone(syscode, action, new ApiResponseHandler(activity, true) {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String response, Throwable error) {
                // The base handler's onFailure runs before the dialog is dismissed and the failure
                // text is toasted.
                super.onFailure(statusCode, headers, response, error);
                String msg = getResources().getString(
                        R.string.alarm_ctrl_failure);
                DialogUtil.dismissLoading();
                ToastUtil.showToast(activity, msg);
                LogUtil.debug(TAG, "controlZone: onFailure response--->"
                        + response);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  String responseString) {
                super.onSuccess(statusCode, headers, responseString);
                LogUtil.debug(TAG, "controlZone: onSuccess response--->"
                        + responseString);
                DialogUtil.dismissLoading();
                AlarmCtrlResponse responseBean = null;
                try {
                    // If fromJson throws on a malformed body, the catch leaves responseBean null,
                    // and the code below falls through to the generic failure text.
                    Type type = new TypeToken<AlarmCtrlResponse>() {
                    }.getType();
                    responseBean = new Gson().fromJson(responseString, type);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String msg;
                // Any parsed status other than 200 counts as failure; for example, status 403 with
                // an empty description shows alarm_ctrl_failure.
                if (responseBean != null
                        && 200 == responseBean.getStatus()) {
                    msg = getResources().getString(R.string.alarm_ctrl_success);
                } else {
                    if (responseBean != null && !TextUtils.isEmpty(responseBean.getDescription())) {
                        msg = responseBean.getDescription();
                    } else {
                        msg = getResources().getString(R.string.alarm_ctrl_failure);
                    }
                }

                ToastUtil.showToast(activity, msg);

            }

        });
    }

    /**
     * Builds camera marks the same way as alarm marks, and also carries the snapshot URL and the
     * Ezviz id and flag that openCameraActivity later copies into a Camera.
     */
    protected void addCameraMarks(MapDetailInfo detailInfo) {
        List<CameraMarkInfo> cameraList = detailInfo.getCameraList();
        if (cameraList != null && cameraList.size() > 0) {
            for (CameraMarkInfo cameraMarkInfo : cameraList) {
                final MarkObject markObject = new MarkObject();
                markObject.setId(cameraMarkInfo.getId());
                markObject.setSyscode(cameraMarkInfo.getSyscode());
                markObject.setName(MapCoordUtils.formatName(cameraMarkInfo.getName()));
                markObject.setHasAlarm(cameraMarkInfo.isHasAlarm());
                markObject.setType(cameraMarkInfo.getType());
                markObject.setMapX(MapCoordUtils.parseCoordinate(String.valueOf(cameraMarkInfo
                        .getX()), mapWidth));
                markObject.setMapY(MapCoordUtils.parseCoordinate(String.valueOf(cameraMarkInfo
                        .getY()), mapHeight));
                markObject.setMsgList(cameraMarkInfo.getMsgList());
                // The stored image URL is used only when the menu opens, to build the snapshot
                // address.
                markObject.setImgUrl(cameraMarkInfo.getImgUrl());
                markObject.setUserCapability(cameraMarkInfo
                        .getUserCapability());
                markObject.setEzvizCameraID(cameraMarkInfo.getEzvizCameraID());
                markObject.setEzvizFlag(cameraMarkInfo.getEzvizFlag());

                if (cameraMarkInfo.isHasAlarm()) {
                    markObject.setmBitmap(BitmapFactory.decodeResource(
                            getResources(),
                            R.drawable.map_mark_camera_alarm_def));
                } else {
                    markObject.setmBitmap(BitmapFactory.decodeResource(
                            getResources(), R.drawable.map_mark_camera_def));
                }

                markObject.setMarkListener(new MarkObject.MarkClickListener() {

                    @Override
                    public void onMarkClick(final MarkObject mark, int x, int y) {
                        if (mark != selectedMark) {
                            MapDetailFragment.this.resetMarkIcon(selectedMark);
                        }
                        if (mark.isPress()) {
                            if (mark.isHasAlarm()) {
                                mark.setmBitmap(BitmapFactory.decodeResource(getResources(),
                                        R.drawable.map_mark_camera_alarm_def));
                            } else {
                                mark.setmBitmap(BitmapFactory.decodeResource(getResources(),
                                        R.drawable.map_mark_camera_def));
                            }
                            menuContainer.removeAllViews();
                            mark.setPress(false);
                        } else {
                            selectedMark = mark;

                            if (mark.isHasAlarm()) {
                                mark.setmBitmap(BitmapFactory.decodeResource(getResources(),
                                        R.drawable.map_mark_camera_alarm_pre));
                            } else {
                                mark.setmBitmap(BitmapFactory.decodeResource(getResources(),
                                        R.drawable.map_mark_camera_pre));
                            }

                            menuContainer.removeAllViews();
                            menuContainer.addView(cameraMenu);
                            // The snapshot address is the formatted server image endpoint with the
                            // mark's image URL appended as the url query value; it loads into the
                            // single shared cameraImage view.
                            String imageUrl = String.format(ImageUrlConfig.IMAGE_URL_FORMAT,
                                    ImageUrlConfig.getServerAddress()) + "?url=" + mark.getImgUrl();
                            ImageLoader.getInstance().displayImage(
                                    imageUrl, cameraImage, imageOptions);
                            cameraNameView.setText(mark.getName());
                            // Same list height rule as the alarm menu: above 4 messages the list
                            // is fixed at 160 dp, otherwise it wraps.
                            if (mark.getMsgList() != null && mark.getMsgList().size() > 0) {
                                if (mark.getMsgList().size() > 4) {
                                    cameraMsgList.setLayoutParams(
                                            new LayoutParams(LayoutParams.MATCH_PARENT, (int) (160 * density)));
                                } else {
                                    cameraMsgList.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                                            LayoutParams.WRAP_CONTENT));
                                }
                                msgAdapter.clearData();
                                msgAdapter.addData(mark.getMsgList());
                                msgAdapter.notifyDataSetChanged();
                            } else {
                                cameraMsgList.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                                        LayoutParams.WRAP_CONTENT));
                                msgAdapter.clearData();
                                msgAdapter.notifyDataSetChanged();
                            }

                            //点击摄像机详情
                            cameraDetailView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Detail needs either capability; a mark with neither gets the
                                    // no-permission toast.
                                    if (MapDetailFragment.this.canLive(mark.getUserCapability())
                                            || MapDetailFragment.this.canPlayback(mark.getUserCapability())) {
                                        openCameraActivity(mark, CameraDetailActivity.class);
                                    } else {
                                        ToastUtil.showToast(activity, R.string.no_permission);
                                    }
                                }
                            });
                            // The detail entry is hidden right after its listener is set, so the
                            // menu offers only live and playback.
                            cameraDetailView.setVisibility(View.GONE);
                            //点击摄像机直播
                            cameraLiveView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Live requires the character 1 in the mark's
                                            // capability string.
                                            if (MapDetailFragment.this.canLive(mark.getUserCapability())) {
                                                openCameraActivity(mark, LiveActivity.class);
                                            } else {
                                                ToastUtil.showToast(activity, R.string.no_permission);
                                            }

                                        }
                                    }
                            );
                            //点击摄像机回放
                            cameraPlaybackView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (MapDetailFragment.this.canPlayback(mark.getUserCapability())) {
                                        //判断是否为萤石设备
                                        Class<?> targetClass;
                                        // An Ezviz flag of exactly 1 routes to the Ezviz playback
                                        // screen; any other value uses the standard one.
                                        if (mark.getEzvizFlag() == 1) {
                                            targetClass = EzvizPlayBackActivity.class;
                                        } else {
                                            targetClass = PlayBackActivity.class;
                                        }
                                        openCameraActivity(mark, targetClass);

                                    } else {
                                        ToastUtil.showToast(activity, R.string.no_permission);
                                    }
                                }
                            });
                            // Set last, after the menu is filled, so the next tap on this mark
                            // closes it.
                            mark.setPress(true);
                        }
                        MapDetailFragment.this.map.refresh();
                    }

                });

                this.map.addMark(markObject);
            }
        }
    }

    //打开摄像机相关页面
    protected void openCameraActivity(MarkObject mark, Class<?> targetClass) {
        // Rebuilds a minimal Camera from the mark's id, syscode, name, capability and Ezviz
        // fields, and sends it as the Camera extra with LiveInOne set to true. The same path
        // serves the detail, live and both playback screens.
        Intent detailIntent = new Intent(activity.getApplicationContext(), targetClass);
        Camera camera = new Camera();
        camera.setID(mark.getId());
        camera.setSysCode(mark.getSyscode());
        camera.setName(mark.getName());
        camera.setUserCapability(mark.getUserCapability());
        //萤石
        camera.setEzvizCameraId(mark.getEzvizCameraID());
        // The boolean device flag is derived from the same flag value of 1 that picks the Ezviz
        // playback screen.
        camera.setEzvizDevice(mark.getEzvizFlag() == 1);
        detailIntent.putExtra("Camera", camera);
        detailIntent.putExtra("LiveInOne", true);
        startActivity(detailIntent);
    }

    /**
     * Building marks carry a floor list instead of messages and have no syscode or capability;
     * showMapDetail calls this only while showBuildings is true.
     */
    protected void addBuildingMarks(MapDetailInfo detailInfo) {
        List<FloorMarkInfo> buildingList = detailInfo.getBuildingList();
        if (buildingList != null && buildingList.size() > 0) {
            for (FloorMarkInfo buildingMarkInfo : buildingList) {
                final MarkObject markObject = new MarkObject();
                markObject.setId(buildingMarkInfo.getId());
                markObject.setName(MapCoordUtils
                        .formatName(buildingMarkInfo.getName()));
                // The floor list fills the building menu's grid when the mark opens.
                markObject.setFloors(buildingMarkInfo.getFloorList());
                markObject.setHasAlarm(buildingMarkInfo.isHasAlarm());
                markObject.setType(buildingMarkInfo.getType());
                markObject.setMapX(MapCoordUtils.parseCoordinate(String
                        .valueOf(buildingMarkInfo.getX()), mapWidth));
                markObject.setMapY(MapCoordUtils.parseCoordinate(String
                        .valueOf(buildingMarkInfo.getY()), mapHeight));
                if (buildingMarkInfo.isHasAlarm()) {
                    markObject.setmBitmap(BitmapFactory.decodeResource(
                            getResources(),
                            R.drawable.map_mark_build_alarm_def));
                } else {
                    markObject.setmBitmap(BitmapFactory.decodeResource(
                            getResources(), R.drawable.map_mark_build_def));
                }
                markObject.setMarkListener(new MarkObject.MarkClickListener() {

                    @Override
                    public void onMarkClick(final MarkObject mark, int x, int y) {
                        // As with the other kinds, any previously selected mark returns to its
                        // default icon before this tap is handled.
                        if (mark != selectedMark) {
                            MapDetailFragment.this.resetMarkIcon(selectedMark);
                        }

                        // A second tap closes the building menu and restores the plain or alarm
                        // icon.
                        if (mark.isPress()) {
                            if (mark.isHasAlarm()) {
                                mark.setmBitmap(BitmapFactory.decodeResource(getResources(),
                                        R.drawable.map_mark_build_alarm_def));
                            } else {
                                mark.setmBitmap(
                                        BitmapFactory.decodeResource(getResources(),
                                                R.drawable.map_mark_build_def));
                            }

                            menuContainer.removeAllViews();
                            mark.setPress(false);
                        } else {
                            // Opening records the selection, shows the pressed icon and replaces
                            // any open menu with the building menu.
                            selectedMark = mark;
                            if (mark.isHasAlarm()) {
                                mark.setmBitmap(BitmapFactory.decodeResource(getResources(),
                                        R.drawable.map_mark_build_alarm_pre));
                            } else {
                                mark.setmBitmap(BitmapFactory.decodeResource(getResources(),
                                        R.drawable.map_mark_build_pre));
                            }

                            menuContainer.removeAllViews();
                            menuContainer.addView(buildingMenu);

                            buildingNameView.setText(mark.getName());
                            if (mark.getFloors() != null && mark.getFloors().size() > 0) {
                                // More than 16 floors caps the grid at 164 dp, which is 328 px at
                                // density 2.0; 16 or fewer floors wrap their content.
                                if (mark.getFloors().size() > 16) {
                                    floorGrid.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                                            (int) (164 * density)));
                                } else {
                                    floorGrid.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                                            LayoutParams.WRAP_CONTENT));
                                }
                                // The building name is set on the adapter before its floors are
                                // swapped in; with no floors the grid is emptied but still
                                // receives the name.
                                floorAdapter.setBuildingName(mark.getName());
                                floorAdapter.clearData();
                                floorAdapter.addData(mark.getFloors());
                                floorAdapter.notifyDataSetChanged();
                            } else {
                                floorGrid.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                                        LayoutParams.WRAP_CONTENT));
                                floorAdapter.setBuildingName(mark.getName());
                                floorAdapter.clearData();
                                floorAdapter.notifyDataSetChanged();
                            }

                            mark.setPress(true);
                        }
                        MapDetailFragment.this.map.refresh();
                    }
                });
                this.map.addMark(markObject);
            }
        }
    }

    /**
     * Door marks carry a syscode, messages and a capability string, and the detail action copies
     * all of them into a Door.
     */
    protected void addDoorMarks(MapDetailInfo detailInfo) {
        List<DoorMarkInfo> doorList = detailInfo.getDoorList();
        if (doorList != null && doorList.size() > 0) {
            for (DoorMarkInfo doorMarkInfo : doorList) {
                final MarkObject markObject = new MarkObject();
                markObject.setId(doorMarkInfo.getId());
                markObject.setSyscode(doorMarkInfo.getSyscode());
                markObject.setName(MapCoordUtils.formatName(doorMarkInfo.getName()));
                markObject.setHasAlarm(doorMarkInfo.isHasAlarm());
                markObject.setType(doorMarkInfo.getType());
                markObject.setMapX(MapCoordUtils.parseCoordinate(String.valueOf(doorMarkInfo
                        .getX()), mapWidth));
                markObject.setMapY(MapCoordUtils.parseCoordinate(String.valueOf(doorMarkInfo
                        .getY()), mapHeight));

                // These messages fill the door menu's list through the shared adapter when the
                // mark opens.
                markObject.setMsgList(doorMarkInfo.getMsgList());

                markObject
                        .setUserCapability(doorMarkInfo.getUserCapability());

                if (doorMarkInfo.isHasAlarm()) {
                    markObject.setmBitmap(BitmapFactory.decodeResource(
                            getResources(),
                            R.drawable.map_mark_door_alarm_def));
                } else {
                    markObject.setmBitmap(BitmapFactory.decodeResource(
                            getResources(), R.drawable.map_mark_door_def));
                }

                markObject.setMarkListener(new MarkObject.MarkClickListener() {
                    @Override
                    public void onMarkClick(final MarkObject mark, int x, int y) {
                        if (mark != selectedMark) {
                            MapDetailFragment.this.resetMarkIcon(selectedMark);
                        }
                        if (mark.isPress()) {
                            if (mark.isHasAlarm()) {
                                mark.setmBitmap(BitmapFactory.decodeResource(getResources(),
                                        R.drawable.map_mark_door_alarm_def));
                            } else {
                                mark.setmBitmap(BitmapFactory.decodeResource(getResources(),
                                        R.drawable.map_mark_door_def));
                            }
                            menuContainer.removeAllViews();
                            mark.setPress(false);
                        } else {
                            selectedMark = mark;
                            if (mark.isHasAlarm()) {
                                mark.setmBitmap(BitmapFactory.decodeResource(getResources(),
                                        R.drawable.map_mark_door_alarm_pre));
                            } else {
                                mark.setmBitmap(BitmapFactory.decodeResource(getResources(),
                                        R.drawable.map_mark_door_pre));
                            }
                            menuContainer.removeAllViews();
                            menuContainer.addView(doorMenu);
                            doorNameView.setText(mark.getName());
                            if (mark.getMsgList() != null && mark.getMsgList().size() > 0) {
                                if (mark.getMsgList().size() > 4) {
                                    doorMsgList.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                                            (int) (160 * density)));
                                } else {
                                    doorMsgList.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                                            LayoutParams.WRAP_CONTENT));
                                }
                                msgAdapter.clearData();
                                msgAdapter.addData(mark.getMsgList());
                                msgAdapter.notifyDataSetChanged();
                            } else {
                                doorMsgList.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                                        LayoutParams.WRAP_CONTENT));
                                msgAdapter.clearData();
                                msgAdapter.notifyDataSetChanged();
                            }

                            //点击门禁详情
                            doorDetailView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The Door is built from the mark's id, name, syscode and
                                    // capability and sent as the Door extra to DoorDetailActivity.
                                    Door door = new Door();
                                    door.setID(mark.getId());
                                    door.setName(mark.getName());
                                    door.setSysCode(mark.getSyscode());
                                    door.setUserCapability(mark.getUserCapability());
                                    Intent detailIntent = new Intent(activity, DoorDetailActivity.class);
                                    detailIntent.putExtra("Door", door);
                                    startActivity(detailIntent);
                                }
                            });
                            // Set after the detail listener is in place, so the next tap on this
                            // door closes the menu.
                            mark.setPress(true);
                        }
                        MapDetailFragment.this.map.refresh();
                    }

                });
                this.map.addMark(markObject);
            }
        }
    }

    /**
     * Starts a new download unless one is RUNNING; a finished or cancelled task is simply replaced
     * by a fresh one, because an AsyncTask runs only once.
     */
    protected void loadMapImage() {
        if (mapImageTask == null
                || mapImageTask.getStatus() != Status.RUNNING) {
            mapImageTask = new MapImageTask();
            mapImageTask.execute();
            // The loading dialog appears right after the task starts; on success it stays up
            // through the detail load until message 1 or 4 dismisses it.
            handler.sendEmptyMessage(3);
        }
    }

    /**
     * Skips the call while a detail load is RUNNING, so broadcasts that arrive during a load merge
     * into that one load.
     */
    protected void refreshUnread() {
        if (unreadRefreshTask == null
                || unreadRefreshTask.getStatus() != Status.RUNNING) {
            unreadRefreshTask = new UnreadRefreshTask();
            unreadRefreshTask.execute();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the shared ImageLoader, which halts its pending display tasks, including a
        // snapshot that is still loading for the camera menu.
        ImageLoader.getInstance().stop();
        if (map != null) {
            map.release();
        }
        // Only the resource-decoded placeholder or failure bitmap is recycled here.
        if (loadingBitmap != null) {
            loadingBitmap.recycle();
            System.gc();
        }

        // cancel(true) allows the running background thread to be interrupted, and onPostExecute
        // is skipped for a cancelled task.
        if (mapImageTask != null) {
            mapImageTask.cancel(true);
        }
        if (unreadRefreshTask != null) {
            unreadRefreshTask.cancel(true);
        }
        // Nulling the receiver stops a repeat of this block from unregistering it a second time.
        if (unreadReceiver != null) {
            getActivity().unregisterReceiver(unreadReceiver);
            unreadReceiver = null;
        }
    }

    /**
     * Downloads the map image synchronously on the background thread through the shared
     * ImageLoader, using the application-wide image options; any exception gives null.
     */
    protected class MapImageTask extends AsyncTask<Void, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = null;
            try {
                String imageUrl = String.format(ImageUrlConfig.IMAGE_URL_FORMAT,
                        ImageUrlConfig.getServerAddress()) + "?url=" + mapUrl;
                ImageLoader imageLoader = ImageLoader.getInstance();
                bitmap = imageLoader.loadImageSync(imageUrl, MyApplication.getImageOptions());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A successful download swaps in the map bitmap and only then starts the mark data
            // load, so marks are placed over the real image.
            if (bitmap != null) {
                map.setBitmap(bitmap);
                mapImageLoaded = true;
                refreshUnread();
            } else {
                // A null bitmap with a non-empty URL means the download failed, so the failure
                // drawable and message 6 follow. With a null or empty URL, message 5 reports
                // missing map data instead.
                if (mapUrl != null && mapUrl.length() > 0) {
                    loadingBitmap = BitmapFactory.decodeResource(getResources(),
                            R.drawable.map_detail_load_failed);
                    map.setBitmap(loadingBitmap);
                    mapImageLoaded = false;
                    MapDetailFragment.this.handler.sendEmptyMessage(6);
                } else {
                    MapDetailFragment.this.handler.sendEmptyMessage(5);
                }
            }
        }
    }

    /**
     * Runs the detail load off the main thread. Results return through the handler that
     * MapDataLoader was built with in initViews.
     */
    protected class UnreadRefreshTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                mapDataLoader.loadMapDetail(mapId, dataType);
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception from the load becomes message 2, which shows the failure toast and
                // hides the dialog.
                handler.sendEmptyMessage(2);
            }
            return null;
        }
    }

    /**
     * Clears the pressed flag and restores the default icon by the mark's type: 2 gives building
     * icons, 3 camera, 4 door and 5 alarm, each in its alarm or plain variant. Any other type
     * keeps its current bitmap; null is ignored, which covers the first tap when nothing has been
     * selected.
     */
    private void resetMarkIcon(MarkObject mark) {
        if (mark != null) {
            mark.setPress(false);
            switch (mark.getType()) {
                case 2:
                    if (mark.isHasAlarm()) {
                        mark.setmBitmap(BitmapFactory.decodeResource(getResources(),
                                R.drawable.map_mark_build_alarm_def));
                    } else {
                        mark.setmBitmap(BitmapFactory.decodeResource(getResources(),
                                R.drawable.map_mark_build_def));
                    }
                    break;
                case 3:
                    if (mark.isHasAlarm()) {
                        mark.setmBitmap(BitmapFactory.decodeResource(getResources(),
                                R.drawable.map_mark_camera_alarm_def));
                    } else {
                        mark.setmBitmap(BitmapFactory.decodeResource(getResources(),
                                R.drawable.map_mark_camera_def));
                    }
                    break;
                case 4:
                    if (mark.isHasAlarm()) {
                        mark.setmBitmap(BitmapFactory.decodeResource(getResources(),
                                R.drawable.map_mark_door_alarm_def));
                    } else {
                        mark.setmBitmap(BitmapFactory.decodeResource(getResources(),
                                R.drawable.map_mark_door_def));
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
            }
        }
    }
}
