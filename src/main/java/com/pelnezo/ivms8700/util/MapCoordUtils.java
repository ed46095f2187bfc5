/*
 * Helpers for the map screens: null-safe names, mark positions turned from fractions into pixels,
 * the last map kept per user in private "map" preferences, and inverse Web Mercator conversion.
 */
package com.pelnezo.ivms8700.util;

import android.content.Context;

import com.pelnezo.ivms8700.application.MyApplication;

public class MapCoordUtils {
    /**
     * The Earth's radius of the Web Mercator projection (EPSG:3857), in metres.
     */
    private static final double EARTH_RADIUS = 6378137.0;

    /**
     * The name as shown; null shows as empty.
     */
    public static String formatName(String name) {
        return name == null ? "" : name;
    }

    /**
     * A mark's x or y, given as a fraction of the map's width or height, in map pixels.
     */
    public static int parseCoordinate(String value, int size) {
        // Example: value "0.25" with size 800 gives 200. A value that is not numeric throws
        // NumberFormatException.
        return (int) Math.round(Double.parseDouble(value) * size);
    }

    /**
     * Keeps the map as the user's last map.
     */
    public static void saveLastMapId(String user, String mapId) {
        // Each user gets their own key ("last_map_" plus the user), and apply() writes in the
        // background.
        MyApplication.getInstance().getSharedPreferences("map", Context.MODE_PRIVATE).edit()
                .putString("last_map_" + user, mapId).apply();
    }

    /**
     * Web Mercator x, y in metres to {longitude, latitude} in degrees.
     */
    public static double[] convertCoordinate(double x, double y) {
        double longitude = Math.toDegrees(x / EARTH_RADIUS);
        // Inverse of the Mercator y formula: y = 0 gives latitude 0, and x = EARTH_RADIUS·π gives
        // longitude 180.
        double latitude = Math.toDegrees(2 * Math.atan(Math.exp(y / EARTH_RADIUS)) - Math.PI / 2);
        return new double[]{longitude, latitude};
    }
}
