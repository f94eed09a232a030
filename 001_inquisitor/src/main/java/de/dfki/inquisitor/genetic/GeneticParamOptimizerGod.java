package de.dfki.inquisitor.genetic;

import java.util.List;

import org.uncommons.watchmaker.framework.EvolutionaryOperator;
import org.uncommons.watchmaker.framework.islands.IslandEvolutionObserver;

/**
 * A caller's "god" for a {@link GeneticParamOptimizer}: it proofs every initial candidate and every
 * candidate of the independence check, runs as the last operators of the evolution pipeline, and
 * observes the evolution, also on islands.
 */
public interface GeneticParamOptimizerGod extends EvolutionaryOperator<List<String>>, IslandEvolutionObserver<List<String>>
{
    /**
     * @return the candidate to use instead of the given one; it may be the given list, changed
     */
    List<String> proofInitialCandidate(List<String> candidate);
}
