package de.dfki.inquisitor.images.surf;

/**
 * Image structure that contains the image data as well as a matrix
 * containing the sum of intensities in the rectangular area between
 * the origin and a point. The latter can be used to calculate a sum of
 * values in a rectangular area efficiently.
 */
public class IntegralImage {
    
	/** Image height */
	private int height;
    /** Integral image representation */
    private double[][] ii;
    /** Image width */
    private int width;  
    
    /**
     * Calculate the integral image given its image data, width and height.
     * @param img		float array of image data
     * @param width		image width
     * @param height	image height
     */
    public IntegralImage(float[] img, int width, int height) {
        this.width = width;
        this.height = height;
        
        calculateIntegralImage(img);
    }
    
    public int getHeight() {
		return height;
	}
    
    /**
     * Get the summed values of all rectangle areas between the origin (0, 0) and
     * the corresponding x, y.
     * @param x
     * @param y
     * @return summed value, or 0 if x, y lie outside the image
     */
    public double getValue(int x, int y) {
    	if (x >= 0 && x < width && y >= 0 && y < height) {
    		// Indexed as [x][y]; coordinates outside the image count as 0.
    		return ii[x][y];
    	}
    	return 0.0;
    }
    
	public int getWidth() {
		return width;
	}
    
    /**
     * Calculate sum of the rectangular (=box) area given the top left point,
     * width and height.
     * @param x
     * @param y
     * @param w
     * @param h
     * @return sum of the box area (never negative)
     */
    public double sum(int x, int y, int w, int h) {
    	if (w <= 0 || h <= 0) return 0.0; // memo: check w, h <= 0 so we don't have to check them again later
    	// The far corner is clamped to the last column and row, before x and y are clamped, so a
    	// box that reaches past an edge gives the sum of its part inside the image.
    	int x2 = Math.min(x + w - 1, width - 1);
    	int y2 = Math.min(y + h - 1, height - 1);
    	// border check for x, y:
    	if (x < 0) x = 0;
    	// x and y are clamped to [0, width] and [0, height].
    	if (x > width) x = width;
    	if (y < 0) y = 0;
    	if (y > height) y = height;
    	
    	// box corners:
    	double a = (x > 0 && y > 0) ? ii[x - 1][y - 1] : 0.0;					// no border check needed, x > 0 => x - 1 >= 0
    	double b = (y > 0 && x2 >= 0) ? ii[x2][y - 1] : 0.0;
    	double c = (x > 0 && y2 >= 0) ? ii[x - 1][y2] : 0.0; // no border check needed, x > 0 => x - 1 >= 0
    	double d = (x2 >= 0 && y2 >= 0) ? ii[x2][y2] : 0.0;
    	
    	// Negative results are returned as 0.
    	return Math.max(0.0, a - b - c + d);
    }
    
    /**
     * Calculate the integral image based on the image data
     * @param data float array of image data
     */
    private void calculateIntegralImage(float[] data) {        
        // Stored column-major as [x][y], while data is row-major with index y*width + x.
        ii = new double[width][height];
        double tmp = 0.0;

        // Compute first row
        for (int x = 0; x < width; x++) {
            // The first row is only a running sum along x.
            tmp += (double) data[x];
            ii[x][0] = tmp;
        }

        // Compute remaining rows
        for (int y = 1; y < height; y++) {
            tmp = 0.0;
            
            for (int x = 0; x < width; x++) {
            	tmp += (double) data[y * width + x];
            	// Running sum of this row plus the cell above, so ii[x][y] sums data over [0..x] x
            	// [0..y]. The image 1,2,3,4 gives 1,3 / 4,10.
            	ii[x][y] = tmp + ii[x][y - 1];
            }
        }
    }

}
