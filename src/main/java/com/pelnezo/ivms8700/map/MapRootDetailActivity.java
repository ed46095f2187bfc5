/*
 * Shows a top-level map with camera, alarm-zone, building, door and park markers, and opens a
 * per-type menu under the map when a marker is tapped. Loading runs in a MapLoadTask whose
 * MapDataLoader was built with this activity's handler. The handler's message codes drive the
 * loading dialog and the error toasts, and code 1 hands a MapDetailInfo to showMapDetail, which
 * clears the map and rebuilds every marker. Each marker carries a MarkObject whose pressed flag,
 * together with selectedMarker, decides whether a tap opens or closes its menu and which icon it
 * shows. A broadcast with the unread-refresh action reloads the map without the dialog, and the
 * activity forwards its lifecycle calls to the MapView.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.alarm.api.AlarmControlApi;
import com.pelnezo.ivms8700.alarm.bean.AlarmCtrlResponse;
import com.pelnezo.ivms8700.base.BaseActivity;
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
import com.pelnezo.ivms8700.map.bean.ParkMarkInfo;
import com.pelnezo.ivms8700.map.loader.MapDataLoader;
import com.pelnezo.ivms8700.playback.EzvizPlayBackActivity;
import com.pelnezo.ivms8700.playback.PlayBackActivity;
import com.pelnezo.ivms8700.resource.CameraDetailActivity;
import com.pelnezo.ivms8700.resource.bean.Camera;
import com.pelnezo.ivms8700.util.LogUtil;
import com.pelnezo.ivms8700.util.StringUtils;
import com.pelnezo.ivms8700.util.DialogUtil;
import com.pelnezo.ivms8700.util.MapCoordUtils;
import com.pelnezo.ivms8700.util.ToastUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.http.Header;

/**
 * 该类为地图首页
 */
