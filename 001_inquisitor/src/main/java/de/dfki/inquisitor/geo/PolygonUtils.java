package de.dfki.inquisitor.geo;

import java.awt.geom.Point2D;
import java.util.List;

public class PolygonUtils {
	/**
	 * Compute the area defined by the list of points
	 * 
	 * @param polyPoints
	 * @return signed area of the polygon
	 */
	public static double area(List<Point2D> polyPoints) {
		// Shoelace formula; the sign follows vertex order. Example: (0,0),(1,0),(1,1),(0,1) gives
		// +1, and the reverse order gives -1.
		int i, j, n = polyPoints.size();
		double area = 0;

		for (i = 0; i < n; i++) {
			// Wraps to 0 so the last edge closes the polygon; the first point need not be
			// repeated.
			j = (i + 1) % n;
			area += polyPoints.get(i).getX() * polyPoints.get(j).getY();
			area -= polyPoints.get(j).getX() * polyPoints.get(i).getY();
		}
		area /= 2.0;
		return (area);
	}

	/**
	 * Compute the center of mass of the polygon defined by the list of points
	 * 
	 * @param polyPoints
	 * @return {@link Point2D} representing the center of mass (or null)
	 */
	public static Point2D centroid(List<Point2D> polyPoints) {	
		if (polyPoints.size() == 0) return null;
		// A single point is returned as the caller's own instance, not a new one.
		if (polyPoints.size() == 1) return polyPoints.get(0);
		if (polyPoints.size() == 2) {
			double middleX = (polyPoints.get(0).getX() + polyPoints.get(1).getX()) / 2.0;
			double middleY = (polyPoints.get(0).getY() + polyPoints.get(1).getY()) / 2.0;
			return new Point2D.Double(middleX, middleY);
		}
		
		double cx = 0, cy = 0;
		double area = area(polyPoints);
		int i, j, n = polyPoints.size();
		double res = 0; 
		Point2D point = new Point2D.Double();
		for (i = 0; i < n; i++) {
			j = (i + 1) % n;
			res = polyPoints.get(i).getX() * polyPoints.get(j).getY() - polyPoints.get(j).getX() * polyPoints.get(i).getY();
			cx += (polyPoints.get(i).getX() + polyPoints.get(j).getX()) * res;
			cy += (polyPoints.get(i).getY() + polyPoints.get(j).getY()) * res;
		}
		// Divides by 6 times the signed area, so collinear points (area 0) give infinite or NaN
		// coordinates.
		area *= 6.0f;
		res = 1 / area;
		cx *= res;
		cy *= res;
		point.setLocation(cx, cy);
		return (point);
	}
}
