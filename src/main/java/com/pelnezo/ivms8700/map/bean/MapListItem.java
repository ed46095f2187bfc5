/*
 * Passed between screens as the "MapListItem" intent extra, hence Serializable. FloorGridAdapter
 * sets only id, name and mapUrl, so imgUrl and hasAlarm stay null and false there.
 */
package com.pelnezo.ivms8700.map.bean;

import java.io.Serializable;

/**
 * A map to open: its id, name and image URL.
 */
public class MapListItem implements Serializable {
    private String id;
    private String name;
    private String mapUrl;
    private String imgUrl;
    private boolean hasAlarm;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMapUrl() {
        return mapUrl;
    }

    public void setMapUrl(String mapUrl) {
        this.mapUrl = mapUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setHasAlarm(boolean hasAlarm) {
        this.hasAlarm = hasAlarm;
    }
}
