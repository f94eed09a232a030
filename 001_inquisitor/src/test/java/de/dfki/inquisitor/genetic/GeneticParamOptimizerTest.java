/*
 * Drives the parameter optimizer over a small space through its configuration keys: a in 1..4, b
 * in x, y, z, and c in 10, 20. It covers the one-parameter sweep, genetic runs with each selection
 * strategy and with islands, and runtime ranking. It also covers the persistent and weak-reference
 * caches, exception handling, custom gods, verbose and GUI output, and an interactive engine. The
 * helpers for caching, formatting, statistics and comparison are tested too. The Optimizer
 * subclass has a known optimum and records each computed candidate, so tests can check both the
 * winner and how often fitness was computed.
 */
package de.dfki.inquisitor.genetic;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import de.dfki.inquisitor.TestOutput;
import de.dfki.inquisitor.collections.MultiValueConfiguration;
import de.dfki.inquisitor.comparables.Number_Comparable_toStringComparator;
import de.dfki.inquisitor.math.MathUtilz;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.uncommons.watchmaker.framework.EvaluatedCandidate;
import org.uncommons.watchmaker.framework.FitnessEvaluator;
import org.uncommons.watchmaker.framework.PopulationData;
import org.uncommons.watchmaker.framework.interactive.InteractiveSelection;
import org.uncommons.watchmaker.framework.termination.GenerationCount;

class GeneticParamOptimizerTest
{
    /**
     * Fitness a * c, plus 5 for b = y; the best candidate is [4, y, 20] with 85. Candidates with
     * b = z fail when failOnZ is set. Records every candidate it computes.
     */
    static class Optimizer extends GeneticParamOptimizer
    {
        /**
         * This is synchronized because the island test turns singleThreaded off, so
         * calculateFitness may run on several threads at once.
         */
        final List<List<String>> computed = Collections.synchronizedList(new ArrayList<>());
        boolean failOnZ;

        @Override
        protected double calculateFitness(List<String> candidate, List<? extends List<String>> population) throws Exception
        {
            // The candidate is copied so the record keeps its values even if the candidate list is
            // changed or reused afterwards.
            computed.add(new ArrayList<>(candidate));
            if (failOnZ && candidate.get(1).equals("z"))
                throw new Exception("z fails");
            // For example, [4, y, 20] gives 4 * 20 + 5 = 85, and [1, x, 10] gives 1 * 10 = 10.
            return Integer.parseInt(candidate.get(0)) * Integer.parseInt(candidate.get(2)) + (candidate.get(1).equals("y") ? 5 : 0);
        }
    }

    /** A configuration with every key the optimizer reads; overrides are key, value pairs. */
    static MultiValueConfiguration config(String... overrides)
    {
        // The nested configuration maps each parameter name to its comma-separated values. The
        // order a, b, c is the candidate vector order, as getVectorIndex4Param and formatCandidate
        // show.
        final MultiValueConfiguration config = new MultiValueConfiguration()
                .add("paramNames2DiscreteValSpaces", new MultiValueConfiguration().add("a", "1, 2, 3, 4").add("b", "x, y, z").add("c", "10, 20"));
        // targetFitnessBreak 85 is the best fitness Optimizer can give, so a run can stop once [4,
        // y, 20] has been evaluated.
        final String[][] defaults = {{"independentParamNames", ""}, {"lowerScoreIsBetter", "false"}, {"runtimePerformanceCheck", "false"},
                {"skipGeneticRun", "false"}, {"persistentCacheDir", ""}, {"verbose", "false"}, {"interruptIfException", "true"},
                {"evaluateLastWinnersCount", "5"}, {"showMonitorGui", "false"}, {"weakRefCache", "false"}, {"singleThreaded", "true"},
                {"constantRandomSeed", "true"}, {"firstPopulationSize", "12"}, {"populationSize", "8"}, {"eliteCount", "1"}, {"islandCount", "1"},
                {"epochLength", "2"}, {"migrationCount", "1"}, {"selectionStrategy", "SigmaScaling"}, {"maxNumImprovementGenerationsBreak", "25"},
                {"maxDurationSecondsBreak", "60"}, {"targetFitnessBreak", "85"}};
        // Each default is replaced by the value that follows its key in overrides. When a key is
        // repeated there, the last occurrence wins.
        for (String[] keyValue : defaults)
        {
            String strValue = keyValue[1];
            for (int i = 0; i < overrides.length; i += 2)
                if (overrides[i].equals(keyValue[0]))
                    strValue = overrides[i + 1];
            config.add(keyValue[0], strValue);
        }
        return config;
    }

