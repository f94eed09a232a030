package de.dfki.inquisitor.images.surf;

/**
 * The integral image of an image. Each data point in the integral image stores the sum of all pixels up and left of the given image
 *
 */
public class IntegralImage {

	private int width, height;

	private double [][] ii;

	/**
	 * data is row-major, so it needs at least width*height values. The table is indexed [x][y].
	 */
	public IntegralImage(float [] data, int width, int height) {

		this.width = width;
		this.height = height;
		calculateIntegralImage(data);

	}

	private void calculateIntegralImage(float [] data) {

		ii = new double [width][height];

		double tmp = 0;
		// The first row has no row above it, so it holds only the running row sum.
		for ( int x=0; x<width; x++) {
			tmp += data[x];
			ii[x][0] = tmp;
		}

		for ( int y=1; y<height; y++ ) {
			tmp = 0;
			for ( int x=0; x<width; x++ ) {
				tmp += data[(y*width)+x];
				// Each cell is the running sum of its row plus the cell above.
				ii[x][y] = tmp + ii[x][y-1];
			}
		}
	}

	/**
	 * Sum of the w-by-h rectangle whose top-left is (x,y). Non-positive w or h gives 0. For
	 * example, on an all-ones image, sum(0,0,2,2) equals ii[1][1], which is 4. A box that
	 * reaches past an edge gives the sum of its part inside the image.
	 */
	public double sum(int x, int y, int w, int h) {

		double result = 0;

		if ( w > 0 && h > 0 ) {
			// The far corner is clamped to the last column and row, before x and y are clamped.
			int x2 = Math.min( x+w-1, width-1 );
			int y2 = Math.min( y+h-1, height-1 );
			if ( x < 0 ) { x = 0; }
			if ( x > width ) { x = width; }
			if ( y < 0 ) { y = 0; }
			if ( y > height ) { y = height; }

			double a = ( x > 0 && y > 0 ? ii[x-1][y-1] : 0 );
			double b = ( y > 0 && x2 >= 0 ? ii[x2][y-1] : 0 );
			double c = ( x > 0 && y2 >= 0 ? ii[x-1][y2] : 0 );
			double d = ( x2 >= 0 && y2 >= 0 ? ii[x2][y2] : 0 );

			// Rounding can make a - b - c + d slightly negative, so the result is clamped at 0.
			result = Math.max( 0, a - b - c + d );
		}
		return result;
	}

	/**
	 * Coordinates outside the image give 0.
	 */
	public double getValue(int x, int y) {

		double result = 0;

		if ( x >= 0 && x < width && y >= 0 && y < height ) {

			result = ii[x][y];
		}
		return result;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
