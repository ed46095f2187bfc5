/*
 * Its floorList holds one map entry per floor, and it stays null when the server omits it.
 */
package com.pelnezo.ivms8700.map.bean;

import java.util.List;

/**
 * A building; each of its floors is a map of its own.
 */
public class FloorMarkInfo extends MarkInfo {
    private List<MapListItem> floorList;

    public List<MapListItem> getFloorList() {
        return floorList;
    }
}
