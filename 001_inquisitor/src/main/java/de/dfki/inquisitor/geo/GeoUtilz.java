package de.dfki.inquisitor.geo;

/**
 * Static helpers on a spherical earth of radius EARTH_RADIUS; each method takes a flag saying
 * whether its angles are in radians or degrees.
 */
public class GeoUtilz {
	
	/**
	 * Calculates the destination point reached from a start point given distance and bearing.
	 * @param latitude
	 * @param longitude
	 * @param distance in meters
	 * @param angle bearing (radians or degrees, see parametersInRadians)
	 * @param parametersInRadians whether latitude, longitude and angle are given in radians
	 * @return Latitude, longitude of the reaching point
	 */
	public static double[] getReachingPoint(double latitude, double longitude, int distance, double angle, boolean parametersInRadians) {
		if (!parametersInRadians) {
			latitude = Math.toRadians(latitude);
			longitude = Math.toRadians(longitude);
			angle = Math.toRadians(angle);
		}
		// Angular distance in radians along the great circle, e.g. 6371001 m is very close to 1
		// rad.
		double radiusDivByEarthRadius = ((double) distance) / EARTH_RADIUS;
		
		double lat2 = Math.asin(
				Math.sin(latitude) * Math.cos(radiusDivByEarthRadius) + 
				Math.cos(latitude) * Math.sin(radiusDivByEarthRadius) * Math.cos(-angle)
				);

		double lon2;
		// When cos(latitude) is exactly zero the longitude term would divide by zero, so the start
		// longitude is kept. Otherwise the sum is shifted by PI and wrapped into one full turn;
		// the remainder keeps the sign of a negative sum, so one more turn is added first.
		if (Math.cos(latitude) == 0.0)
			lon2 = longitude;
		else lon2 = ((longitude - Math.asin( Math.sin(-angle) * Math.sin(radiusDivByEarthRadius) / Math.cos(latitude) ) + Math.PI) % (2*Math.PI) + 2*Math.PI) % (2*Math.PI) - Math.PI;

		if (!parametersInRadians) {
			lat2 = Math.toDegrees(lat2);
			lon2 = Math.toDegrees(lon2);
		}
		
		double[] daFinalPoint = {lat2, lon2};
		
		return daFinalPoint;
	}	
	
	
	/**
	 * Calculate distance in meters using lon/lat coordinates with given radius
	 * @param lat1
	 * @param long1
	 * @param lat2
	 * @param long2
	 * @param coordinatesInRadians
	 * @return distance in meters
	 */
	public static double greatCircleDistance(double lat1, double long1, double lat2, double long2, boolean coordinatesInRadians)
	{
		// are points identical?
		if (lat1 == lat2 && long1 == long2)
			return 0.0;
		if (!coordinatesInRadians) {
			lat1 = Math.toRadians(lat1);
			long1 = Math.toRadians(long1);
			lat2 = Math.toRadians(lat2);
			long2 = Math.toRadians(long2);
		}
		
		// Rounding can push the cosine slightly beyond 1 or -1, where acos returns NaN; the clamp
		// makes those cases 0 m and half the circumference.
		double distance = EARTH_RADIUS * Math.acos(
				Math.max(-1.0d, Math.min(
						1.0d, 
						Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(long2 - long1)
				))
			);
		
		return distance;    	
	}
	
	/**
	 * Mean earth radius in meters (~6371000.8m).
	 */
    public static final double EARTH_RADIUS = 6371000.8;
	
}
