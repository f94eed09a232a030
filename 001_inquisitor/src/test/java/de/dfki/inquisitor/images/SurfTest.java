/*
 * Tests the SURF detector and the visual-word classes on synthetic images: a texture of 60 seeded
 * Gaussian blobs, its quarter turn and shifted copies, and single blobs on a brightness ramp.
 * Features are paired across images by position and compared by Euclidean descriptor distance. The
 * checks cover unit-length descriptors, shift invariance, the oriented types against the upright
 * ones under rotation, and the effect of each detector setting. The lexicon tests use random
 * cluster centres, compare the nearest-centre lookup with a linear search, and round-trip the
 * lexicon through a file.
 */
package de.dfki.inquisitor.images;

import static org.junit.jupiter.api.Assertions.*;

import de.dfki.inquisitor.images.surf.Feature;
import de.dfki.inquisitor.images.surf.IntegralImage;
import de.dfki.inquisitor.images.surf.SURF;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SurfTest
{
    /**
     * Size 165 maps the detector's sampling grid of every octave onto itself under a 90 degree turn.
     */
    static final int SIZE = 165;
    /**
     * Each blob holds x, y, a sigma between 2 and 8, and an amplitude between -1 and 1. They are
     * drawn from a fixed seed, so every test sees the same texture.
     */
    static final double[][] BLOBS = new double[60][];

    static
    {
        final Random random = new Random(7);
        for (int i = 0; i < BLOBS.length; i++)
            BLOBS[i] = new double[] {random.nextDouble() * SIZE, random.nextDouble() * SIZE, 2 + random.nextDouble() * 6, random.nextDouble() * 2 - 1};
    }

    static float[] texture(int shift)
    {
        return texture(SIZE, shift);
    }

    /** A size x size texture of random Gaussian blobs, its origin shifted by (shift, shift). */
    static float[] texture(int size, int shift)
    {
        // The image is stored row-major, with pixel (x, y) at y * size + x. Each pixel is 0.1 plus
        // every blob's Gaussian evaluated at its offset from the blob centre.
        final float[] image = new float[size * size];
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++)
            {
                double value = 0.1;
                for (double[] blob : BLOBS)
                {
                    // Subtracting shift moves the content by +shift, so a structure at (x, y) in
                    // texture(0) appears at (x + 16, y + 16) in texture(16).
                    final double dx = x - shift - blob[0], dy = y - shift - blob[1];
                    value += blob[3] * Math.exp(-(dx * dx + dy * dy) / (2 * blob[2] * blob[2]));
                }
                image[y * size + x] = (float) value;
            }
        return image;
    }

    static float[] rotate90(float[] image)
    {
        final float[] rotated = new float[image.length];
        for (int y = 0; y < SIZE; y++)
            for (int x = 0; x < SIZE; x++)
                rotated[x * SIZE + (SIZE - 1 - y)] = image[y * SIZE + x];
        return rotated;
    }

    static double distance(double[] a, double[] b)
    {
        double dSum = 0;
        for (int i = 0; i < a.length; i++)
            dSum += (a[i] - b[i]) * (a[i] - b[i]);
        return Math.sqrt(dSum);
    }

    static Feature at(List<Feature> features, double x, double y, double maxDistance)
    {
        // Returns the first feature within maxDistance in list order, not necessarily the closest,
        // or null if there is none.
        return features.stream().filter(f -> Math.hypot(f.getX() - x, f.getY() - y) < maxDistance).findFirst().orElse(null);
    }

    /**
     * For the features found at the same place in the turned image: how many have their counterpart
     * as nearest descriptor, the mean distance to the counterpart, and the mean distance to
     * unrelated features.
     */
    static double[] rotationMatching(Feature.Type type)
    {
        final SURF surf = new SURF(type);
        final List<Feature> features = new ArrayList<>(surf.computeFeatures(texture(0), SIZE, SIZE));
        final List<Feature> turned = new ArrayList<>(surf.computeFeatures(rotate90(texture(0)), SIZE, SIZE));
        int iColocated = 0, iNearestIsCounterpart = 0;
        double dMatched = 0, dUnrelated = 0;
        int iUnrelated = 0;
        for (Feature feature : features)
        {
            // The turned position is (SIZE - 1 - y, x), and being within 1 pixel counts as
            // co-located. Features with a scale above 8 are left out.
            final Feature counterpart = at(turned, SIZE - 1 - feature.getY(), feature.getX(), 1);
            if (counterpart == null || feature.getScale() > 8)
                continue;
            iColocated++;
            dMatched += distance(feature.getData(), counterpart.getData());
            // The nearest is searched over all turned features by full descriptor distance. It is
            // counted when that nearest is the co-located counterpart itself.
            final Feature nearest = turned.stream().min((a, b) -> Double.compare(distance(feature.getData(), a.getData()), distance(feature.getData(), b.getData()))).get();
            if (nearest == counterpart)
                iNearestIsCounterpart++;
            for (Feature other : turned)
                if (other != counterpart)
                {
                    dUnrelated += distance(feature.getData(), other.getData());
                    iUnrelated++;
                }
        }
        // With no co-located feature, the two means become NaN, and the caller's count check fails
        // first.
        return new double[] {iColocated, iNearestIsCounterpart, dMatched / iColocated, dUnrelated / iUnrelated};
    }

    @Test
    void computeFeaturesGivesUnitLengthDescriptorsAtTheStructuresForAllTypes()
    {
        for (Feature.Type type : Feature.Type.values())
        {
            final List<Feature> features = new ArrayList<>(new SURF(type).computeFeatures(texture(0), SIZE, SIZE));
            assertTrue(features.size() >= 10, type + ": " + features.size());
            for (Feature feature : features)
            {
                assertEquals(type, feature.getType());
                assertEquals(type.size(), feature.getData().length);
                // The distance to the zero vector is the Euclidean length, so each descriptor must
                // have length 1.
                assertEquals(1.0, distance(feature.getData(), new double[type.size()]), 1e-9);
                assertTrue(feature.getScale() > 1 && Math.abs(feature.getSignOfLaplacian()) == 1);
                // every feature lies on a blob of the texture
                assertTrue(java.util.Arrays.stream(BLOBS).anyMatch(b -> Math.hypot(b[0] - feature.getX(), b[1] - feature.getY()) < 2 * b[2] + 3), feature.toString());
            }
        }
    }

    @Test
    void shiftedImageGivesTheSameDescriptorsShifted()
    {
        for (Feature.Type type : Feature.Type.values())
        {
            final SURF surf = new SURF(type);
            // 2 * 165 - 69 = 261 pixels.
            final int iSize = 2 * SIZE - 69;
            final List<Feature> features = new ArrayList<>(surf.computeFeatures(texture(iSize, 0), iSize, iSize));
            final List<Feature> shifted = new ArrayList<>(surf.computeFeatures(texture(iSize, 16), iSize, iSize));
            int iCompared = 0;
            for (Feature feature : features)
            {
                // a window of 20 scale units that stays inside both images
                final double dReach = 11 * feature.getScale();
                // For example, a feature of scale 2 reaches 22 pixels, so it is skipped when x <
                // 22 or x + 16 + 22 >= 261.
                if (feature.getX() - dReach < 0 || feature.getY() - dReach < 0 || feature.getX() + 16 + dReach >= iSize || feature.getY() + 16 + dReach >= iSize)
                    continue;
                // The tolerance of 1e-6 means a whole 16-pixel shift must move the detected point
                // by exactly 16.
                final Feature counterpart = at(shifted, feature.getX() + 16, feature.getY() + 16, 1e-6);
                assertNotNull(counterpart, type + " " + feature.getX() + "," + feature.getY());
                assertEquals(0, distance(feature.getData(), counterpart.getData()), 0.01);
                iCompared++;
            }
            // At least three features must pass the border filter, so the check is not vacuous.
            assertTrue(iCompared >= 3, type + ": " + iCompared);
        }
    }

    @Test
    void orientedDescriptorsMatchInTheTurnedImageAndUprightOnesDoNot()
    {
        for (Feature.Type type : List.of(Feature.Type.SURF64, Feature.Type.SURF128))
        {
            final double[] daMatching = rotationMatching(type);
            assertTrue(daMatching[0] >= 8, type + " co-located: " + daMatching[0]);
            assertTrue(daMatching[1] >= 0.75 * daMatching[0], type + " nearest is counterpart: " + daMatching[1] + " of " + daMatching[0]);
            assertTrue(daMatching[2] < 0.4 * daMatching[3], type + " matched " + daMatching[2] + " unrelated " + daMatching[3]);

            final Feature.Type upright = type == Feature.Type.SURF64 ? Feature.Type.U_SURF64 : Feature.Type.U_SURF128;
            final double[] daUpright = rotationMatching(upright);
            // Upright types skip orientation, so after the turn their counterparts must differ at
            // least twice as much as the oriented ones do.
            assertTrue(daUpright[2] > 2 * daMatching[2], upright + " matched " + daUpright[2] + ", oriented " + daMatching[2]);
        }
    }

    /** The features of one Gaussian blob on a 200 x 200 image that grows brighter along x by ramp per pixel. */
    static List<Feature> blob(double sigma, double ramp)
    {
        final float[] image = new float[200 * 200];
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++)
                image[y * 200 + x] = (float) (0.1 + ramp * x + Math.exp(-((x - 100.3) * (x - 100.3) + (y - 99.6) * (y - 99.6)) / (2 * sigma * sigma)));
        return new ArrayList<>(new SURF().computeFeatures(image, 200, 200));
    }

    @Test
    void blobPointsIgnoreABrightnessRampAndTheirScaleFollowsTheBlobSize()
    {
        // second derivatives of a ramp are 0, so the ramp moves no point
        for (double dSigma : new double[] {3, 4, 8})
        {
            final List<Feature> plain = blob(dSigma, 0), ramped = blob(dSigma, 0.02);
            assertFalse(plain.isEmpty());
            // Features are paired by list index, so the ramp must also leave the order of the
            // found points unchanged.
            assertEquals(plain.size(), ramped.size(), "sigma " + dSigma);
            for (int i = 0; i < plain.size(); i++)
                assertEquals(0, Math.hypot(plain.get(i).getX() - ramped.get(i).getX(), plain.get(i).getY() - ramped.get(i).getY()), 0.05, "sigma " + dSigma);
        }
        // between the filter sizes of octave 2 (scales 6.8 and 10) the interpolated scale grows with the blob
        final List<Feature> small = blob(9, 0), large = blob(11.5, 0);
        assertEquals(1, small.size());
        assertEquals(1, large.size());
        // Sigma grows by 2.5 from 9 to 11.5, so the scale must grow by more than 0.35 * 2.5 =
        // 0.875.
        assertTrue((large.get(0).getScale() - small.get(0).getScale()) / 2.5 > 0.35, small.get(0).getScale() + " " + large.get(0).getScale());
    }

    @Test
    void integralImageSumsThePartOfABoxInsideTheImage()
    {
        // This is a 4 x 3 image of ones, so a box sum counts its pixels that lie inside the image.
        // The arguments are x, y, width and height: a box from (2, 1) of size 5 x 5 covers 2
        // columns and 2 rows.
        final IntegralImage ii = new IntegralImage(new float[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, 4, 3);
        assertEquals(12, ii.sum(0, 0, 4, 3));
        assertEquals(4, ii.sum(2, 1, 5, 5));
        assertEquals(1, ii.sum(-1, -1, 2, 2));
        assertEquals(0, ii.sum(6, 0, 2, 2));
    }

    @Test
    void parametersAndSettersTakeEffect()
    {
        final float[] image = texture(0);
        final SURF surf = new SURF();
        final int iDefaultCount = surf.computeFeatures(image, SIZE, SIZE).size();

        // A threshold that finds fewer features than the default, and each setter is reset to its
        // default before the next check.
        surf.setThreshold(0.05);
        assertTrue(surf.computeFeatures(image, SIZE, SIZE).size() < iDefaultCount);
        surf.setThreshold(SURF.DEFAULT_THRESHOLD);

        surf.setOctaves(1);
        assertTrue(surf.computeFeatures(image, SIZE, SIZE).stream().allMatch(f -> f.getScale() < 3.6));
        surf.setOctaves(SURF.DEFAULT_OCTAVES);

        surf.setIntervals(2);
        // Two intervals per octave leave no features at all on this image.
        assertTrue(surf.computeFeatures(image, SIZE, SIZE).isEmpty());
        surf.setIntervals(SURF.DEFAULT_INTERVALS);

        final List<Feature> features = new ArrayList<>(surf.computeFeatures(image, SIZE, SIZE));
        // Step 3 finds the same points, and the descriptors keep unit length but change value.
        surf.setSlidingWindowStep(3);
        final List<Feature> sparse = new ArrayList<>(surf.computeFeatures(image, SIZE, SIZE));
        assertEquals(features.size(), sparse.size());
        assertEquals(1.0, distance(sparse.get(0).getData(), new double[64]), 1e-9);
        assertTrue(distance(features.get(0).getData(), sparse.get(0).getData()) > 1e-3);

        surf.setType(Feature.Type.SURF128);
        assertEquals(128, surf.computeFeatures(image, SIZE, SIZE).iterator().next().size());
        // Passing 4, 4 and the default threshold explicitly reproduces the default feature count.
        assertEquals(iDefaultCount, new SURF(Feature.Type.SURF64, 4, 4, SURF.DEFAULT_THRESHOLD).computeFeatures(image, SIZE, SIZE).size());
    }

    static Feature feature(double... data)
    {
        final Feature feature = new Feature(Feature.Type.SURF64, 0, 0);
        final double[] daData = new double[64];
        // Missing trailing components stay 0, so feature(1, 2, 3) is a 64-long vector starting 1,
        // 2, 3.
        System.arraycopy(data, 0, daData, 0, data.length);
        feature.setData(daData);
        return feature;
    }

    @Test
    void lexiconMapsFeaturesToTheNearestClusterAndRoundTrips(@TempDir File dir) throws Exception
    {
        final Random random = new Random(3);
        final List<double[]> lClusters = new ArrayList<>();
        for (int i = 0; i < 200; i++)
            lClusters.add(random.doubles(64).toArray());
        // a duplicate is skipped, so its index is never returned
        lClusters.add(lClusters.get(5).clone());
        // This holds 200 random centres plus the copy of centre 5 at index 200.
        final VisualWordsLexicon lexicon = new VisualWordsLexicon(VisualWordsLexicon.DEFAULT_LEXICON_URI, VisualWordsLexicon.generateLexiconName(), new Date(), 1000, lClusters);
        lexicon.setVisualWordsDeterminer(new KDTreeDeterminer());

        for (int n = 0; n < 50; n++)
        {
            final double[] daQuery = random.doubles(64).toArray();
            int iNearest = 0;
            // The linear search keeps the lower index on ties, which matches the lexicon never
            // returning the duplicate's index.
            for (int i = 1; i < lClusters.size(); i++)
                if (distance(daQuery, lClusters.get(i)) < distance(daQuery, lClusters.get(iNearest)))
                    iNearest = i;
            assertEquals(iNearest, lexicon.calculateVisualWord(feature(daQuery)));
        }
        // A centre's own vector maps to index 5, not to its duplicate at 200.
        assertEquals(5, lexicon.calculateVisualWord(feature(lClusters.get(5))));

        final File file = new File(dir, "lexicon.ser");
        VisualWordsLexicon.saveToFile(file, lexicon);
        final VisualWordsLexicon loaded = VisualWordsLexicon.loadFromFile(file);
        assertEquals(lexicon.getName(), loaded.getName());
        assertEquals(lexicon.getCreated(), loaded.getCreated());
        assertEquals(201, loaded.size());
        assertArrayEquals(lClusters.get(42), loaded.getClusters().get(42));
        // Loading does not restore the determiner, so it must be set again.
        assertNull(loaded.getVisualWordsDeterminer());
        loaded.setVisualWordsDeterminer(new KDTreeDeterminer());
        assertEquals(42, loaded.calculateVisualWord(feature(lClusters.get(42))));

        assertTrue(VisualWordsLexicon.generateLexiconName().matches("user-\\d{12}"));
    }

    @Test
    void determinerAnswersMinusOneWithoutLexiconOrForAnotherFeatureLength()
    {
        final KDTreeDeterminer determiner = new KDTreeDeterminer();
        assertEquals(-1, determiner.getClass(feature(1, 2, 3)));

        determiner.setLexicon(new VisualWordsLexicon("uri", "name", new Date(), 1, List.of(new double[] {1, 2, 3}, new double[] {4, 5, 6})));
        // The 64-long feature does not match the 3-long centres, so the answer is -1 again.
        assertEquals(-1, determiner.getClass(feature(1, 2, 3)));
        final Feature feature3 = new Feature(Feature.Type.SURF64, 0, 0)
        {
            @Override
            public double[] getData()
            {
                // Overriding getData gives a 3-long vector, which is nearest to centre 1 at (4, 5,
                // 6).
                return new double[] {4, 5, 5};
            }
        };
        assertEquals(1, determiner.getClass(feature3));
    }

    @Test
    void visualWordPointFromNumbersEqualsTheOneFromItsStrings()
    {
        // The arguments are word 17, x 12 and y 340, as the two strings show.
        final VisualWordPoint point = new VisualWordPoint(17, 12, 340);
        assertEquals("surf17", point.getVwStr());
        assertEquals("surfPOSx12y340", point.getXYString());

        final VisualWordPoint parsed = new VisualWordPoint(point.getVwStr(), point.getXYString());
        assertEquals(point, parsed);
        assertEquals(17, parsed.getVw());
        assertEquals("surf17 surfPOSx12y340", parsed.toString());
    }
}
