package de.dfki.inquisitor.example;

import de.dfki.inquisitor.collections.MultiValueConfiguration;
import de.dfki.inquisitor.genetic.GeneticParamOptimizer;

import java.util.List;

/**
 * Finds the parameter values that maximize a simple fitness: the fitness is highest (110) for
 * learningRate 0.01, layers 3 and activation relu. The layers and the learning rate interact, so the
 * independence check alone, which varies one parameter at a time, picks 1 layer; the genetic run
 * finds 3.
 */
public class GeneticParamOptimizerExample extends GeneticParamOptimizer
{
    public static void main(String[] args)
    {
        final MultiValueConfiguration paramSpaces = new MultiValueConfiguration()
                .add("learningRate", "0.1, 0.05, 0.01, 0.005")
                .add("layers", "1, 2, 3, 4, 5")
                .add("activation", "tanh, sigmoid, relu");

        // targetFitnessBreak equals the highest possible fitness (110), so the run stops as soon
        // as it finds the best candidate.
        final MultiValueConfiguration config = new MultiValueConfiguration()
                .add("paramNames2DiscreteValSpaces", paramSpaces)
                .add("independentParamNames", "activation")
                .add("lowerScoreIsBetter", "false")
                .add("runtimePerformanceCheck", "false")
                .add("skipGeneticRun", "false")
                .add("persistentCacheDir", "")
                .add("verbose", "false")
                .add("interruptIfException", "true")
                .add("evaluateLastWinnersCount", "10")
                .add("showMonitorGui", "false")
                .add("weakRefCache", "false")
                .add("singleThreaded", "true")
                .add("constantRandomSeed", "true")
                .add("firstPopulationSize", "20")
                .add("populationSize", "10")
                .add("eliteCount", "2")
                .add("islandCount", "1")
                .add("epochLength", "0")
                .add("migrationCount", "0")
                .add("selectionStrategy", "SigmaScaling")
                .add("maxNumImprovementGenerationsBreak", "10")
                .add("maxDurationSecondsBreak", "60")
                .add("targetFitnessBreak", "110");

        final List<String> best = new GeneticParamOptimizerExample().optimizeParams(config);
        System.out.println("Best candidate: " + best);
    }

    @Override
    protected double calculateFitness(List<String> candidate, List<? extends List<String>> population)
    {
        final double dLearningRate = Double.parseDouble(candidate.get(getVectorIndex4Param("learningRate")));
        final int iLayers = Integer.parseInt(candidate.get(getVectorIndex4Param("layers")));
        final String strActivation = candidate.get(getVectorIndex4Param("activation"));

        // the further the learning rate is from 0.01, the more the layers cost
        final double dFitness = 100 / (1 + 100 * Math.abs(dLearningRate - 0.01) * iLayers + Math.abs(iLayers - 3));
        // The relu bonus does not depend on the other parameters, which is why activation can be
        // listed as independent.
        return strActivation.equals("relu") ? dFitness + 10 : dFitness;
    }
}
