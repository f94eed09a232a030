package de.dfki.inquisitor.images.surf.point;

import de.dfki.inquisitor.images.surf.Feature;

/**
 * A point found by the interest point detector: its position, scale, sign of the Laplacian and
 * detector response. A descriptor attaches the feature it computes for the point.
 */
public class InterestPoint
{
    private Feature feature;
    private int signOfLaplacian;
    private double scale;
    private double value;
    private double x;
    private double y;

    /**
     * The feature stays null and the value 0 until setFeature and setValue are called; describe
     * copies the scale and the sign of the Laplacian into the feature.
     */
    public InterestPoint(double x, double y, double scale, int signOfLaplacian)
    {
        this.x = x;
        this.y = y;
        this.scale = scale;
        this.signOfLaplacian = signOfLaplacian;
    }

    /**
     * Null until a descriptor has described this point.
     */
    public Feature getFeature()
    {
        return feature;
    }

    public double getScale()
    {
        return scale;
    }

    public int getSignOfLaplacian()
    {
        return signOfLaplacian;
    }

    public double getX()
    {
        return x;
    }

    public double getY()
    {
        return y;
    }

    public void setFeature(Feature feature)
    {
        this.feature = feature;
    }

    /**
     * The detector's (absolute) response at this point.
     */
    public void setValue(double value)
    {
        this.value = value;
    }
}
