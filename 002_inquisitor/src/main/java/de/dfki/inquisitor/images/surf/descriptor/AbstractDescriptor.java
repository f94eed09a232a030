package de.dfki.inquisitor.images.surf.descriptor;

import de.dfki.inquisitor.images.surf.Feature;
import de.dfki.inquisitor.images.surf.IntegralImage;
import de.dfki.inquisitor.images.surf.point.InterestPoint;

/**
 * Computes the SURF feature of an interest point: the dominant orientation of the Haar wavelet
 * responses around the point (not for upright types), then the responses over a window of 20 x 20
 * scale units, oriented that way, summed in 4 x 4 sub-regions. Subclasses decide which sums a
 * sub-region contributes.
 */
public abstract class AbstractDescriptor
{
    /** Half the side of the descriptor window, in scale units. */
    protected static final int WINDOW_HALF = 10;
    /** Side of a sub-region, in scale units. */
    protected static final int SUBREGION = 5;

    protected IntegralImage integralImage;
    protected int slidingWindowStep = 1;
    protected Feature.Type type;

    /**
     * Adds the contribution of one rotated wavelet response pair to the vector of the sub-region
     * that starts at index offset.
     */
    protected abstract void accumulate(double[] vector, int offset, double dx, double dy);

    /**
     * Computes the point's feature and attaches it to the point.
     */
    public void describe(InterestPoint ip)
    {
        final double scale = ip.getScale();
        // type and integralImage must be set before describe; an upright type keeps the window
        // axis-aligned.
        final double angle = type.upright() ? 0 : orientation(ip.getX(), ip.getY(), scale);
        final double cos = Math.cos(angle), sin = Math.sin(angle);
        // Wavelets of 2 scale units, rounded to an even pixel size: scale 2.5 gives 6 pixels.
        final int waveletSize = haarSize(2 * scale);
        final double[] vector = new double[type.size()];
        // 64 values give 4 per sub-region, 128 give 8.
        final int valuesPerRegion = type.size() / 16;

        // u and v run from -10 to 9, so 20 x 20 samples at step 1; the step must be positive or
        // the loop never ends.
        for (int u = -WINDOW_HALF; u < WINDOW_HALF; u += slidingWindowStep) {
            for (int v = -WINDOW_HALF; v < WINDOW_HALF; v += slidingWindowStep) {
                // sample centre in the rotated window, then in the image
                final double su = (u + 0.5) * scale, sv = (v + 0.5) * scale;
                // Sample centres lie at -9.5 to 9.5 scale units, symmetric about the point, and
                // are turned by the orientation before they are placed in the image.
                final double px = ip.getX() + su * cos - sv * sin;
                final double py = ip.getY() + su * sin + sv * cos;
                // Gaussian weight with sigma 3.3 scale units, centred on the point.
                final double weight = gaussian(u + 0.5, v + 0.5, 3.3);
                final double rx = haarX(px, py, waveletSize), ry = haarY(px, py, waveletSize);
                // responses relative to the orientation
                final double dx = weight * (rx * cos + ry * sin);
                // The response is turned back by the angle into the window's axes, so the sums do
                // not depend on how the image is turned.
                final double dy = weight * (-rx * sin + ry * cos);
                // Sub-regions of 5 x 5 are numbered row by row: u = v = -10 is region 0, u = v = 9
                // is region 3 * 4 + 3 = 15.
                final int region = ((v + WINDOW_HALF) / SUBREGION) * 4 + (u + WINDOW_HALF) / SUBREGION;
                accumulate(vector, region * valuesPerRegion, dx, dy);
            }
        }

        double norm = 0;
        for (double value : vector)
            norm += value * value;
        norm = Math.sqrt(norm);
        // An all-zero vector stays as it is instead of being divided by zero.
        if (norm > 0) {
            for (int i = 0; i < vector.length; i++)
                vector[i] /= norm;
        }

        final Feature feature = new Feature(type, ip.getX(), ip.getY());
        feature.setScale(scale);
        feature.setSignOfLaplacian(ip.getSignOfLaplacian());
        feature.setData(vector);
        ip.setFeature(feature);
    }

