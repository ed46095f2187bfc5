/*
 * The parsed answer of the map detail request, with one list per kind of mark. Gson fills each
 * list by its field name, and a list the answer omits stays null, so callers check each one before
 * walking it.
 */
package com.pelnezo.ivms8700.map.bean;

import java.util.List;

/**
 * A map's size in pixels and its marks.
 */
public class MapDetailInfo {
    /**
     * The map image's width in pixels, against which fractional mark positions are scaled.
     */
    private int width;
    private int height;
    private List<CameraMarkInfo> cameraList;
    private List<AlarmMarkInfo> alarmList;
    private List<DoorMarkInfo> doorList;
    private List<FloorMarkInfo> buildingList;
    private List<ParkMarkInfo> parkList;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public List<CameraMarkInfo> getCameraList() {
        return cameraList;
    }

    public List<AlarmMarkInfo> getAlarmList() {
        return alarmList;
    }

    public List<DoorMarkInfo> getDoorList() {
        return doorList;
    }

    public List<FloorMarkInfo> getBuildingList() {
        return buildingList;
    }

    public List<ParkMarkInfo> getParkList() {
        return parkList;
    }
}
