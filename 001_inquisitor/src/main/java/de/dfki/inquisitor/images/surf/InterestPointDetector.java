package de.dfki.inquisitor.images.surf;

import Jama.Matrix;

import de.dfki.inquisitor.images.surf.point.InterestPoint;

import java.util.ArrayList;

/**
 * Fast-Hessian detector. Box-filter responses are stored per octave and interval on a grid sampled
 * every samplingRate(o) pixels, and their local maxima are refined by interpolation.
 */
public class InterestPointDetector {
    
	/**
	 * Weights Dxy in the determinant. It is static and mutable, so a change affects every detector
	 * built later.
	 */
	public static double WEIGHT = 0.9;
	
	/** IntegralImage on which this Interest Point Detector works */
    private IntegralImage ii;
    /** Number of octaves */
    private int octaves;
    /** Number of intervals (per octave) */
    private int intervals;
    /** Box filter size threshold */
    private double threshold;
    /** scale space */
    private double[][][][] scaleSpace;

    
    /**
     * Initialize fast hessian with given parameters.<br>
     * 
     * @param ii		integral image
     * @param octaves	number of octaves in scale space analysis
     * @param intervals	number of intervals in each octave
     * @param threshold	blob response threshold
     */
    public InterestPointDetector(IntegralImage ii, int octaves, int intervals, double threshold) {
        this.octaves = octaves;
        this.intervals = intervals;
        this.threshold = threshold;
        this.setIntegralImage(ii);
    }
    
    /**
     * Calculate the border size needed to prevent OutOfBounds errors
     * when analyzing this octaves maximum filter size.
     * @param octave
     * @return border size
     */
    public int border(int octave) {
        // Half of the largest filter in the octave, rounded up. Octave 0 with 4 intervals: 9 + 3*6
        // = 27, so the border is 14.
        int maxFilterSize = filterSize(octave, 0);
        for (int i = 0; i < intervals - 1; i++)
            maxFilterSize += filterSizeDelta(octave);
        
        return (maxFilterSize + 1)/2;
    }

    /**
     * Calculate the filter size given the octave and the interval.
     * @param octave
     * @param interval
     * @return filter size
     */
    public int filterSize(int octave, int interval) {
        // Octave 0 gives 9, 15, 21, 27; octave 1 starts at 15 and gives 15, 27, 39, 51; octave 2
        // gives 27, 51, 75, 99.
        int result = 9 + interval * filterSizeDelta(octave);
        for (int i = 0; i < octave; i++)
        	result += filterSizeDelta(i);

        return result;
    }
    
    /**
     * Calculate the filter size increase depending on the current octave
     * using the formula: [3(2^(octave+1)) = 6(2^octave)]
     * @param octave
     * @return filter size increase
     */
    public int filterSizeDelta(int octave) {
        // 6, 12, 24, 48 for octaves 0 to 3.
        return 6*(int)Math.pow(2, octave);
    }

    /**
     * Find interest points in the descriptorSpace
     * @return points of interest
     */
    public ArrayList<InterestPoint> getInterestPoints()
    {
    	ArrayList<InterestPoint> result = new ArrayList<InterestPoint>();
    	
		for (int o = 0; o < octaves; o++) {
			int sr = samplingRate(o); // important: position values in descriptor space are sampled based on the octave (2^(o+1) => sr)
			int b = border(o);
			// Each window covers intervals i and i+1. Fewer than 3 intervals run no iteration and
			// yield no points; with 4, only i = 1 runs.
			for (int i = 1; i < intervals - 1; i += 2) {
				// Steps of 2*sr with a 2x2 window of sampled positions visit every sampled cell
				// once.
				for (int y = b; y < ii.getHeight() - b; y += 2*sr) {
					for (int x = b; x < ii.getWidth() - b; x += 2*sr) {
						// find candidate (maximum of the absolute hessian response):
						// look in a 2x2x2 descriptorSpace neighborhood (step size = sr)
						double candValue = 0;
						// If no response in the window exceeds 0, the candidate stays at interval
						// 0. isFullNeighborhoodExtremum rejects that, so all-zero windows are
						// skipped.
						int candI = 0; int candX = 0; int candY = 0;
						
						for (int i2 = i; i2 < i + 2; i2++) {
							for (int y2 = y; y2 < y + 2*sr; y2 += sr) {
								for (int x2 = x; x2 < x + 2*sr; x2 += sr) {
									if (getValue(o, i2, x2, y2) > candValue) {
										candValue = getValue(o, i2, x2, y2);
										candI = i2; candX = x2; candY = y2;
									}
								}
							}
						}
						
						// isFullNeighborhoodExtremum => uses getValue() => absolute value!  							
						if (isFullNeighborhoodExtremum(o, candI, candX, candY)) {							
							// check if it's over threshold:
							if (getValue(o, candI, candX, candY) > threshold) {
								// Returns null when the interpolated offset reaches half a step in
								// any dimension.
								InterestPoint ip = interpolateExtremum(o, candI, candX, candY);
								if (ip != null) {
									// The stored value is the absolute response at the sampled
									// position, not at the interpolated one.
									ip.setValue(getValue(o, candI, candX, candY));
									result.add(ip);
								}
							}
						}
					}
				}
			}
		}
		return result;
    }