    @Test
    void sweepAloneReturnsTheBestValueOfEachParameterAndLogsTheReport() throws Exception
    {
        final Optimizer optimizer = new Optimizer();
        // Varying one parameter at a time from the default [1, x, 10] finds 4, y and 20 as each
        // one's best value, and together they form the winner.
        final String strLog = TestOutput.stdErr(() -> assertEquals(List.of("4", "y", "20"), optimizer.optimizeParams(config("skipGeneticRun", "true"))));

        assertTrue(strLog.contains("Parameter independence fitness analysis"));
        assertTrue(strLog.contains("BestFitness | EntropyImpact | StdDeviation | DeviationImpact"));
        // one computation per value, the default candidate [1, x, 10] only once
        assertEquals(4 + 3 + 2 - 2, optimizer.computed.size());
    }

    @Test
    void geneticRunFindsTheOptimumWithEachSelectionStrategy() throws Exception
    {
        // The fourth entry names no strategy and is expected to behave like SigmaScaling.
        for (String strStrategy : List.of("RouletteWheelSelection", "StochasticUniversalSampling", "SigmaScaling", "unknownFallsBackToSigmaScaling"))
        {
            final Optimizer optimizer = new Optimizer();
            final String strLog = TestOutput.stdErr(() -> assertEquals(List.of("4", "y", "20"), optimizer.optimizeParams(config("selectionStrategy", strStrategy)), strStrategy));
            assertTrue(strLog.contains("Winners of last"), strStrategy);
            assertEquals(List.of("4", "y", "20"), optimizer.m_hallOfFameObserver.m_lOverallWinnerCandidates.getLast().getCandidate());
        }
    }

    @Test
    void islandsWithMigrationFindTheOptimum()
    {
        final Optimizer optimizer = new Optimizer();
        // Three islands run on several threads, with migration after each epoch of 2 generations.
        // They must still reach [4, y, 20].
        assertEquals(List.of("4", "y", "20"), optimizer.optimizeParams(config("islandCount", "3", "singleThreaded", "false")));
        assertFalse(optimizer.m_hallOfFameObserver.m_lOverallWinnerCandidates.isEmpty());
    }

    @Test
    void runtimePerformanceCheckPicksTheFastestValues()
    {
        final GeneticParamOptimizer optimizer = new GeneticParamOptimizer()
        {
            @Override
            protected double calculateFitness(List<String> candidate, List<? extends List<String>> population) throws Exception
            {
                // The sleep is 15 ms per unit of a plus c ms, and fitness is always 0, so only
                // runtime separates candidates. For example, a = 1, c = 10 costs 25 ms against 40
                // ms for a = 2, c = 10.
                Thread.sleep(15L * Integer.parseInt(candidate.get(0)) + Integer.parseInt(candidate.get(2)));
                return 0;
            }
        };
        final List<String> fastest = optimizer.optimizeParams(config("runtimePerformanceCheck", "true"));

        // Only a and c are checked, since b does not affect the sleep time.
        assertEquals("1", fastest.get(0));
        assertEquals("10", fastest.get(2));
    }

    @Test
    void persistentCacheIsReusedBySecondRunAndWrittenAsCsv(@TempDir Path cacheDir)
    {
        final Optimizer first = new Optimizer();
        first.optimizeParams(config("persistentCacheDir", cacheDir.toString()));
        final Set<List<String>> sComputedFirst = Set.copyOf(first.computed);
        assertEquals(sComputedFirst.size(), first.computed.size(), "each candidate is computed once");

        final Optimizer second = new Optimizer();
        assertEquals(List.of("4", "y", "20"), second.optimizeParams(config("persistentCacheDir", cacheDir.toString())));
        // The second run may compute new candidates, but none that the first run already stored in
        // the cache directory.
        assertTrue(second.computed.stream().noneMatch(sComputedFirst::contains), "cached results are not computed again");
    }

