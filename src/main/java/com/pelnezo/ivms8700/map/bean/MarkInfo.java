/*
 * The fields shared by every kind of map mark, filled by Gson from the map detail answer.
 * Subclasses add the fields that only some kinds have.
 */
package com.pelnezo.ivms8700.map.bean;

import java.util.List;

/**
 * What every mark of a map's details has: x and y are fractions of the map's size on an indoor
 * map, Web Mercator metres on the GIS map. Type 1 park, 2 building, 3 camera, 4 door, 5 alarm zone.
 */
public class MarkInfo {
    private String id;
    private String syscode;
    private String name;
    private boolean hasAlarm;
    private int type;
    /**
     * On an indoor map, 0.25 with a 2000-pixel-wide map means 500 pixels from the left.
     */
    private double x;
    private double y;
    /**
     * Lines shown in the mark's message list; null when the answer has none.
     */
    private List<String> msgList;
    private String userCapability;

    public String getId() {
        return id;
    }

    public String getSyscode() {
        return syscode;
    }

    public String getName() {
        return name;
    }

    public boolean isHasAlarm() {
        return hasAlarm;
    }

    public int getType() {
        return type;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public List<String> getMsgList() {
        return msgList;
    }

    public String getUserCapability() {
        return userCapability;
    }
}