    public void setIntegralImage(IntegralImage integralImage)
    {
        this.integralImage = integralImage;
    }

    /**
     * Step between the sample positions of the descriptor window, in scale units; 1 takes every
     * position.
     */
    public void setSlidingWindowStep(int slidingWindowStep)
    {
        this.slidingWindowStep = slidingWindowStep;
    }

    public void setType(Feature.Type type)
    {
        this.type = type;
    }

    private static double gaussian(double x, double y, double sigma)
    {
        return Math.exp(-(x * x + y * y) / (2 * sigma * sigma));
    }

    /** An even wavelet side of at least 2 pixels. */
    private static int haarSize(double size)
    {
        // Size 3 gives 2 * round(1.5) = 4; any size under 3 gives 2.
        return Math.max(2, 2 * (int) Math.round(size / 2));
    }

    /**
     * Right half minus left half of the box of side size + 1 centred at (x, y); the centre column is
     * left out, so the wavelet is symmetric and turns with the image.
     */
    private double haarX(double x, double y, int size)
    {
        // Positions are rounded to the nearest pixel. With size 4, half is 2 and the two halves
        // start at ix - 2 and ix + 1.
        final int ix = (int) Math.round(x), iy = (int) Math.round(y), half = size / 2;
        return integralImage.sum(ix + 1, iy - half, half, size + 1) - integralImage.sum(ix - half, iy - half, half, size + 1);
    }

    /** Lower half minus upper half, the centre row left out, as haarX. */
    private double haarY(double x, double y, int size)
    {
        final int ix = (int) Math.round(x), iy = (int) Math.round(y), half = size / 2;
        return integralImage.sum(ix - half, iy + 1, size + 1, half) - integralImage.sum(ix - half, iy - half, size + 1, half);
    }

    /**
     * Direction of the largest sum of Gaussian-weighted wavelet responses (side 4 scale units) within
     * a sliding sector of 60 degrees, from the samples of a circle of radius 6 scale units.
     */
    private double orientation(double x, double y, double scale)
    {
        final int waveletSize = haarSize(4 * scale);
        // Upper bound of the 13 x 13 grid; only the 109 points with i * i + j * j < 36 are filled,
        // and n counts them.
        final int samples = 13 * 13;
        final double[] responseX = new double[samples], responseY = new double[samples], angles = new double[samples];
        int n = 0;
        for (int i = -6; i <= 6; i++) {
            for (int j = -6; j <= 6; j++) {
                if (i * i + j * j < 36) {
                    final double weight = gaussian(i, j, 2.5);
                    responseX[n] = weight * haarX(x + i * scale, y + j * scale, waveletSize);
                    responseY[n] = weight * haarY(x + i * scale, y + j * scale, waveletSize);
                    angles[n] = Math.atan2(responseY[n], responseX[n]);
                    n++;
                }
            }
        }

        double bestX = 0, bestY = 0, bestLength = -1;
        // 42 sector starts, 0.15 rad apart, from -PI up to below PI; each sector spans PI / 3.
        for (double sector = -Math.PI; sector < Math.PI; sector += 0.15) {
            double sumX = 0, sumY = 0;
            for (int k = 0; k < n; k++) {
                // angle distance to the sector start, in [0, 2 PI)
                double offset = angles[k] - sector;
                // atan2 stays within [-PI, PI], so the raw distance is above -2 PI and one
                // addition of 2 PI makes it non-negative.
                if (offset < 0)
                    offset += 2 * Math.PI;
                if (offset < Math.PI / 3) {
                    sumX += responseX[k];
                    sumY += responseY[k];
                }
            }
            final double length = sumX * sumX + sumY * sumY;
            // bestLength starts at -1, so the first sector wins even when every sum is zero, which
            // gives angle atan2(0, 0) = 0; on ties the earlier sector stays.
            if (length > bestLength) {
                bestLength = length;
                bestX = sumX;
                bestY = sumY;
            }
        }
        return Math.atan2(bestY, bestX);
    }
}
