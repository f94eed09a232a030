/*
 * Checks the great-circle helpers: the point reached from a start, a distance and a bearing, and
 * the distance between two points, in degrees or radians. Also checks the polygon helpers for
 * signed area and centroid, including degenerate point lists.
 */
package de.dfki.inquisitor.geo;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Point2D;
import java.util.List;

import org.junit.jupiter.api.Test;

class GeoTest
{
    @Test
    void reachingPointAndGreatCircleDistance()
    {
        // one degree of latitude northwards is about 111.2 km
        final double[] daNorth = GeoUtilz.getReachingPoint(50, 8, 111195, 0, false);
        assertEquals(51, daNorth[0], 1e-3);
        assertEquals(8, daNorth[1], 1e-9);
        // Heading 90 along the equator keeps latitude 0 and adds one degree of longitude.
        final double[] daEast = GeoUtilz.getReachingPoint(0, 8, 111195, 90, false);
        assertEquals(0, daEast[0], 1e-9);
        assertEquals(9, daEast[1], 1e-3);

        // westwards across the antimeridian
        assertEquals(179.5, GeoUtilz.getReachingPoint(0, -179.5, 111195, 270, false)[1], 1e-3);

        // With the last flag true, the inputs, including the bearing, and the result are all in
        // radians.
        final double[] daRadians = GeoUtilz.getReachingPoint(Math.toRadians(50), Math.toRadians(8), 111195, Math.toRadians(0), true);
        assertEquals(Math.toRadians(51), daRadians[0], 1e-7);

        assertEquals(111195, GeoUtilz.greatCircleDistance(50, 8, 51, 8, false), 10);
        assertEquals(GeoUtilz.greatCircleDistance(50, 8, 51, 9, false), GeoUtilz.greatCircleDistance(Math.toRadians(50), Math.toRadians(8), Math.toRadians(51), Math.toRadians(9), true), 1e-6);
        // Half the equator is pi times the radius.
        assertEquals(Math.PI * GeoUtilz.EARTH_RADIUS, GeoUtilz.greatCircleDistance(0, 0, 0, 180, false), 1e-3);
        assertEquals(0, GeoUtilz.greatCircleDistance(10, 10, 10, 10, false));
    }

    @Test
    void signedAreaAndCentroid()
    {
        final List<Point2D> square = List.of(new Point2D.Double(0, 0), new Point2D.Double(2, 0), new Point2D.Double(2, 2), new Point2D.Double(0, 2));
        assertEquals(4, PolygonUtils.area(square));
        // The same square listed clockwise gives -4, so area keeps the orientation sign.
        assertEquals(-4, PolygonUtils.area(List.of(square.get(3), square.get(2), square.get(1), square.get(0))));
        assertEquals(new Point2D.Double(1, 1), PolygonUtils.centroid(square));
        assertEquals(new Point2D.Double(2, 1), PolygonUtils.centroid(List.of(new Point2D.Double(0, 0), new Point2D.Double(3, 0), new Point2D.Double(3, 3))));
        // Two points give their midpoint, a single point is returned as the same object, and an
        // empty list gives null.
        assertEquals(new Point2D.Double(1, 0), PolygonUtils.centroid(List.of(square.get(0), square.get(1))));
        assertSame(square.get(2), PolygonUtils.centroid(List.of(square.get(2))));
        assertNull(PolygonUtils.centroid(List.of()));
    }
}
