/*
 * Computes the signed area and the centroid of a polygon given as an ordered list of vertices,
 * with the last vertex joined back to the first. centroid calls area and divides its own weighted
 * sums by six times that area, so both rely on the same vertex order and sign.
 */
package de.dfki.inquisitor.geo;

import java.awt.geom.Point2D;
import java.util.List;

public class PolygonUtils {

    public static double area(List<Point2D> polyPoints) {
        int n = polyPoints.size();
        double area = 0.0;
        for (int p = 0; p < n; p++) {
            // q wraps to 0 on the last vertex, which closes the polygon; the result is positive
            // for counterclockwise order with y pointing up. For the unit square
            // (0,0),(1,0),(1,1),(0,1) the cross terms are 0, 1, 1 and 0, giving 2/2 = 1.
            int q = (p + 1) % n;
            area += polyPoints.get(p).getX() * polyPoints.get(q).getY();
            area -= polyPoints.get(q).getX() * polyPoints.get(p).getY();
        }
        area /= 2.0;
        return area;
    }

    public static Point2D centroid(List<Point2D> polyPoints) {
        if (polyPoints.size() == 0) {
            return null;
        } else if (polyPoints.size() == 1) {
            return polyPoints.get(0);
        } else if (polyPoints.size() == 2) {
            double middleX = (polyPoints.get(0).getX() + polyPoints.get(1)
                            .getX()) / 2;
            double middleY = (polyPoints.get(0).getY() + polyPoints.get(1)
                            .getY()) / 2;
            return new Point2D.Double(middleX, middleY);
        } else {
            double cx = 0, cy = 0;
            double area = area(polyPoints);
            // could change this to Point2D.Float if you want to use less memory
            Point2D res = new Point2D.Double();
            int polyPointSize = polyPoints.size();
            double factor = 0;
            for (int i = 0; i < polyPointSize; i++) {
                int j = (i + 1) % polyPointSize;
                factor = (polyPoints.get(i).getX() * polyPoints.get(j).getY()
                                - polyPoints.get(j).getX() * polyPoints.get(i).getY());
                cx += (polyPoints.get(i).getX() + polyPoints.get(j).getX())
                                * factor;
                cy += (polyPoints.get(i).getY() + polyPoints.get(j).getY())
                                * factor;
            }
            // The signs of area and of the sums cancel, so either vertex order gives the same
            // point; for the unit square cx and cy each sum to 3, and 3/6 = 0.5.
            area *= 6.0f;
            factor = 1 / area;
            cx *= factor;
            cy *= factor;
            res.setLocation(cx, cy);
            return res;
        }
    }
}
