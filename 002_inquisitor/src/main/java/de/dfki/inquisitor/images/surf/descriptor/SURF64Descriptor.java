package de.dfki.inquisitor.images.surf.descriptor;

/**
 * SURF descriptor with 64 values: for each of the 16 sub-regions the sums of dx, dy, |dx| and |dy|.
 */
public class SURF64Descriptor extends AbstractDescriptor
{
    @Override
    protected void accumulate(double[] vector, int offset, double dx, double dy)
    {
        // Four values per sub-region, in the order dx, dy, |dx|, |dy|.
        vector[offset] += dx;
        vector[offset + 1] += dy;
        vector[offset + 2] += Math.abs(dx);
        vector[offset + 3] += Math.abs(dy);
    }
}
