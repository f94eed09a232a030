/*
 * Records the best candidate and its fitness from each population update, in two sliding windows:
 * one fed by per-island updates and one fed by overall updates. Each window keeps at most
 * m_iEvaluateLastWinnersCount entries and drops the oldest first. That cap is read through the
 * optimizer's run config on every update, so that config must be loaded before evolution starts.
 */
package de.dfki.inquisitor.genetic;

import java.util.LinkedList;
import java.util.List;

import org.uncommons.watchmaker.framework.EvaluatedCandidate;
import org.uncommons.watchmaker.framework.PopulationData;
import org.uncommons.watchmaker.framework.islands.IslandEvolutionObserver;

public class HallOfFameEvolutionObserver implements IslandEvolutionObserver<List<String>>
{

	// -----------------------------------------------------------------------------------------

	private GeneticParamOptimizer m_geneticParamOptimizer;
	
	// -----------------------------------------------------------------------------------------

	public final LinkedList<EvaluatedCandidate<List<String>>> m_lIslandsWinnerCandidates = new LinkedList<EvaluatedCandidate<List<String>>>();

	/**
	 * Same window as the island list, but fed only by overall population updates.
	 */
	public final LinkedList<EvaluatedCandidate<List<String>>> m_lOverallWinnerCandidates = new LinkedList<EvaluatedCandidate<List<String>>>();
	
	// -----------------------------------------------------------------------------------------

	public HallOfFameEvolutionObserver( GeneticParamOptimizer geneticParamOptimizer )
	{
		// Kept so the window size is looked up at each update rather than fixed here.
		m_geneticParamOptimizer = geneticParamOptimizer;
	}

	/**
	 * All islands share one list, so the window mixes winners from different islands in arrival
	 * order. Islands evolve in parallel threads, so the calls are synchronized.
	 */
	public synchronized void islandPopulationUpdate( int islandIndex, PopulationData<? extends List<String>> populationData )
	{
		// Pairs the generation's best candidate with its fitness in a new EvaluatedCandidate.
		EvaluatedCandidate<List<String>> winner = new EvaluatedCandidate<List<String>>( populationData.getBestCandidate(), populationData.getBestCandidateFitness() );
		m_lIslandsWinnerCandidates.add( winner );
		// With a cap of 3, the fourth add makes the size 4, so the oldest entry is removed and 3
		// remain; with a cap of 0 each new entry is removed at once and the list stays empty.
		if( m_lIslandsWinnerCandidates.size() > m_geneticParamOptimizer.m_geneticRunConfig.m_iEvaluateLastWinnersCount )
			m_lIslandsWinnerCandidates.removeFirst();
	}

	@Override
	public void populationUpdate( PopulationData<? extends List<String>> populationData )
	{
		// Same trimming as for islands, applied to the overall list.
		EvaluatedCandidate<List<String>> winner = new EvaluatedCandidate<List<String>>( populationData.getBestCandidate(), populationData.getBestCandidateFitness() );
		m_lOverallWinnerCandidates.add( winner );
		if( m_lOverallWinnerCandidates.size() > m_geneticParamOptimizer.m_geneticRunConfig.m_iEvaluateLastWinnersCount )
			m_lOverallWinnerCandidates.removeFirst();
	}

	// -----------------------------------------------------------------------------------------
	
}