    /**
     * Calculate the sampling rate from the current octave using the formula
     * [2^(octave+1)]
     * @param octave
     * @return sampling rate
     */
    public int samplingRate(int octave) {
        // 2, 4, 8, 16 for octaves 0 to 3; even octave 0 keeps only every second pixel.
        return (int)Math.pow(2, octave+1);
    }
    
    /**
     * returns the sampled scale (sigma)
     * @param filterSize
     * @return scale
     */
    public double scale(int filterSize) {
        // Filter size 9 maps to scale 1.2, and 27 maps to 3.6.
        return 0.13333333333333333 * filterSize;
    }

    /**
     * Sets the integral image on which to find interest points
     * Re-initialises
     * @param ii
     */
    public void setIntegralImage(IntegralImage ii) {
        this.ii = ii;
        // With null the old scale space is kept, and getInterestPoints would then fail on ii.
        if (ii != null) {
	        // Reset scale space:
	        emptyScaleSpace();
	        // Calculate hessian descriptorSpace:
	        calculateScaleSpace();
        }
    }
    
    /**
     * Calculate the actual determinant of hessian
     */
    private void calculateScaleSpace() {
        int filterSize, sample, border;
        double Dxx, Dyy, Dxy, DT;
        
        // Calculate response for each pixel and scale
        for (int o = 0; o < octaves; o++) {
        	sample = samplingRate(o);
        	border = border(o);
        	for (int i = 0; i < intervals; i++) {
                filterSize = filterSize(o, i); // calculate the filter size
                double fa = Math.pow(filterSize, 2); // filter area
                // Calculate the hessian response for every 'sample'th pixel
                // boxLength to each side of x, y:
                int boxLength = filterSize / 3;
                // longBoxLength to each side of x, y:
                int longBoxLength = 2 * filterSize / 3 - 1;
                for (int y = border; y < ii.getHeight() - border; y += sample) {
                    for (int x = border; x < ii.getWidth() - border; x += sample) {
                        // Four boxLength-square lobes on the diagonals around (x, y), weighted
                        // +1, -1, -1, +1. Row y and column x lie between the lobes and are left out.
                        Dxy = (ii.sum(x - boxLength, y - boxLength, boxLength, boxLength)   		// A
                        		           - ii.sum(x + 1, y - boxLength, boxLength, boxLength)    			// B
                        		           - ii.sum(x - boxLength, y + 1, boxLength, boxLength)    			// C
                        		           + ii.sum(x + 1, y + 1, boxLength, boxLength)) / fa;    			// D
                        
                        // The full-width box minus 3 times the middle lobe weights the three lobes
                        // 1, -2, 1.
                        Dxx = (ii.sum(x - (filterSize - 1) / 2, y - (boxLength - 1), filterSize, longBoxLength)
                        			- 3 * ii.sum(x - (filterSize - 1) / 2 + boxLength, y - (boxLength - 1), boxLength, longBoxLength)) / fa;
                        
                        Dyy = (ii.sum(x - (boxLength - 1), y - (filterSize - 1) / 2, longBoxLength, filterSize)
                        			- 3 * ii.sum(x - (boxLength - 1), y - (filterSize - 1) / 2 + boxLength, longBoxLength, boxLength)) / fa;

                        // The sign of the trace is kept in the stored value. getValue strips it
                        // and signOfLaplacian reads it back.
                        int laplacianSign = (Dxx + Dyy) < 0 ? -1 : 1;
                        // Calculate the determinant of hessian response & store it in the descriptorSpace
                        DT = Dxx * Dyy - Math.pow(WEIGHT * Dxy, 2);
                        // Non-positive determinants leave the cell at 0 from emptyScaleSpace.
                        if (DT > 0)
                        	setValue(o, i, x, y, laplacianSign * DT);
                    }
                }
            }
        }
    }  
    
    /**
     * 3x3 Hessian over x, y and interval by finite differences, with neighbours one sampling step
     * apart. It is symmetric, so index order does not matter.
     */
    private Matrix derivedH(int octave, int interval, int x, int y) {
    	int sr = samplingRate(octave);
    	double dxx = getValue(octave, interval, x + sr, y) - 2.0d * getValue(octave, interval, x, y) + getValue(octave, interval, x - sr, y);
    	double dyy = getValue(octave, interval, x, y + sr) - 2.0d * getValue(octave, interval, x, y) + getValue(octave, interval, x, y - sr);
    	double dii = getValue(octave, interval + 1, x, y) - 2.0d * getValue(octave, interval, x, y) + getValue(octave, interval - 1, x, y);
    	double dxy = (
    		getValue(octave, interval, x + sr, y + sr) - getValue(octave, interval, x + sr, y - sr)
    		- getValue(octave, interval, x - sr, y + sr) + getValue(octave, interval, x - sr, y - sr)
    	) / 4.0d;
    	double dxi = (
    		getValue(octave, interval + 1, x + sr, y) - getValue(octave, interval - 1, x + sr, y)
    		- getValue(octave, interval + 1, x - sr, y) + getValue(octave, interval - 1, x - sr, y)
        ) / 4.0d;
    	double dyi = (
    		getValue(octave, interval + 1, x, y + sr) - getValue(octave, interval - 1, x, y + sr)
    		- getValue(octave, interval + 1, x, y - sr) + getValue(octave, interval - 1, x, y - sr)
    	) / 4.0d;
    	
    	double[][] data = new double[3][3];
    	data[0][0] = dxx; data[1][0] = dxy; data[2][0] = dxi;
    	data[0][1] = dxy; data[1][1] = dyy; data[2][1] = dyi;
    	data[0][2] = dxi; data[1][2] = dyi; data[2][2] = dii;
    	return new Matrix(data);
    }
    