    @Test
    void cachedResultsCsvHoldsHeaderAndOneRowPerComputedCandidate(@TempDir Path cacheDir) throws Exception
    {
        final Optimizer optimizer = new Optimizer();
        optimizer.optimizeParams(config("persistentCacheDir", cacheDir.toString(), "skipGeneticRun", "true"));

        // The header is the parameter names plus fitness. Each row holds a computed candidate's
        // values and its fitness as a double: 4 * 10 = 40.0 for [4, x, 10], and 1 * 10 + 5 = 15.0
        // for [1, y, 10].
        final List<String> lLines = Files.readAllLines(cacheDir.resolve("cachedResults.csv"));
        assertEquals("a,b,c,fitness", lLines.get(0));
        assertEquals(optimizer.computed.size() + 1, lLines.size());
        assertTrue(lLines.contains("4,x,10,40.0"));
        assertTrue(lLines.contains("1,y,10,15.0"));
    }

    @Test
    void weakRefCacheRunFindsTheOptimum()
    {
        final Optimizer optimizer = new Optimizer();
        assertEquals(List.of("4", "y", "20"), optimizer.optimizeParams(config("weakRefCache", "true")));
    }

    @Test
    void exceptionInterruptsTheRunOnlyWhenConfigured()
    {
        final Optimizer interrupted = new Optimizer();
        interrupted.failOnZ = true;
        // The candidate's exception reaches the caller wrapped as the cause of a RuntimeException.
        final RuntimeException e = assertThrows(RuntimeException.class, () -> interrupted.optimizeParams(config("interruptIfException", "true")));
        assertEquals("z fails", e.getCause().getMessage());

        for (String strLowerIsBetter : List.of("false", "true"))
        {
            final Optimizer tolerant = new Optimizer();
            tolerant.failOnZ = true;
            // With lower scores better, the target becomes 10, the lowest fitness of a non-failing
            // candidate, [1, x, 10]. The candidate [1, z, 10] would tie, but it fails.
            final List<String> winner = tolerant.optimizeParams(config("interruptIfException", "false", "lowerScoreIsBetter", strLowerIsBetter, "targetFitnessBreak",
                    strLowerIsBetter.equals("true") ? "10" : "85"));
            // a failing candidate never wins, whichever end of the fitness is the better one
            assertEquals(strLowerIsBetter.equals("true") ? List.of("1", "x", "10") : List.of("4", "y", "20"), winner, strLowerIsBetter);
        }
    }

    @Test
    void godProofsEveryCandidate()
    {
        // forces b = x
        final GeneticParamOptimizerGod god = new GeneticParamOptimizerGod()
        {
            @Override
            public List<List<String>> apply(List<List<String>> selectedCandidates, Random rng)
            {
                // Used as the evolutionary operator, this passes every selected candidate through
                // proofInitialCandidate, so offspring keep b = x as well.
                return selectedCandidates.stream().map(this::proofInitialCandidate).collect(Collectors.toList());
            }

            @Override
            public void islandPopulationUpdate(int islandIndex, PopulationData<? extends List<String>> data)
            {
            }

            @Override
            public void populationUpdate(PopulationData<? extends List<String>> data)
            {
            }

            @Override
            public List<String> proofInitialCandidate(List<String> candidate)
            {
                final List<String> proofed = new ArrayList<>(candidate);
                proofed.set(1, "x");
                return proofed;
            }
        };
        final Optimizer optimizer = new Optimizer();
        optimizer.addEvolutionGod(god);

        // With b fixed to x, the best reachable fitness is 4 * 20 = 80, so the target is lowered
        // to 80.
        assertEquals(List.of("4", "x", "20"), optimizer.optimizeParams(config("targetFitnessBreak", "80")));
        assertTrue(optimizer.computed.stream().allMatch(candidate -> candidate.get(1).equals("x")));
        assertEquals(List.of(god), optimizer.getEvolutionaryGods());
    }

