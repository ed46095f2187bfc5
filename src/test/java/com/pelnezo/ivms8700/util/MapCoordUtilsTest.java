/*
 * Checks that parseCoordinate scales a fraction string by the map size and that convertCoordinate
 * turns Web Mercator metres into longitude and latitude, at the origin, the east edge, the north
 * edge and one sample point.
 */
package com.pelnezo.ivms8700.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MapCoordUtilsTest {
    @Test
    public void coordinateIsAFractionOfTheMapSize() {
        assertEquals(400, MapCoordUtils.parseCoordinate("0.5", 800));
        assertEquals(180, MapCoordUtils.parseCoordinate("0.3", 600));
        // A zero map size gives 0 whatever the fraction.
        assertEquals(0, MapCoordUtils.parseCoordinate("0.7", 0));
    }

    @Test
    public void webMercatorMetresBecomeLongitudeAndLatitude() {
        double[] origin = MapCoordUtils.convertCoordinate(0, 0);
        assertEquals(0, origin[0], 1e-9);
        assertEquals(0, origin[1], 1e-9);
        assertEquals(180, MapCoordUtils.convertCoordinate(20037508.34, 0)[0], 1e-6);
        // 20037508.34 m north maps to about 85.0511 degrees, Web Mercator's latitude limit.
        assertEquals(85.0511, MapCoordUtils.convertCoordinate(0, 20037508.34)[1], 1e-4);
        double[] point = MapCoordUtils.convertCoordinate(13375036.82, 3538303.25);
        assertEquals(120.15, point[0], 1e-6);
        assertEquals(30.27, point[1], 1e-6);
    }
}
