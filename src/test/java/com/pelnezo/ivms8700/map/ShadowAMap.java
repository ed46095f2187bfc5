/*
 * Sits between the activity and AMap: each shadowed call is recorded in static fields the tests
 * read, then forwarded to AMap's real code through AMapReflector. The fields belong to the class,
 * not to one map, so every AMap instance adds to the same list and count, and only clear() empties
 * markers.
 */
package com.pelnezo.ivms8700.map;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * AMap draws nothing here: this shadow records the markers the map holds, the camera moves and
 * the map click listener that the activity hands it, and passes them on.
 */
@Implements(AMap.class)
public class ShadowAMap {
    /**
     * Holds markers in add order, across all AMap instances.
     */
    static final List<Marker> markers = new ArrayList<Marker>();
    static AMap.OnMapClickListener mapClickListener;
    static int cameraMoves;
    @RealObject
    private AMap realMap;

    @Implementation
    protected Marker addMarker(MarkerOptions options) {
        // Calls the real addMarker through the reflector, since calling it on realMap would
        // re-enter this shadow.
        Marker marker = reflector(AMapReflector.class, realMap).addMarker(options);
        markers.add(marker);
        return marker;
    }

    @Implementation
    protected void clear() {
        // Empties the record before the real clear, so markers mirrors what the map holds.
        markers.clear();
        reflector(AMapReflector.class, realMap).clear();
    }

    @Implementation
    protected void moveCamera(CameraUpdate update) {
        cameraMoves++;
        reflector(AMapReflector.class, realMap).moveCamera(update);
    }

    @Implementation
    protected void setOnMapClickListener(AMap.OnMapClickListener listener) {
        mapClickListener = listener;
        reflector(AMapReflector.class, realMap).setOnMapClickListener(listener);
    }

    @ForType(AMap.class)
    interface AMapReflector {
        @Direct
        Marker addMarker(MarkerOptions options);

        @Direct
        void clear();

        @Direct
        void moveCamera(CameraUpdate update);

        @Direct
        void setOnMapClickListener(AMap.OnMapClickListener listener);
    }
}