    @Test
    void verboseLogsTheAnalysisOfEachGeneration() throws Exception
    {
        final String strLog = TestOutput.stdErr(() -> new Optimizer().optimizeParams(config("verbose", "true")));
        // The first generation uses firstPopulationSize 12, and later ones use populationSize 8.
        assertTrue(strLog.contains("Analyzed set: Generation 0 with population size 12"));
        assertTrue(strLog.contains("Analyzed set: Generation 1 with population size 8"));
    }

    @Test
    void monitorGuiOpensTheEvolutionMonitorWindow() throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display, e.g. xvfb-run");
        new Optimizer().optimizeParams(config("showMonitorGui", "true"));
        // the monitor builds its frame on the event dispatch thread
        javax.swing.SwingUtilities.invokeAndWait(() -> {
        });
        // Frames are matched by title so that windows from other tests do not count. They are
        // disposed afterwards so later runs find only their own.
        final List<Frame> frames = Arrays.stream(Frame.getFrames()).filter(frame -> "Genetic optimization".equals(frame.getTitle())).collect(Collectors.toList());
        assertEquals(1, frames.size());
        frames.forEach(Frame::dispose);
    }

    @Test
    void engineWithInteractiveSelectionEvolvesTheUsersChoices()
    {
        final Optimizer optimizer = new Optimizer();
        // The configuration is loaded and init is called by hand, because the engine is built
        // directly instead of through optimizeParams.
        optimizer.m_geneticRunConfig = new GeneticRunConfig().load(config());
        optimizer.init();
        final List<List<String>> lSeeds = List.of(List.of("1", "x", "10"), List.of("2", "y", "20"), List.of("3", "z", "10"), List.of("4", "x", "20"));
        // the user always picks the first candidate shown; the operator keeps the selection
        final NonShrinkingGenerationalEvolutionEngine engine = new NonShrinkingGenerationalEvolutionEngine(optimizer.new ParamCandidateFactory(), (selected, rng) -> selected,
                new InteractiveSelection<List<String>>(shown -> 0, 2, 4), new Random(1), 4, optimizer);

        // The operator returns its selection unchanged, so no new candidate can appear.
        // Interactive selection leaves every fitness at 0 without calling calculateFitness.
        final List<EvaluatedCandidate<List<String>>> lLast = engine.evolvePopulation(4, 0, lSeeds, new GenerationCount(3));
        assertEquals(4, lLast.size());
        assertTrue(lLast.stream().allMatch(candidate -> lSeeds.contains(candidate.getCandidate()) && candidate.getFitness() == 0));
        assertTrue(optimizer.computed.isEmpty());
    }

    @Test
    void aCallWithoutConfigFailsAndLeavesTheOptimizerUsable()
    {
        final Optimizer optimizer = new Optimizer();
        // This is called before any configuration has been loaded.
        assertThrows(IllegalStateException.class, () -> optimizer.formatCandidate(List.of("1"), false, false));
        assertEquals(List.of("4", "y", "20"), optimizer.optimizeParams(config("skipGeneticRun", "true")));
    }

    @Test
    void candidateFormattingAndParameterSpaceQueries()
    {
        final Optimizer optimizer = new Optimizer();
        optimizer.m_geneticRunConfig = new GeneticRunConfig().load(config("independentParamNames", "c"));
        final List<String> candidate = List.of("3", "z", "10");

        assertEquals("{a=3, b=z, c=10}", optimizer.formatCandidate(candidate, false, false));
        assertEquals("{a=3, b=z, c=10}", optimizer.formatCandidate(candidate, true, false));
        assertEquals("{b=z, c=10, a=3}", optimizer.formatCandidate(candidate, false, true));
        assertThrows(IllegalStateException.class, () -> optimizer.formatCandidate(candidate, true, true));

        // Marking c as independent leaves only a and b for the count of non-independent
        // permutations: 4 * 3 = 12.
        assertEquals(BigInteger.valueOf(12), optimizer.getNonIndependentPermutationCount());
        assertEquals(2, optimizer.getVectorIndex4Param("c"));
        assertNull(optimizer.getVectorIndex4Param("unknown"));
        assertEquals("b", optimizer.getParamName(1));
        assertEquals(List.of("x", "y", "z"), optimizer.getParamValues(1));
        // A parameter's default is the first value in its list, so 10 for c, matching the default
        // candidate [1, x, 10].
        assertEquals("10", optimizer.getDefaultParamValue(2));
    }

    @Test
    void cachingWrapperComputesOnceAndHandlesExceptions()
    {
        final ConcurrentHashMap<String, Integer> hsCalls = new ConcurrentHashMap<>();
        final FitnessEvaluator<List<String>> evaluator = new FitnessEvaluator<>()
        {
            @Override
            public double getFitness(List<String> candidate, List<? extends List<String>> population)
            {
                hsCalls.merge(candidate.toString(), 1, Integer::sum);
                if (candidate.contains("bad"))
                    throw new IllegalStateException("bad candidate");
                return candidate.size();
            }

            @Override
            public boolean isNatural()
            {
                return true;
            }
        };
        // String keys make candidates with equal toString output share one cache entry, as the
        // mutable ArrayList and List.of calls below show.
        final CachingFitnessEvaluatorWrapper<List<String>> wrapper = new CachingFitnessEvaluatorWrapper<>(evaluator).setStringKeys(true);

        assertEquals(2, wrapper.getFitness(new ArrayList<>(List.of("a", "b")), null));
        assertEquals(2, wrapper.getFitness(List.of("a", "b"), null), "equal string form hits the cache");
        assertEquals(1, hsCalls.get("[a, b]"));

        // not interrupting: NaN in the sweep, 0 during evolution, and nothing cached
        assertTrue(Double.isNaN(wrapper.getFitness(List.of("bad"), null)));
        // A non-null population marks the evolution phase, where the failure scores 0. The null
        // population in the call above gives NaN instead.
        assertEquals(0, wrapper.getFitness(List.of("bad"), List.of()));
        assertEquals(2, hsCalls.get("[bad]"));

        wrapper.setInterruptIfException(true);
        // Now the evaluator's own exception surfaces as IllegalStateException instead of a fitness
        // value.
        assertThrows(IllegalStateException.class, () -> wrapper.getFitness(List.of("bad"), null));
    }

    @Test
    void entropyAndDeviationValues()
    {
        // With normalization on, equal bins give 1 and a single filled bin gives 0. Without
        // normalization, two equal bins give ln 2.
        assertEquals(1.0, MathUtilz.entropy4Bins(List.of(2, 2, 2, 2), true), 1e-9);
        assertEquals(0.0, MathUtilz.entropy4Bins(List.of(0, 5, 0), true), 1e-9);
        assertEquals(Math.log(2), MathUtilz.entropy4Bins(List.of(3.0, 3.0), false), 1e-9);
        assertEquals(0.0, MathUtilz.entropy4Bins(List.of(7.0), true));
        // The mean is 5, and the squared deviations 9, 1, 1, 1, 0, 0, 4, 16 sum to 32. Over 8
        // values that is 4, so the deviation is 2. The impact of 0.4 matches 2 / 5.
        assertEquals(2.0, MathUtilz.standardDeviation(List.of(2, 4, 4, 4, 5, 5, 7, 9)), 1e-9);
        assertEquals(0.4, MathUtilz.deviationImpact(List.of(2, 4, 4, 4, 5, 5, 7, 9)), 1e-9);
        // 1.235 rounds up to 1.24 at two places, and NaN stays NaN.
        assertEquals(1.24, MathUtilz.round(1.235, 2));
        assertTrue(Double.isNaN(MathUtilz.round(0.0 / 0.0, 0)));
    }

    @Test
    void numberComparableToStringComparatorOrder()
    {
        // Numbers and numeric strings sort by value ahead of the other strings, which sort
        // alphabetically. "1" comes before "1.0" even though both equal 1.
        final List<Object> lValues = new ArrayList<>(List.of("10", "9", "b", 2.5, "a", "1.0", "1"));
        lValues.sort(new Number_Comparable_toStringComparator());
        assertEquals(List.of("1", "1.0", 2.5, "9", "10", "a", "b"), lValues);

        lValues.sort(new Number_Comparable_toStringComparator(false));
        // Passing false reverses the whole order.
        assertEquals(List.of("b", "a", "10", "9", 2.5, "1.0", "1"), lValues);
    }
}