    /**
     * Gradient over x, y and interval by central differences.
     */
    private Matrix derivedX(int octave, int interval, int x, int y) {    	
    	double[] data = new double[3];
    	int sr = samplingRate(octave);
    	data[0] = (getValue(octave, interval, x + sr, y) - getValue(octave, interval, x - sr, y)) / 2.0d;
    	data[1] = (getValue(octave, interval, x, y + sr) - getValue(octave, interval, x, y - sr)) / 2.0d;
    	data[2] = (getValue(octave, interval + 1, x, y) - getValue(octave, interval - 1, x, y)) / 2.0d;
    	
    	return new Matrix(data, 3); // 3 rows, 1 column
    }
    
    /**
     * Initializes the Hessian Space
     */
    private void emptyScaleSpace() {
        int w, h; 
        scaleSpace = new double[octaves][intervals][][];
        for (int o = 0; o < octaves; o++) {
            for (int i = 0; i < intervals; i++) {
                // +1 leaves room for index width / sr. Width 100 with sr 2 gives 51 cells, indices
                // 0 to 50.
                w = ii.getWidth() / samplingRate(o) + 1;
                h = ii.getHeight() / samplingRate(o) + 1;
                scaleSpace[o][i] = new double[w][h];
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++)
                        scaleSpace[o][i][x][y] = 0.0;
            }
        }
    }
    
    private double getValue(int o, int i, int x, int y) {
    	// Pixel coordinates are divided by the sampling rate, so every pixel of a cell reads the
    	// same stored value, as an absolute value.
    	return Math.abs(scaleSpace[o][i][x / samplingRate(o)][y / samplingRate(o)]);
    }
    
    private InterestPoint interpolateExtremum(int octave, int interval, int x, int y) {
    	// Offset = -H^-1 * gradient, measured in sampling steps for x and y and in intervals for
    	// scale. One interval is one filterSizeDelta of filter size.
    	Matrix result = derivedH(octave, interval, x, y).inverse().times(derivedX(octave, interval, x, y)).times(-1.0d);
    	if (Math.abs(result.get(0, 0)) < 0.5d && Math.abs(result.get(1, 0)) < 0.5d && Math.abs(result.get(2, 0)) < 0.5d) {
    		// x and y offsets are scaled back to pixels by the sampling rate, the scale offset to
    		// sigma by the sigma step of one interval.
    		InterestPoint ip = new InterestPoint(
    			((double)x + result.get(0, 0) * (double)samplingRate(octave)), 
    			((double)y + result.get(1, 0) * (double)samplingRate(octave)), 
    			scale(filterSize(octave, interval)) + result.get(2, 0) * scale(filterSizeDelta(octave)),
    			signOfLaplacian(octave, interval, x, y)
    		);
    		return ip;
    	}
    	return null;
    }
    
    private boolean isFullNeighborhoodExtremum(int octave, int interval, int x, int y) {   
    	// Check whether we can possibly perform a correct interpolation:
    	if (!(interval - 1 >= 0) || !(x - 1 >= 0) || !(y - 1 >= 0) || !(interval + 1 < intervals) ||
    			!(x + 1 < ii.getWidth()) || !(y + 1 < ii.getHeight()))
    		return false;
    	
    	double elem = getValue(octave, interval, x, y);
    	int sr = samplingRate(octave);
    	for (int i2 = interval - 1; i2 <= interval + 1; i2++) {
			for (int y2 = y - sr; y2 <= y + sr; y2 += sr) { // intervalStep == 1
				for (int x2 = x - sr; x2 <= x + sr; x2 += sr) {
					// Equal neighbours do not reject the point; only strictly larger ones do.
					if (getValue(octave, i2, x2, y2) > elem)
						return false;
				}
			}
		}
    	return true;
    }
    
    private void setValue(int o, int i, int x, int y, double val) {
    	scaleSpace[o][i][x / samplingRate(o)][y / samplingRate(o)] = val;
    }
    
    private int signOfLaplacian(int o, int i, int x, int y) {
    	// Reads the raw signed value, which getValue would strip.
    	return (scaleSpace[o][i][x / samplingRate(o)][y / samplingRate(o)] < 0) ? -1 : 1;
    }
}
