/*
 * Checks GeoUtils.distance with longitude before latitude: Paris to London should come out as
 * 343,500, give or take 1,000.
 */
package com.welrotec.bms.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GeoUtilsTest {

    @Test
    public void parisToLondonIsAbout343KmLongitudeFirst() {
        assertEquals(343_500, GeoUtils.distance(2.3522, 48.8566, -0.1278, 51.5074), 1_000);
    }
}
