package de.dfki.inquisitor.geo;

public class GeoUtilz {
       
    /**Variable to store the earth radius*/
    public static final double EARTH_RADIUS = 6371000.8; //radius in meters

    /**
     * Determines the end point that is reached when going distance along bearing angle from input point.
     * @param latitude latitude in degrees (or radians)
     * @param longitude longitude in degrees (or radians)
     * @param distance distance in meters
     * @param angle bearing in degrees (or radians)
     * @param parametersInRadians input parameters given in radians
     * @return reached latitude, reached longitude in degrees (or radians)
     */
    public static double[] getReachingPoint(double latitude, double longitude, int distance, double angle, boolean parametersInRadians){
        //transform to radians
        if(!parametersInRadians){
            // Inputs are converted in place so the formula works in radians only. For example,
            // 6371 m gives an angular distance of about 0.001 rad.
            latitude = Math.toRadians(latitude);
            longitude = Math.toRadians(longitude);
            angle = Math.toRadians(angle);
        }
        //compute angular distance
        double radiusDivByEarthRadius = (double)distance/ EARTH_RADIUS;
        //compute new position
        double lat2 = Math.asin(Math.sin(latitude)*Math.cos(radiusDivByEarthRadius)+Math.cos(latitude)*Math.sin(radiusDivByEarthRadius)*Math.cos(-angle));
        // At a pole cos(latitude) is 0 and the division below would be undefined, so longitude is
        // kept. Otherwise the sum is shifted by PI, reduced modulo one full turn and shifted back,
        // to wrap the longitude; the remainder keeps the sign of a negative sum, so one more turn
        // is added first.
        double lon2 = (Math.cos(latitude) == 0)//case starting point is north or south pole
                    ?  longitude
                    : ((longitude-Math.asin(Math.sin(-angle)*Math.sin(radiusDivByEarthRadius)/Math.cos(latitude))+Math.PI) % (2*Math.PI)+2*Math.PI) % (2*Math.PI)-Math.PI;

        //transform back to degrees
        if(!parametersInRadians){
            lat2 = Math.toDegrees(lat2);
            lon2 = Math.toDegrees(lon2);
        }

        //create and return final point
        double[] daFinalPoint = {lat2,lon2};
        // The order is latitude, then longitude, in the same unit as the input.
        return daFinalPoint; //lat and long as degrees or radians

    }

    /**
     * Computes the shortest great circle distance on a spherical earth model using the spherical law of cosines.
     * @param lat1 latitude of the first point
     * @param long1 longitude of the first point
     * @param lat2 latitude of the second point
     * @param long2 longitude of the second point
     * @param coordinatesInRadians parameter flag whether given coordinates in units of radian
     * @return the distance in meters
     */
    public static double greatCircleDistance(double lat1, double long1, double lat2, double long2, boolean coordinatesInRadians) {
        // same point --> distance is zero
        if((lat1 == lat2) && (long1 == long2))
        {
            // Only an exact match returns here. Nearly equal points go through the formula, where
            // Math.min keeps the acos argument from exceeding 1.
            return 0;
        }
        
        // Converting after the equality test is fine, because that test compares the raw values in
        // either unit.
        if(!coordinatesInRadians){
            //transform coordinates to radians
            lat1 = Math.toRadians(lat1);
            long1 = Math.toRadians(long1);
            lat2 = Math.toRadians(lat2);
            long2 = Math.toRadians(long2);
        }

        //useful term
        double temp = Math.sin(lat1)*Math.sin(lat2)+
                      Math.cos(lat1)*Math.cos(lat2)*Math.cos(long2-long1); // temp has to be between -1 and 1
        // rounding errors may result in temp > 1 or temp < -1
        return EARTH_RADIUS*Math.acos(Math.max(-1, Math.min(1, temp)));
    }
}
