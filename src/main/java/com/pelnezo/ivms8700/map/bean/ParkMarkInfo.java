/*
 * Adds mapUrl, the park map's image address, to the shared mark fields.
 */
package com.pelnezo.ivms8700.map.bean;

/**
 * A park on the GIS map, with the image URL of its own map.
 */
public class ParkMarkInfo extends MarkInfo {
    private String mapUrl;

    public String getMapUrl() {
        return mapUrl;
    }
}
