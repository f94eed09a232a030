package de.dfki.inquisitor.images.surf;

import de.dfki.inquisitor.images.surf.descriptor.AbstractDescriptor;
import de.dfki.inquisitor.images.surf.point.InterestPoint;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Pipeline: integral image, interest point detection, then one descriptor per point. The settings
 * below apply to each computeFeatures call.
 */
public class SURF {
	/** default intervals, Default: 4 */
	public static int DEFAULT_INTERVALS = 4;
	/** Default number of octaves, Default: 4 */
	public static int DEFAULT_OCTAVES = 4;
	/** Determines if we use the point search in all scales (higher value) or not. Default: step = 1 */
	public static int DEFAULT_SLIDING_WINDOW_STEP = 1;
	/** Default interest point threshold. Default: 0.0034 */
	public static double DEFAULT_THRESHOLD = 0.0034;
	/** Default feature description vector type. Default: 64 */
	public static Feature.Type DEFAULT_TYPE = Feature.Type.SURF64;
	

	/** Number of intervals. To detect partially overlapping scale of blobs, black round spot on a white background */
	private int intervals;
	/** First step for image size analysis, i.e. how many octaves of interval space are analyzed. */
	private int octaves;
	/** Determines if we use the point search in all scales (higher value). Default: step = 1 */
	private int slidingWindowStep;
	/** Hessian determinant threshold for interest points (step 2). */
	private double threshold;
	/** Descriptor type */
	private Feature.Type type;
	
	/**
	 * Standard feature computation (using default values)
	 */
	public SURF() {
		this(DEFAULT_TYPE, DEFAULT_OCTAVES, DEFAULT_INTERVALS, DEFAULT_THRESHOLD, DEFAULT_SLIDING_WINDOW_STEP);
	}
	
	/**
	 * Feature computation with custom feature vector size and rest set to defaults
	 */
	public SURF(Feature.Type type) {
		this(type, DEFAULT_OCTAVES, DEFAULT_INTERVALS, DEFAULT_THRESHOLD, DEFAULT_SLIDING_WINDOW_STEP);
	}
	
	/**
	 * Feature computation with custom parameters
	 * @param type
	 * @param octaves
	 * @param intervals
	 * @param threshold
	 */
	public SURF(Feature.Type type, int octaves, int intervals, double threshold) {
		this(type, octaves, intervals, threshold, DEFAULT_SLIDING_WINDOW_STEP);
	}
	
	/**
	 * Constructor to perform feature computation with custom parameters and custom sliding-window step
	 * @param type (Default: 64)
	 * @param octaves (Default: 4) 
	 * @param intervals (Default: 4)
	 * @param threshold (Default: 0.0034)
	 * @param slidingWindowStep (Default: 1)
	 */
	public SURF(Feature.Type type, int octaves, int intervals, double threshold, int slidingWindowStep) {
		// Setters change these fields and take effect on the next computeFeatures call only.
		this.type = type;
		this.octaves = octaves;
		this.intervals = intervals;
		this.threshold = threshold;
		this.slidingWindowStep = slidingWindowStep;
	}

	/**
	 * Create SURF features given the image data as an float array and its width and height.
	 * Returns the resulting image descriptors in a new collection.
	 * @param imageData 	Single dimension image array.
	 * @param width 		Image width.
	 * @param height 		Image height. 
	 * @return Collection containing the features extracted from the image.
	 */
	public Collection<Feature> computeFeatures(float[] imageData, int width, int height)
	{
		// Stays empty when no interest points are found, e.g. with fewer than 3 intervals.
		Collection<Feature> result = new ArrayList<Feature>();
	
		// Create integral image
		IntegralImage ii = new IntegralImage(imageData, width, height);

		// create interest point detector + extractor:
		InterestPointDetector ipd = new InterestPointDetector(ii, octaves, intervals, threshold);
		// The detector builds the whole scale space in its constructor; this call only searches
		// it.
		ArrayList<InterestPoint> ips = ipd.getInterestPoints();

		// create descriptor:
		AbstractDescriptor sd = type.descriptor();
		// Same integral image as for interest point detection:
		sd.setIntegralImage(ii);
		// sliding window step (how many scales are analyzed):
		sd.setSlidingWindowStep(slidingWindowStep);

		// Features come in detection order: octave, then interval, then y, then x.
		for (InterestPoint ip : ips) {
			// Describe the interest point
			sd.describe(ip);
			result.add(ip.getFeature());
		}

		return result;
	}

	public int getIntervals() {
		return intervals;
	}

	public int getOctaves() {
		return octaves;
	}

	public int getSlidingWindowStep() {
		return slidingWindowStep;
	}

	public double getThreshold() {
		return threshold;
	}

	public Feature.Type getType() {
		return type;
	}

	public void setIntervals(int intervals) {
		this.intervals = intervals;
	}

	public void setOctaves(int octaves) {
		this.octaves = octaves;
	}

	public void setSlidingWindowStep(int slidingWindowStep) {
		this.slidingWindowStep = slidingWindowStep;
	}

	public void setThreshold(double threshold) {
		this.threshold = threshold;
	}

	public void setType(Feature.Type type) {
		this.type = type;
	}

	@Override
	public String toString() {
		// slidingWindowStep is not printed, so instances that differ only in that setting print
		// the same text.
		return "(SURF (TYPE " + type.toString() + ") (OCTAVES " + octaves
				+ ") (INTERVALS " + intervals + ") (THRESHOLD " + threshold
				+ "))";
	}

}
