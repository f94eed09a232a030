/*
 * Checks how RecommendationBucketVector turns vector values into string tokens. Each value gives a
 * token of its index, "v" and the value times 1000, and each granularity adds a bucket token plus
 * neighbour buckets stepping below and above. A config is bound to one index, to all indices, or
 * serves as fallback, and an ignored index passes its value through unchanged.
 */
package de.dfki.inquisitor.similarity;

import static org.junit.jupiter.api.Assertions.*;

import de.dfki.inquisitor.TestOutput;
import de.dfki.inquisitor.similarity.RecommendationBucketVector.VectorItemConfig;

import java.util.List;

import org.junit.jupiter.api.Test;

class RecommendationBucketVectorTest
{
    @Test
    void mainPrintsPercentageAndAbsoluteBuckets() throws Exception
    {
        final String strOutput = TestOutput.stdOut(() -> RecommendationBucketVector.main(new String[0]));
        assertTrue(strOutput.startsWith("percentage granularity: \n[0v624, "));
        assertTrue(strOutput.contains("absolute granularity: \n[0v62000, 0g1v62000, 0g1v61000, 0g1v63000, "));
    }

    @Test
    void percentageAndAbsoluteGranularities() throws Exception
    {
        final RecommendationBucketVector percentage = new RecommendationBucketVector().setConfig(new VectorItemConfig(0).add(1, 2).setPercentageGranularity(1));
        // 0.5 becomes 500, and percentage granularity 1 gives buckets spaced by 10, with two
        // neighbours on each side, alternating below and above.
        assertEquals(List.of("0v500", "0p1v500", "0p1v490", "0p1v510", "0p1v480", "0p1v520"), percentage.convertVector(0.5));

        final RecommendationBucketVector absolute = new RecommendationBucketVector().setConfig(new VectorItemConfig(VectorItemConfig.ALL).add(5, 1));
        // Absolute granularity 5 spaces buckets by 5000 with one neighbour on each side; ALL
        // applies the config to both values, and the string "7" is read as the number 7.
        assertEquals("0v10000 0g5v10000 0g5v5000 0g5v15000 1v7000 1g5v7000 1g5v2000 1g5v12000", absolute.convertVector2String(10, "7"));
    }

    @Test
    void ignoredIndicesFallbackAndMissingConfig() throws Exception
    {
        // Index 1 is ignored, and the config without an index serves indices 0 and 2 with zero
        // neighbours.
        final RecommendationBucketVector vector = new RecommendationBucketVector().setConfig(new VectorItemConfig(1, true), new VectorItemConfig().add(1, 0));
        assertEquals(List.of("0v3000", "0g1v3000", "text", "2v4000", "2g1v4000"), vector.convertVector(3, "text", 4));

        final RecommendationBucketVector onlyIndex0 = new RecommendationBucketVector().setConfig(new VectorItemConfig(0).add(1, 0));
        // With no fallback config, index 1 has no config to use.
        final Exception e = assertThrows(Exception.class, () -> onlyIndex0.convertVector(1, 2));
        assertEquals("Found no vector item config for index 1", e.getMessage());
    }

    @Test
    void negativeNeighboursRaiseOrAreSkipped() throws Exception
    {
        final RecommendationBucketVector vector = new RecommendationBucketVector().setConfig(new VectorItemConfig(0).add(1, 2));
        // Two neighbours around 1000 with step 1000 would reach -1000, which raises.
        assertThrows(RuntimeException.class, () -> vector.convertVector(1));

        vector.skipNegativeNeighbours(true);
        // Skipping drops -1000 only, so 0, 2000 and 3000 remain.
        assertEquals(List.of("0v1000", "0g1v1000", "0g1v0", "0g1v2000", "0g1v3000"), vector.convertVector(1));
    }
}
