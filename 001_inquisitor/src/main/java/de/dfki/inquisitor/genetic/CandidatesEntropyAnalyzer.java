package de.dfki.inquisitor.genetic;

import de.dfki.inquisitor.collections.TwoValuesBox;
import de.dfki.inquisitor.math.MathUtilz;
import de.dfki.inquisitor.math.StringHeatMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.uncommons.watchmaker.framework.EvaluatedCandidate;

/**
 * Analyses how far a set of evaluated candidates has settled: for each vector position the
 * histogram of the values the candidates hold and its entropy, and the set's fitness.
 */
public class CandidatesEntropyAnalyzer
{
    /**
     * The analysis of one candidate set. Position i of the lists belongs to vector position i.
     */
    public static class CandidateSetStats
    {
        public double bestFitness = Double.NaN;
        public int candidateCount;
        /** Normalized entropy (0..1) of each position's histogram; 0: all candidates hold one value. */
        public final List<Double> entropies = new ArrayList<>();
        /** For each position, value => number of candidates holding it, in value space order. */
        public final List<LinkedHashMap<String, Integer>> histograms = new ArrayList<>();
        public double meanFitness = Double.NaN;
        public String metadata;
        public final List<String> paramNames = new ArrayList<>();

        /**
         * The metadata, the fitness, and a row per parameter with its entropy impact (1 - entropy)
         * and the heat map of its histogram, the given candidate's value highlighted.
         */
        public String toString(List<String> candidate)
        {
            final StringBuilder strbStats = new StringBuilder(metadata == null ? "" : metadata).append('\n');
            strbStats.append(String.format("%d candidates, best fitness %.4f, mean fitness %.4f%n", candidateCount, bestFitness, meanFitness));
            // 4 is the width of the header "Name" when there are no parameters.
            final int iMaxNameLength = paramNames.stream().mapToInt(String::length).max().orElse(4);
            strbStats.append(String.format("     | %" + iMaxNameLength + "s | EntropyImpact | Value histogram heatmap%n", "Name"));
            for (int i = 0; i < paramNames.size(); i++)
            {
                // A missing or short candidate gives no highlighted value.
                final String strValue = candidate != null && i < candidate.size() ? candidate.get(i) : null;
                final String strHeatMap = histograms.get(i).isEmpty() ? "" : StringHeatMap.heatMap(histograms.get(i), strValue == null ? null : Collections.singleton(strValue), 0);
                // EntropyImpact 1 means every candidate holds the same value. 0 means the values
                // are spread evenly.
                strbStats.append(String.format("%4d | %" + iMaxNameLength + "s | %13.2f | %s%n", i, paramNames.get(i), 1 - entropies.get(i), strHeatMap));
            }
            return strbStats.toString();
        }
    }

    protected List<TwoValuesBox<String, List<String>>> m_lParamNames2DiscreteValSpace;

    /**
     * @param candidates      evaluated candidates, each a value per vector position
     * @param metadata        text that heads the report
     * @param lowerScoreIsBetter which end of the fitness values is the best one
     */
    public CandidateSetStats analyzeCandidateVectors(Collection<EvaluatedCandidate<List<String>>> candidates, String metadata, boolean lowerScoreIsBetter)
    {
        final CandidateSetStats stats = new CandidateSetStats();
        stats.metadata = metadata;
        stats.candidateCount = candidates.size();

        // The value space must be set before this is called. Each candidate needs a value for
        // every position, or get throws IndexOutOfBoundsException.
        for (int i = 0; i < m_lParamNames2DiscreteValSpace.size(); i++)
        {
            final LinkedHashMap<String, Integer> hsHistogram = new LinkedHashMap<>();
            // Every value of the space gets a bin, even with no candidate in it. Empty bins then
            // count in the normalization and show in the heat map in space order.
            for (String strValue : m_lParamNames2DiscreteValSpace.get(i).getSecond())
                hsHistogram.put(strValue, 0);
            for (EvaluatedCandidate<List<String>> candidate : candidates)
                hsHistogram.merge(candidate.getCandidate().get(i), 1, Integer::sum);

            stats.paramNames.add(m_lParamNames2DiscreteValSpace.get(i).getFirst());
            stats.histograms.add(hsHistogram);
            // For example, bins 3 and 1 give p = 0.75 and 0.25 and entropy 0.562. Divided by ln 2
            // this is 0.811. With no candidates all bins are 0, which counts as 1.
            stats.entropies.add(MathUtilz.entropy4Bins(hsHistogram.values(), true));
        }

        final List<Double> lFitnesses = candidates.stream().map(EvaluatedCandidate::getFitness).collect(Collectors.toList());
        // With no candidates, both fitness values stay NaN.
        if (!lFitnesses.isEmpty())
        {
            stats.bestFitness = lowerScoreIsBetter ? Collections.min(lFitnesses) : Collections.max(lFitnesses);
            stats.meanFitness = MathUtilz.mean(lFitnesses);
        }
        return stats;
    }

    public CandidatesEntropyAnalyzer setParamNames2DiscreteValSpace(List<TwoValuesBox<String, List<String>>> paramNames2DiscreteValSpace)
    {
        m_lParamNames2DiscreteValSpace = paramNames2DiscreteValSpace;
        return this;
    }
}
