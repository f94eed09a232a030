package de.dfki.inquisitor.images.surf.descriptor;

/**
 * SURF descriptor with 128 values: for each of the 16 sub-regions the sums of dx and |dx|, split by
 * the sign of dy, and the sums of dy and |dy|, split by the sign of dx.
 */
public class SURF128Descriptor extends AbstractDescriptor
{
    @Override
    protected void accumulate(double[] vector, int offset, double dx, double dy)
    {
        // dy == 0 counts with the non-negative half. Per sub-region: dx and |dx| for dy < 0 at 0-1
        // and for dy >= 0 at 2-3, then dy and |dy| for dx < 0 at 4-5 and for dx >= 0 at 6-7.
        final int dxOffset = offset + (dy < 0 ? 0 : 2);
        vector[dxOffset] += dx;
        vector[dxOffset + 1] += Math.abs(dx);
        final int dyOffset = offset + (dx < 0 ? 4 : 6);
        vector[dyOffset] += dy;
        vector[dyOffset + 1] += Math.abs(dy);
    }
}
