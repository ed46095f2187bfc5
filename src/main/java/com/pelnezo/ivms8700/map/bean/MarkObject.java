/*
 * The drawable form of a mark, which MyMap draws and hit-tests. It holds the fields of every kind
 * of mark in one class, and those that do not apply to a kind are left unset. mapX and mapY are in
 * the map bitmap's own pixels. mBitmap must be set before the mark is added to a MyMap, because
 * drawing and hit testing both read its size.
 */
package com.pelnezo.ivms8700.map.bean;

import android.graphics.Bitmap;

import java.util.List;

/**
 * A mark on a map: what it stands for, where it lies in map pixels, the bitmap drawn for it and
 * what a tap on it does.
 */
public class MarkObject {
    public interface MarkClickListener {
        /**
         * x and y are the tap's view coordinates, as MyMap passes them.
         */
        void onMarkClick(MarkObject mark, int x, int y);
    }

    private String id;
    private String syscode;
    private String name;
    private int type;
    private boolean hasAlarm;
    private boolean press;
    /**
     * Whole pixels of the map bitmap, used as the centre of the mark's bitmap.
     */
    private int mapX;
    private int mapY;
    private List<String> msgList;
    /**
     * Set for a building mark, with one MapListItem per floor, as FloorGridAdapter lists them.
     */
    private List<MapListItem> floors;
    private String imgUrl;
    private String userCapability;
    private String ezvizCameraID;
    private int ezvizFlag;
    /**
     * Its width and height form the hit box in MyMap, so a larger bitmap is easier to tap.
     */
    private Bitmap mBitmap;
    /**
     * May be null, in which case a tap on the mark is still consumed but does nothing.
     */
    private MarkClickListener markListener;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSyscode() {
        return syscode;
    }

    public void setSyscode(String syscode) {
        this.syscode = syscode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isHasAlarm() {
        return hasAlarm;
    }

    public void setHasAlarm(boolean hasAlarm) {
        this.hasAlarm = hasAlarm;
    }

    public boolean isPress() {
        return press;
    }

    public void setPress(boolean press) {
        this.press = press;
    }

    public int getMapX() {
        return mapX;
    }

    public void setMapX(int mapX) {
        this.mapX = mapX;
    }

    public int getMapY() {
        return mapY;
    }

    public void setMapY(int mapY) {
        this.mapY = mapY;
    }

    public List<String> getMsgList() {
        return msgList;
    }

    public void setMsgList(List<String> msgList) {
        this.msgList = msgList;
    }

    public List<MapListItem> getFloors() {
        return floors;
    }

    public void setFloors(List<MapListItem> floors) {
        this.floors = floors;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getUserCapability() {
        return userCapability;
    }

    public void setUserCapability(String userCapability) {
        this.userCapability = userCapability;
    }

    public String getEzvizCameraID() {
        return ezvizCameraID;
    }

    public void setEzvizCameraID(String ezvizCameraID) {
        this.ezvizCameraID = ezvizCameraID;
    }

    public int getEzvizFlag() {
        return ezvizFlag;
    }

    public void setEzvizFlag(int ezvizFlag) {
        this.ezvizFlag = ezvizFlag;
    }

    public Bitmap getmBitmap() {
        return mBitmap;
    }

    public void setmBitmap(Bitmap mBitmap) {
        this.mBitmap = mBitmap;
    }

    public MarkClickListener getMarkListener() {
        return markListener;
    }

    public void setMarkListener(MarkClickListener markListener) {
        this.markListener = markListener;
    }
}