public class MapRootDetailActivity extends BaseActivity implements
		AMap.OnMarkerClickListener {
	/**
	 * Tag for every log line written by this class.
	 */
	private static String TAG = MapRootDetailActivity.class.getSimpleName();
	/**
	 * Taken from mapView in initViews; it stays null if the layout has no map view or if getMap
	 * throws.
	 */
	private AMap aMap;
	protected MapView mapView;

	/**
	 * Most recent load task; loadMapData checks its status so that only one load runs at a time,
	 * and onDestroy cancels it.
	 */
	protected MapLoadTask mapLoadTask;

	// 标记点菜单容器
	protected LinearLayout menuContainer;

	/**
	 * Set to this in initViews and used as the context for toasts, dialogs and intents inside
	 * anonymous listeners, where "this" would mean the listener.
	 */
	protected Activity activity;
	/**
	 * Display options for the camera snapshot in the camera menu; they are built once in
	 * initViews.
	 */
	protected DisplayImageOptions imageOptions;

	// 构建地图边界工具类
	private LatLngBounds.Builder boundsBuilder;
	// 当前选中Marker
	private Marker selectedMarker;

	// 摄像机【布局】
	protected LinearLayout cameraMenuView;
	protected ImageView cameraImage;
	protected TextView cameraNameText;
	protected TextView doorNameText;
	protected TextView cameraDetailText;
	protected TextView cameraLiveText;
	protected TextView cameraPlaybackText;
	/**
	 * The camera, alarm and door message lists all use the single msgAdapter. Only one menu is
	 * attached to menuContainer at a time, so each show method clears and refills the adapter
	 * before that menu is seen.
	 */
	protected ListView cameraListView;
	// 通道【布局】
	protected LinearLayout alarmMenuView;
	protected TextView alarmNameText;
	protected TextView alarmPangluText;
	protected TextView alarmBackupText;
	protected ListView alarmListView;
	// 楼层【布局】
	protected LinearLayout buildingMenuView;
	protected TextView buildingNameText;
	/**
	 * Filled through floorAdapter in showBuildingInfo; its height is reset on each open according
	 * to the number of floors.
	 */
	protected GridView floorGridView;
	// 门禁【布局】
	protected LinearLayout doorMenuView;
	protected TextView doorDetailText;
	protected ListView doorListView;

	//构建楼层适配器
	protected FloorGridAdapter floorAdapter;
	//构建消息列表Adapter
	protected MarkMsgAdapter msgAdapter;
	//屏幕密度
	protected float density;
	//地图数据加载器
	protected MapDataLoader mapDataLoader;
	
	//构建【消息】一个handler
	@SuppressLint("HandlerLeak")
	protected Handler handler = new Handler() {
		// Every code except 3 ends by dismissing the loading dialog, so a dialog opened by code 3
		// closes whichever way the load ends. This class itself sends only 3 and 4; the handler is
		// also handed to MapDataLoader in initViews. Unlisted codes are ignored.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			// 获取数据成功
			case 1:
				DialogUtil.dismissLoading();
				// If obj is missing or of another type, the map is left unchanged, but the dialog
				// has already been dismissed.
				if (msg.obj != null && msg.obj instanceof MapDetailInfo) {
					MapDetailInfo mapDetailInfo = (MapDetailInfo) msg.obj;
					showMapDetail(mapDetailInfo);
				}
				break;

			// 获取数据失败
			case 2:
				ToastUtil.showToast(activity, R.string.getDataFail);
				DialogUtil.dismissLoading();
				break;

			// 数据加载中
			case 3:
				DialogUtil.showLoading(activity, R.string.loading);
				break;

			// 加载结束
			case 4:
				DialogUtil.dismissLoading();
				break;
			// 没有地图数据
			case 5:
				ToastUtil.showToast(activity, R.string.not_map_data);
				DialogUtil.dismissLoading();
				break;
			// 地图加载失败
			case 6:
				ToastUtil.showToast(activity, R.string.load_map_faile);
				DialogUtil.dismissLoading();
				break;
			}
		}
	};
	/**
	 * Registered in onCreate for the unread-refresh action and unregistered, then nulled, in
	 * onDestroy.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A null or empty action is ignored; a matching broadcast reloads without the dialog,
			// and the call does nothing if a load is still running.
			if (!StringUtils.isEmpty(intent.getAction())) {
				if (intent.getAction().equals(
						"com.pelnezo.ivms8700.msg_unred_refresh")) {
					loadMapData(false);
				}
			}
		}
	};
	// 构建【摄像机】一个intent，打开指定的摄像机界面
	protected void openCameraPage(final MarkObject mo,final Class<?> cls ) {
		// Builds a Camera from the marker's fields and sends it under the "Camera" extra, with
		// "LiveInOne" set to true, to whichever activity class the caller passes (detail, live or
		// playback).
		Intent intent = new Intent(getApplicationContext(), cls);
		Camera camera = new Camera();
		camera.setID(mo.getId());
		camera.setSysCode(mo.getSyscode());
		camera.setName(mo.getName());
		camera.setUserCapability(mo.getUserCapability());
		camera.setEzvizCameraId(mo.getEzvizCameraID());
		// The Ezviz device flag is true only when ezvizFlag is exactly 1; any other value, 0
		// included, gives false.
		camera.setEzvizDevice(mo.getEzvizFlag() == 1);
		intent.putExtra("Camera", camera);
		intent.putExtra("LiveInOne",true);
		startActivity(intent);
	}

	// 进入房间，即地图详情页
	private void openMapDetail(MarkObject mo) {
		// A null object opens nothing. Otherwise the menu is cleared before the new page starts,
		// so no menu is left open when the user comes back.
		if (mo != null) {
			menuContainer.removeAllViews();
			MapListItem item = new MapListItem();
			item.setHasAlarm(mo.isHasAlarm());
			item.setId(mo.getId());
			item.setImgUrl(mo.getImgUrl());
			// The same image URL fills both imgUrl and mapUrl of the item; for park markers that
			// value is the park's map URL, stored by addParkMarkers.
			item.setMapUrl(mo.getImgUrl());
			item.setName(mo.getName());
			Intent intent = new Intent(this, MapDetailActivity.class);
			intent.putExtra("MapListItem", item);
			startActivity(intent);
		}
	}

	// 门禁界面
	private void showDoorInfo(Marker marker, final MarkObject mo) {
		// The pressed flag makes each tap a toggle. A pressed door gets its default icon back (the
		// alarm or the normal variant) and its menu closes. An unpressed door gets the pressed
		// icon and the door menu, and its flag is set at the end.
		if (mo.isPress()) {
			if (mo.isHasAlarm()) {
				marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
						.decodeResource(getResources(),
								R.drawable.map_mark_door_alarm_def)));
			} else {
				marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
						.decodeResource(getResources(),
								R.drawable.map_mark_door_def)));
			}
			menuContainer.removeAllViews();
			mo.setPress(false);
		} else {
			if (mo.isHasAlarm()) {
				marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
						.decodeResource(getResources(),
								R.drawable.map_mark_door_alarm_pre)));
			} else {
				marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
						.decodeResource(getResources(),
								R.drawable.map_mark_door_pre)));
			}
			menuContainer.removeAllViews();
			menuContainer.addView(doorMenuView);
			doorNameText.setText(mo.getName());
			if (mo.getMsgList() != null && mo.getMsgList().size() > 0) {
				// More than four messages fix the list at 160 dp (320 px at density 2.0) so that
				// it scrolls; one to four messages let it wrap its content.
				if (mo.getMsgList().size() > 4) {
					doorListView.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							(int) (160 * density)));
				} else {
					doorListView
							.setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.FILL_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT));
				}
				// The shared adapter is cleared before the refill, so messages from the previously
				// opened marker never mix in.
				msgAdapter.clearData();
				msgAdapter.addData(mo.getMsgList());
				msgAdapter.notifyDataSetChanged();
			} else {
				doorListView.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				// A null or empty message list still clears the adapter, so the menu does not show
				// the previous marker's messages.
				msgAdapter.clearData();
				msgAdapter.notifyDataSetChanged();
			}
			// The listener is replaced on every open and captures this mo, so the detail button
			// always opens the door shown most recently.
			doorDetailText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Door door = new Door();
					door.setID(mo.getId());
					door.setName(mo.getName());
					door.setSysCode(mo.getSyscode());
					door.setUserCapability(mo.getUserCapability());
					Intent intent = new Intent(activity,
							DoorDetailActivity.class);
					intent.putExtra("Door", door);
					startActivity(intent);
				}
			});
			mo.setPress(true);
		}
	}

	// 摄像机
	private void showCameraInfo(Marker marker, final MarkObject mo) {
		// Same toggle as for doors, with camera icons. Opening also loads a snapshot, fills the
		// message list and wires the detail, live and playback buttons to this camera.
		if (mo.isPress()) {
			if (mo.isHasAlarm()) {
				marker.setIcon(BitmapDescriptorFactory
						.fromBitmap(BitmapFactory.decodeResource(
								getResources(),
								R.drawable.map_mark_camera_alarm_def)));
			} else {
				marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
						.decodeResource(getResources(),
								R.drawable.map_mark_camera_def)));
			}
			menuContainer.removeAllViews();
			mo.setPress(false);
		} else {
			if (mo.isHasAlarm()) {
				marker.setIcon(BitmapDescriptorFactory
						.fromBitmap(BitmapFactory.decodeResource(
								getResources(),
								R.drawable.map_mark_camera_alarm_pre)));
			} else {
				marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
						.decodeResource(getResources(),
								R.drawable.map_mark_camera_pre)));
			}
			menuContainer.removeAllViews();
			menuContainer.addView(cameraMenuView);
			// The server address is formatted into IMAGE_URL_FORMAT and the marker's image URL is
			// appended as the url query value. imageOptions shows a loading image meanwhile and
			// camera_default for an empty URI or a failed load.
			String imageUrl = String.format(ImageUrlConfig.IMAGE_URL_FORMAT,
					ImageUrlConfig.getServerAddress()) + "?url=" + mo.getImgUrl();
			ImageLoader.getInstance().displayImage(imageUrl, cameraImage,
					imageOptions);

			cameraNameText.setText(mo.getName());
			if (mo.getMsgList() != null && mo.getMsgList().size() > 0) {
				if (mo.getMsgList().size() > 4) {
					cameraListView.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							(int) (160 * density)));
				} else {
					cameraListView
							.setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.FILL_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT));
				}
				msgAdapter.clearData();
				msgAdapter.addData(mo.getMsgList());
				msgAdapter.notifyDataSetChanged();
			} else {
				cameraListView.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				msgAdapter.clearData();
				msgAdapter.notifyDataSetChanged();
			}
			// 添加监听器，打开摄像机界面
			cameraDetailText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The detail page needs at least one of the two rights; for example, the
					// capability "2" passes through the playback check alone.
					if (!hasLivePermission(mo.getUserCapability())
							&& !hasPlaybackPermission(mo.getUserCapability())) {
						ToastUtil.showToast(activity, R.string.no_permission);
					} else {
						openCameraPage(mo, CameraDetailActivity.class);
					}
				}
			});
			// The detail entry is hidden right after its listener is set, so this menu offers only
			// live view and playback.
			cameraDetailText.setVisibility(View.GONE);
			// 添加监听器，打开预览
			cameraLiveText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (hasLivePermission(mo.getUserCapability())) {
						openCameraPage(mo, LiveActivity.class);
					} else {
						ToastUtil.showToast(activity, R.string.no_permission);
					}
				}
			});
			// 添加监听器，打开回放
			cameraPlaybackText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (hasPlaybackPermission(mo.getUserCapability())) {
						// Ezviz cameras (flag 1) go to EzvizPlayBackActivity and all others to
						// PlayBackActivity; the Camera extra is built the same way for both.
						Class cls = mo.getEzvizFlag() == 1 ? EzvizPlayBackActivity.class
								: PlayBackActivity.class;
						openCameraPage(mo, cls);
					} else {
						ToastUtil.showToast(activity, R.string.no_permission);
					}
				}
			});
			mo.setPress(true);
		}
	}

	/**
	 * Same toggle as the other marker types, with building icons; opening shows the building name
	 * and a grid of its floors.
	 */
	private void showBuildingInfo(Marker marker, MarkObject mo) {
		if (mo.isPress()) {
			if (mo.isHasAlarm()) {
				marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
						.decodeResource(getResources(),
								R.drawable.map_mark_build_alarm_def)));
			} else {
				marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
						.decodeResource(getResources(),
								R.drawable.map_mark_build_def)));
			}
			menuContainer.removeAllViews();
			mo.setPress(false);
		} else {
			if (mo.isHasAlarm()) {
				marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
						.decodeResource(getResources(),
								R.drawable.map_mark_build_alarm_pre)));
			} else {
				marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
						.decodeResource(getResources(),
								R.drawable.map_mark_build_pre)));
			}
			menuContainer.removeAllViews();
			menuContainer.addView(buildingMenuView);
			buildingNameText.setText(mo.getName());
			if (mo.getFloors() != null && mo.getFloors().size() > 0) {
				// More than 16 floors fix the grid at 164 dp (328 px at density 2.0) so that it
				// scrolls; 16 or fewer let it wrap.
				if (mo.getFloors().size() > 16) {
					floorGridView.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							(int) (164 * density)));
				} else {
					floorGridView
							.setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.FILL_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT));
				}
				floorAdapter.setBuildingName(mo.getName());
				floorAdapter.clearData();
				floorAdapter.addData(mo.getFloors());
				floorAdapter.notifyDataSetChanged();
			} else {
				floorGridView.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				// With no floors the adapter still gets the building name and is cleared, so
				// floors of an earlier building do not remain in the grid.
				floorAdapter.setBuildingName(mo.getName());
				floorAdapter.clearData();
				floorAdapter.notifyDataSetChanged();
			}
			mo.setPress(true);
		}
	}
	/**
	 * 显示【通道】信息
	 */
	private void showAlarmInfo(Marker marker, final MarkObject mo) {
		// A null object returns before any icon or flag changes; onMarkerClick has already removed
		// the menu by then.
		if (mo == null) {
			return;
		}
		if (mo.isPress()) {
			if (mo.isHasAlarm()) {
				marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
						.decodeResource(getResources(),
								R.drawable.map_mark_alarm_alarm_def)));
			} else {
				marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
						.decodeResource(getResources(),
								R.drawable.map_mark_alarm_def)));
			}
			menuContainer.removeAllViews();
			mo.setPress(false);
		} else {
			if (mo.isHasAlarm()) {
				marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
						.decodeResource(getResources(),
								R.drawable.map_mark_alarm_alarm_pre)));
			} else {
				marker.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
						.decodeResource(getResources(),
								R.drawable.map_mark_alarm_pre)));
			}
			menuContainer.removeAllViews();
			menuContainer.addView(alarmMenuView);

			alarmNameText.setText(mo.getName());
			if (mo.getMsgList() != null && mo.getMsgList().size() > 0) {
				if (mo.getMsgList().size() > 4) {
					alarmListView.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							(int) (160 * density)));
				} else {
					alarmListView
							.setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.FILL_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT));
				}
				msgAdapter.clearData();
				msgAdapter.addData(mo.getMsgList());
				msgAdapter.notifyDataSetChanged();
			} else {
				alarmListView
						.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
				msgAdapter.clearData();
				msgAdapter.notifyDataSetChanged();
			}
			// 防区控制，命令 1
			alarmPangluText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Both zone buttons send a control request for this marker's syscode and
					// differ only in the action code: 1 here and 2 for the second button. They are
					// rebound on every open, so they act on the zone shown last.
					controlAlarmZone(mo.getSyscode(), 1);
				}
			});
			// 防区控制，命令 2
			alarmBackupText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					controlAlarmZone(mo.getSyscode(), 2);
				}
			});
			mo.setPress(true);
		}
	}

	/**
	 * Shows the loading dialog, then sends the request. Each callback dismisses the dialog and
	 * shows a toast, so the dialog does not outlive the request.
	 */
	private void controlAlarmZone(String syscode, int action) {
		DialogUtil.showLoading(activity, R.string.loading);
		AlarmControlApi.getInstance().controlZone(syscode, action,
				new ApiResponseHandler(activity,true) {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						// The base handler runs first; then a fixed failure message is shown,
						// whatever status or body came back, and the raw response is logged.
						super.onFailure(statusCode, headers, responseString,
								throwable);
						String msg = MapRootDetailActivity.this.getResources().getString(
								R.string.alarm_ctrl_failure);
						DialogUtil.dismissLoading();
						ToastUtil.showToast(activity, msg);
						LogUtil.debug(
								TAG,
								"controlZone: onFailure response--->"
										+ responseString);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						super.onSuccess(statusCode, headers, responseString);
						LogUtil.debug(
								TAG,
								"controlZone: onSuccess response--->"
										+ responseString);

						DialogUtil.dismissLoading();
						String msg;
						AlarmCtrlResponse response = null;
						// A body that fails to parse is only printed; response stays null and the
						// failure message is chosen below.
						try {
							Type t = new TypeToken<AlarmCtrlResponse>() {
							}.getType();
							response = new Gson().fromJson(responseString, t);
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Status 200 gives the success text. A parsed response with any other
						// status and a non-empty description shows that description, for example
						// status 500 with description "busy" shows "busy". Anything else shows the
						// fixed failure text.
						if (response != null
								&& 200 == response
										.getStatus()) {
							msg = MapRootDetailActivity.this.getResources().getString(
									R.string.alarm_ctrl_success);
						} else if (response != null
								&& !TextUtils.isEmpty(response.getDescription())) {
							msg = response.getDescription();
						} else {
							msg = MapRootDetailActivity.this.getResources().getString(
									R.string.alarm_ctrl_failure);
						}
						ToastUtil.showToast(activity, msg);
					}
				});
	}

	/**
	 * Clears the pressed flag and restores the default icon for types 2 to 5, using the same alarm
	 * and normal images the add methods use. Type 1 and unknown types only lose the flag. A null
	 * marker or a marker without an object is ignored.
	 */
	private void resetMarkerIcon(Marker mark) {
		if (mark != null) {
			MarkObject mo = (MarkObject) mark.getObject();
			if (mo != null) {
				mo.setPress(false);
				switch (mo.getType()) {
				case 2:
					if (mo.isHasAlarm()) {
						mark.setIcon(BitmapDescriptorFactory
								.fromBitmap(BitmapFactory.decodeResource(
										getResources(),
										R.drawable.map_mark_build_alarm_def)));
					} else {
						mark.setIcon(BitmapDescriptorFactory
								.fromBitmap(BitmapFactory.decodeResource(
										getResources(),
										R.drawable.map_mark_build_def)));
					}
					break;
				case 3:
					if (mo.isHasAlarm()) {
						mark.setIcon(BitmapDescriptorFactory
								.fromBitmap(BitmapFactory.decodeResource(
										getResources(),
										R.drawable.map_mark_camera_alarm_def)));
					} else {
						mark.setIcon(BitmapDescriptorFactory
								.fromBitmap(BitmapFactory.decodeResource(
										getResources(),
										R.drawable.map_mark_camera_def)));
					}
					break;
				case 4:
					if (mo.isHasAlarm()) {
						mark.setIcon(BitmapDescriptorFactory
								.fromBitmap(BitmapFactory.decodeResource(
										getResources(),
										R.drawable.map_mark_door_alarm_def)));
					} else {
						mark.setIcon(BitmapDescriptorFactory
								.fromBitmap(BitmapFactory.decodeResource(
										getResources(),
										R.drawable.map_mark_door_def)));
					}
					break;
				case 5:
					if (mo.isHasAlarm()) {
						mark.setIcon(BitmapDescriptorFactory
								.fromBitmap(BitmapFactory.decodeResource(
										getResources(),
										R.drawable.map_mark_alarm_alarm_def)));
					} else {
						mark.setIcon(BitmapDescriptorFactory
								.fromBitmap(BitmapFactory.decodeResource(
										getResources(),
										R.drawable.map_mark_alarm_def)));
					}
					break;
				default:
					break;
				}
			}
		}
	}

	// 加载数据
	protected void loadMapData(boolean showDialog) {
		// A new task starts only when none exists yet or the last one is no longer RUNNING. While
		// a load runs, the call does nothing at all, and no dialog is shown.
		if (mapLoadTask == null
				|| mapLoadTask.getStatus() != AsyncTask.Status.RUNNING) {
			mapLoadTask = new MapLoadTask();
			mapLoadTask.execute();
			// Message 3 is posted after execute and handled on the main thread, where it opens the
			// loading dialog.
			if (handler != null && showDialog) {
				handler.sendEmptyMessage(3);
			}
		}
	}

	// 显示地图
	protected void showMapDetail(MapDetailInfo mapDetailInfo) {
		// A reload replaces the markers of the last load instead of adding a second set.
		aMap.clear();
		//地图上标记点的范围Builder
		boundsBuilder = new LatLngBounds.Builder();
		//显示摄像机Marker
		addCameraMarkers(mapDetailInfo);
		//显示通道Marker
		addAlarmMarkers(mapDetailInfo);
		//显示楼层Marker
		addBuildingMarkers(mapDetailInfo);
		//显示门禁点Marker
		addDoorMarkers(mapDetailInfo);
		//显示停靠点Marker
		addParkMarkers(mapDetailInfo);
		// The bounds cover every marker added above, and the camera moves to fit them with 150 px
		// padding. Any exception from building the bounds or from moving the camera is only
		// logged, and the load still ends with message 4.
		try {
			//将地图移动到能够显示所有标点的位置
			aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
					boundsBuilder.build(), 150));
		} catch (Exception e) {
			Log.i(TAG, "no data to mark");
		}
		// Dismisses the loading dialog. MapLoadTask sends 4 again when it finishes, and each 4
		// only dismisses the dialog.
		handler.sendEmptyMessage(4);
	}

	/**
	 * For each door, builds a MarkObject and a marker at the converted position, and extends
	 * boundsBuilder with that point. It relies on showMapDetail having created boundsBuilder
	 * first. A null or empty door list adds nothing.
	 */
	protected void addDoorMarkers(MapDetailInfo mapDetailInfo) {
		//获取门禁点
		List<DoorMarkInfo> doors = mapDetailInfo.getDoorList();
		if (doors != null && doors.size() > 0) {
			for (DoorMarkInfo door : doors) {
				MarkObject mo = new MarkObject();
				// 构建标点的对象信息，包括id，设备同步码，名字，是否有报警，类型，消息，权限等等。
				mo.setId(door.getId());
				mo.setSyscode(door.getSyscode());
				mo.setName(MapCoordUtils.formatName(door.getName()));
				mo.setHasAlarm(door.isHasAlarm());
				mo.setType(door.getType());
				mo.setMsgList(door.getMsgList());
				mo.setUserCapability(door.getUserCapability());
				
				//在地图上添加标点
				MarkerOptions option = new MarkerOptions();
				double[] xy = MapCoordUtils.convertCoordinate(door.getX(),
						door.getY());
				// convertCoordinate returns longitude at index 0 and latitude at index 1, while
				// LatLng takes latitude first, hence the swap.
				double lon = xy[0];
				double lat = xy[1];
				option.position(new LatLng(lat, lon));
				boundsBuilder.include(new LatLng(lat, lon));
				if (door.isHasAlarm()) {
					option.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
							.decodeResource(getResources(),
									R.drawable.map_mark_door_alarm_def)));
				} else {
					option.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
							.decodeResource(getResources(),
									R.drawable.map_mark_door_def)));
				}
				Marker marker = aMap.addMarker(option);
				// The MarkObject attached here is what onMarkerClick and resetMarkerIcon read back
				// from the marker.
				marker.setObject(mo);
			}
		}

	}

	/**
	 * Park markers store the park's map URL as imgUrl and carry no syscode, messages or
	 * capability; they use the park icons.
	 */
	protected void addParkMarkers(MapDetailInfo mapDetailInfo) {
		List<ParkMarkInfo> parks = mapDetailInfo.getParkList();
		if (parks != null && parks.size() > 0) {
			for (ParkMarkInfo park : parks) {
				MarkObject mo = new MarkObject();
				mo.setId(park.getId());
				mo.setName(MapCoordUtils.formatName(park.getName()));
				mo.setHasAlarm(park.isHasAlarm());
				mo.setType(park.getType());
				mo.setImgUrl(park.getMapUrl());
				MarkerOptions option = new MarkerOptions();
				double[] xy = MapCoordUtils.convertCoordinate(
						park.getX(), park.getY());
				double lon = xy[0];
				double lat = xy[1];
				option.position(new LatLng(lat, lon));
				boundsBuilder.include(new LatLng(lat, lon));
				if (park.isHasAlarm()) {
					option.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
							.decodeResource(getResources(),
									R.drawable.map_mark_park_alarm_def)));
				} else {
					option.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
							.decodeResource(getResources(),
									R.drawable.map_mark_park_def)));
				}
				Marker marker = aMap.addMarker(option);
				marker.setObject(mo);
			}
		}
	}

	/**
	 * Alarm markers keep the syscode that the zone-control buttons send, plus their messages and
	 * capability for the alarm menu.
	 */
	protected void addAlarmMarkers(MapDetailInfo mapDetailInfo) {
		List<AlarmMarkInfo> alarms = mapDetailInfo.getAlarmList();
		if (alarms != null && alarms.size() > 0) {
			for (AlarmMarkInfo alarm : alarms) {
				MarkObject mo = new MarkObject();
				mo.setId(alarm.getId());
				mo.setName(MapCoordUtils.formatName(alarm
						.getName()));
				mo.setHasAlarm(alarm.isHasAlarm());
				mo.setType(alarm.getType());
				mo.setMsgList(alarm.getMsgList());
				mo.setSyscode(alarm.getSyscode());
				mo.setUserCapability(alarm.getUserCapability());
				MarkerOptions option = new MarkerOptions();
				double[] xy = MapCoordUtils.convertCoordinate(
						alarm.getX(), alarm.getY());
				double lon = xy[0];
				double lat = xy[1];
				option.position(new LatLng(lat, lon));
				boundsBuilder.include(new LatLng(lat, lon));
				if (alarm.isHasAlarm()) {
					option.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
							.decodeResource(getResources(),
									R.drawable.map_mark_alarm_alarm_def)));
				} else {
					option.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
							.decodeResource(getResources(),
									R.drawable.map_mark_alarm_def)));
				}
				Marker marker = aMap.addMarker(option);
				marker.setObject(mo);
			}
		}
	}

	/**
	 * Camera markers keep the image URL, the capability and the Ezviz ID and flag, which the
	 * snapshot URL and openCameraPage use.
	 */
	protected void addCameraMarkers(MapDetailInfo mapDetailInfo) {
		List<CameraMarkInfo> cameras = mapDetailInfo.getCameraList();

		if (cameras != null && cameras.size() > 0) {
			for (CameraMarkInfo camera : cameras) {
				MarkObject mo = new MarkObject();
				mo.setId(camera.getId());
				mo.setSyscode(camera.getSyscode());
				mo.setName(MapCoordUtils
						.formatName(camera.getName()));
				mo.setHasAlarm(camera.isHasAlarm());
				mo.setType(camera.getType());
				mo.setMsgList(camera.getMsgList());
				mo.setImgUrl(camera.getImgUrl());
				mo.setUserCapability(camera.getUserCapability());
				mo.setEzvizCameraID(camera.getEzvizCameraID());
				mo.setEzvizFlag(camera.getEzvizFlag());

				MarkerOptions option = new MarkerOptions();
				double[] xy = MapCoordUtils.convertCoordinate(
						camera.getX(), camera.getY());
				double lon = xy[0];
				double lat = xy[1];
				option.position(new LatLng(lat, lon));
				boundsBuilder.include(new LatLng(lat, lon));
				if (camera.isHasAlarm()) {
					option.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
							.decodeResource(getResources(),
									R.drawable.map_mark_camera_alarm_def)));
				} else {
					option.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
							.decodeResource(getResources(),
									R.drawable.map_mark_camera_def)));
				}
				Marker marker = aMap.addMarker(option);
				marker.setObject(mo);
			}
		}
	}

	/**
	 * Building markers keep their floor list for the floor grid in showBuildingInfo; they get no
	 * syscode or messages.
	 */
	protected void addBuildingMarkers(MapDetailInfo mapDetailInfo) {
		List<FloorMarkInfo> buildings = mapDetailInfo.getBuildingList();
		if (buildings != null && buildings.size() > 0) {
			for (FloorMarkInfo building : buildings) {
				MarkObject mo = new MarkObject();
				mo.setId(building.getId());
				mo.setName(MapCoordUtils
						.formatName(building.getName()));
				mo.setFloors(building.getFloorList());
				mo.setHasAlarm(building.isHasAlarm());
				mo.setType(building.getType());

				MarkerOptions option = new MarkerOptions();
				double[] xy = MapCoordUtils.convertCoordinate(
						building.getX(), building.getY());
				double lon = xy[0];
				double lat = xy[1];
				option.position(new LatLng(lat, lon));
				boundsBuilder.include(new LatLng(lat, lon));
				if (building.isHasAlarm()) {
					option.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
							.decodeResource(getResources(),
									R.drawable.map_mark_build_alarm_def)));
				} else {
					option.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
							.decodeResource(getResources(),
									R.drawable.map_mark_build_def)));
				}
				Marker marker = aMap.addMarker(option);
				marker.setObject(mo);
			}
		}
	}

	
	// 是否有预览权限
	protected boolean hasLivePermission(String uc) {
		// Null or empty means no right. Otherwise any '1' in the string grants live view: "1,2"
		// and "12" grant it, "2" does not.
		if (TextUtils.isEmpty(uc)) {
			return false;
		} else {
			return uc.contains("1");
		}
	}

	// 是否有回放权限
	protected boolean hasPlaybackPermission(String uc) {
		// Same rule as the live check, but for the character '2': "2" or "1,2" grant playback, "1"
		// does not.
		if (TextUtils.isEmpty(uc)) {
			return false;
		} else {
			return uc.contains("2");
		}
	}

	/**
	 * Runs the loader off the main thread and always returns null, so the task itself carries no
	 * map data; the loader was built with the handler in initViews.
	 */
	protected class MapLoadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			return loadMapInBackground(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onLoadFinished(result);
		}

		/**
		 * Sends 4 so the loading dialog closes even when the loader threw; a null handler is
		 * skipped.
		 */
		protected void onLoadFinished(Void result) {
			super.onPostExecute(result);
			if (handler != null) {
				handler.sendEmptyMessage(4);
			}
		}

		protected Void loadMapInBackground(Void... params) {
			// Any exception from the loader is printed and swallowed, so the task still completes
			// normally and onPostExecute runs.
			try{
				mapDataLoader.loadMapDetail("gis", 0);
			}catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initLayout sets the content view and, through initViews, already starts the first load
		// before the receiver is registered and before mapView.onCreate below.
		initLayout();
		registerReceiver(receiver, new IntentFilter(
				"com.pelnezo.ivms8700.msg_unred_refresh"));
		//重写了mapView的生命周期
		if(mapView != null){
			mapView.onCreate(savedInstanceState);
		}
	}

	protected void initLayout() {
		setContentView(R.layout.pelnezo_map_root_detail);
		initViews();
	}

	/**
	 * Sets activity, density and the loader before any listener or show method can use them, then
	 * inflates the menus and wires the map; the first load starts at the end.
	 */
	protected void initViews() {
		this.activity = this;
		this.density = this.getResources().getDisplayMetrics().density;
		mapDataLoader = new MapDataLoader(this, handler);
		// RGB_565 stores two bytes per pixel instead of four, and the images are cached in memory
		// and on disk.
		imageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.img_loading)
		.showImageForEmptyUri(R.drawable.camera_default)
		.showImageOnFail(R.drawable.camera_default).cacheInMemory(true)
		.cacheOnDisk(true).considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565).build();
		// 左边返回按钮
		findViewById(R.id.title_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		findViewById(R.id.title_operation).setVisibility(View.GONE);
		this.mTitle = (TextView) findViewById(R.id.title_title);
		this.menuContainer = (LinearLayout) findViewById(R.id.lin_menu);
		this.mTitle.setText(R.string.map_title);

		// 各个菜单

		msgAdapter = new MarkMsgAdapter(activity);
		// The menus are inflated without a parent and held in fields; the show methods attach one
		// at a time to menuContainer and give their lists new LinearLayout params.
		LayoutInflater inflater = LayoutInflater.from(this);
		//摄像机标签点
		cameraMenuView = (LinearLayout) inflater.inflate(
				R.layout.map_menu_camera, null);
		cameraImage = (ImageView) cameraMenuView
				.findViewById(R.id.iv_camera_img);
		cameraNameText = (TextView) cameraMenuView
				.findViewById(R.id.tv_camera_name);
		cameraDetailText = (TextView) cameraMenuView
				.findViewById(R.id.tv_camera_detail);
		cameraLiveText = (TextView) cameraMenuView
				.findViewById(R.id.tv_camera_live);
		cameraPlaybackText = (TextView) cameraMenuView
				.findViewById(R.id.tv_camera_playback);
		cameraListView = (ListView) cameraMenuView
				.findViewById(R.id.list_camera_msg);
		// Same adapter instance as the alarm and door lists.
		cameraListView.setAdapter(msgAdapter);
		//通道标签点
		alarmMenuView = (LinearLayout) inflater.inflate(R.layout.map_menu_alarm,
				null);
		alarmNameText = (TextView) alarmMenuView
				.findViewById(R.id.tv_alarm_name);
		alarmPangluText = (TextView) alarmMenuView
				.findViewById(R.id.tv_panglu);
		alarmBackupText = (TextView) alarmMenuView
				.findViewById(R.id.tv_panglu_backup);
		alarmListView = (ListView) alarmMenuView.findViewById(R.id.list_alarm_msg);
		alarmListView.setAdapter(msgAdapter);

		//楼层标签点
		buildingMenuView = (LinearLayout) inflater.inflate(
				R.layout.map_menu_building, null);
		buildingNameText = (TextView) buildingMenuView
				.findViewById(R.id.tv_building_name);
		floorGridView = (GridView) buildingMenuView
				.findViewById(R.id.grid_building_floor);
		// One floor adapter serves every building; showBuildingInfo sets its name and data on each
		// open.
		floorAdapter = new FloorGridAdapter(this, true);
		floorGridView.setAdapter(floorAdapter);

		//门的标签点
		doorMenuView = (LinearLayout) inflater.inflate(R.layout.map_menu_door,
				null);
		doorDetailText = (TextView) doorMenuView
				.findViewById(R.id.tv_door_detail);
		doorNameText = (TextView) doorMenuView
				.findViewById(R.id.tv_door_name);
		doorListView = (ListView) doorMenuView.findViewById(R.id.list_door_msg);
		doorListView.setAdapter(msgAdapter);

		// Without a map view, no map listeners are set and no data is loaded.
		mapView = (MapView) this.findViewById(R.id.iv_map);
		if (mapView != null) {
			try {
				aMap = mapView.getMap();
				//地图标点点击监听器
				aMap.setOnMarkerClickListener(this);
				//地图的点击监听器
				aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
					
					@Override
					public void onMapClick(LatLng latLng) {
						// A tap on empty map closes the menu and resets the selected marker.
						// selectedMarker still points to it, so tapping that marker again skips
						// the reset in onMarkerClick, finds its flag cleared and reopens its menu.
						menuContainer.removeAllViews();
						resetMarkerIcon(selectedMarker);
					}
				});
			} catch (Exception e) {
				LogUtil.error(TAG, "Get amap map fail");
			}
			// The load starts even if getMap threw, as long as the layout has a map view.
			loadMapData(true);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Tears down the map, stops pending image loads and cancels the load task with
		// interruption allowed.
		mapView.onDestroy();
		ImageLoader.getInstance().stop();
		if (mapLoadTask != null) {
			mapLoadTask.cancel(true);
		}
        if (receiver != null){
            // Nulling the receiver keeps a repeated onDestroy from unregistering it a second time.
            this.unregisterReceiver(receiver);
            receiver = null;
        }
	}

	@Override
	protected void onResume() {
		// MapView must get the activity's resume and pause calls to start and stop its rendering.
		super.onResume();
		//重写的mapView的生命周期
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		//重写的mapView的生命周期
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets the map save its state; onCreate passes the saved bundle back to mapView.onCreate.
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		//清空
		menuContainer.removeAllViews();
		// The previous selection is reset before selectedMarker is overwritten, so its icon
		// returns to the default image and its pressed flag is cleared. The same marker tapped
		// again keeps its flag, so the type handler below closes its menu.
		if (!marker.equals(selectedMarker)) {
			resetMarkerIcon(selectedMarker);
		}
		// Every marker added by this class carries a MarkObject, set by the add methods.
		MarkObject mo = (MarkObject) marker.getObject();
		// selectedMarker is updated before the type handler runs, so a later map tap or marker tap
		// can reset this marker.
		selectedMarker = marker;
		switch (mo.getType()) {
		// Type 1 opens another page instead of a menu; the menu was already cleared above.
		case 1:
			// 跳转到房间，也就是地图详情
			openMapDetail(mo);
			break;
		case 2:
			showBuildingInfo(marker, mo);
			break;
		case 3:
			showCameraInfo(marker, mo);
			break;
		case 4:
			showDoorInfo(marker, mo);
			break;
		case 5:
			showAlarmInfo(marker, mo);
			break;
		default:
			break;
		}
		// Returning false leaves the map's default handling of the marker click in place.
		return false;
	}
}
