/*
 * Runs a generational evolution loop over string-list candidates in which the first generation
 * uses the size passed to evolvePopulation, while every later generation is built to the fixed
 * m_populationSize, so a first population can differ in size from the rest. The engine keeps its
 * own copies of the factory, operator, evaluator, selection strategy, random source and observers,
 * and its overriding methods work on those copies. Each generation is evaluated, sorted best
 * first, summarized as PopulationData, sent to the observers and checked against the termination
 * conditions. In verbose mode an entropy analysis of each generation is logged. The conditions
 * that ended a run are stored only when the loop finishes.
 */
package de.dfki.inquisitor.genetic;

import de.dfki.inquisitor.processes.StopWatch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.LoggerFactory;
import org.uncommons.watchmaker.framework.CandidateFactory;
import org.uncommons.watchmaker.framework.EvaluatedCandidate;
import org.uncommons.watchmaker.framework.EvolutionObserver;
import org.uncommons.watchmaker.framework.EvolutionUtils;
import org.uncommons.watchmaker.framework.EvolutionaryOperator;
import org.uncommons.watchmaker.framework.FitnessEvaluator;
import org.uncommons.watchmaker.framework.GenerationalEvolutionEngine;
import org.uncommons.watchmaker.framework.PopulationData;
import org.uncommons.watchmaker.framework.SelectionStrategy;
import org.uncommons.watchmaker.framework.TerminationCondition;
import org.uncommons.watchmaker.framework.interactive.InteractiveSelection;

public class NonShrinkingGenerationalEvolutionEngine extends GenerationalEvolutionEngine<List<String>>
{
	// ------------------------------------------------------------------------------------

	protected final GeneticParamOptimizer m_geneticParamOptimizer;
	/**
	 * Given the optimizer's discrete value space in each constructor; used only for the verbose
	 * per-generation log.
	 */
	protected CandidatesEntropyAnalyzer m_candidatesEntropyAnalyzer = new CandidatesEntropyAnalyzer();

	/**
	 * Copy-on-write lets observers be added or removed while notifyPopulationChange is iterating,
	 * and a set ignores adding the same observer twice.
	 */
	protected Set<EvolutionObserver<? super List<String>>> observers = new CopyOnWriteArraySet<EvolutionObserver<? super List<String>>>();
	/**
	 * Target size of every generation after the first; nextEvolutionStep uses it instead of the
	 * size given to evolvePopulation.
	 */
	protected int m_populationSize;
	protected CandidateFactory<List<String>> candidateFactory;
	protected EvolutionaryOperator<List<String>> evolutionScheme;
	protected FitnessEvaluator<? super List<String>> fitnessEvaluator;
	protected SelectionStrategy<? super List<String>> selectionStrategy;
	protected Random rng;
	/**
	 * Holds the termination conditions that caused the engine to terminate.
	 */
	protected List<TerminationCondition> satisfiedTerminationConditions;

	// ------------------------------------------------------------------------------------

	public NonShrinkingGenerationalEvolutionEngine( CandidateFactory<List<String>> candidateFactory, EvolutionaryOperator<List<String>> evolutionScheme, FitnessEvaluator<? super List<String>> fitnessEvaluator, SelectionStrategy<? super List<String>> selectionStrategy, Random rng, int populationSize, GeneticParamOptimizer geneticParamOptimizer )
	{
		// The superclass also receives these objects, but the methods here read the fields of this
		// class, so both copies are set.
		super( candidateFactory, evolutionScheme, fitnessEvaluator, selectionStrategy, rng );
		this.candidateFactory = candidateFactory;
		this.evolutionScheme = evolutionScheme;
		this.fitnessEvaluator = fitnessEvaluator;
		this.selectionStrategy = selectionStrategy;
		this.rng = rng;
		m_populationSize = populationSize;
		m_geneticParamOptimizer = geneticParamOptimizer;
		m_candidatesEntropyAnalyzer.setParamNames2DiscreteValSpace( geneticParamOptimizer.m_alParamNames2DiscreteValSpace );
	}

	public NonShrinkingGenerationalEvolutionEngine( CandidateFactory<List<String>> candidateFactory, EvolutionaryOperator<List<String>> evolutionScheme, InteractiveSelection<List<String>> selectionStrategy, Random rng, int populationSize, GeneticParamOptimizer geneticParamOptimizer )
	{
		// No evaluator is passed to the superclass here; this class builds its own below.
		super( candidateFactory, evolutionScheme, selectionStrategy, rng );
		this.candidateFactory = candidateFactory;
		this.evolutionScheme = evolutionScheme;
		// As in the superclass, interactive selection gives every candidate the fitness 0, and
		// higher counts as better.
		this.fitnessEvaluator = new FitnessEvaluator<List<String>>()
		{
			public double getFitness( List<String> candidate, List<? extends List<String>> population )
			{
				return 0;
			}

			public boolean isNatural()
			{
				return true;
			}
		};
		this.selectionStrategy = selectionStrategy;
		this.rng = rng;
		m_populationSize = populationSize;
		m_geneticParamOptimizer = geneticParamOptimizer;
		m_candidatesEntropyAnalyzer.setParamNames2DiscreteValSpace( geneticParamOptimizer.m_alParamNames2DiscreteValSpace );
	}

	public void addEvolutionObserver( EvolutionObserver<? super List<String>> observer )
	{
		observers.add( observer );
	}

	/**
	 * Overrides the superclass loop so that the first generation uses populationSize and later
	 * ones use m_populationSize; it returns the last evaluated population, sorted best first.
	 */
	public List<EvaluatedCandidate<List<String>>> evolvePopulation( int populationSize, int eliteCount, Collection<List<String>> seedCandidates, TerminationCondition... conditions )
	{
		// Checked against the populationSize argument only, e.g. populationSize 50 with eliteCount
		// 5 passes and eliteCount 50 throws.
		if( eliteCount < 0 || eliteCount >= populationSize )
			throw new IllegalArgumentException( "Elite count must be non-negative and less than population size." );
		if( conditions.length == 0 )
			throw new IllegalArgumentException( "At least one TerminationCondition must be specified." );

		// Cleared first so getSatisfiedTerminationConditions throws while a run is in progress.
		satisfiedTerminationConditions = null;
		int currentGenerationIndex = 0;
		long startTime = System.currentTimeMillis();
		// Seed candidates go into the initial population, and the factory generates the remainder
		// up to populationSize.
		List<List<String>> population = candidateFactory.generateInitialPopulation( populationSize, seedCandidates, rng );
		List<EvaluatedCandidate<List<String>>> evaluatedPopulation = null;
		List<TerminationCondition> satisfiedConditions = null;
		// The first pass only evaluates the generated population; every later pass breeds from the
		// previous evaluated one, so the loop always runs at least once.
		boolean bFirst = true;
		while( satisfiedConditions == null )
		{
			if( bFirst )
			{
				evaluatedPopulation = evaluatePopulation( population );
				bFirst = false;
			}
			else
			{
				evaluatedPopulation = nextEvolutionStep( evaluatedPopulation, eliteCount, rng );
			}

			// Sorting puts the best candidates first, in the direction given by isNatural;
			// nextEvolutionStep depends on this when it takes the first eliteCount entries as the
			// elite.
			EvolutionUtils.sortEvaluatedPopulation( evaluatedPopulation, fitnessEvaluator.isNatural() );
			// The generation index starts at 0 and elapsed time is measured from startTime.
			PopulationData<List<String>> data = EvolutionUtils.getPopulationData( evaluatedPopulation, fitnessEvaluator.isNatural(), eliteCount, currentGenerationIndex, startTime );
			notifyPopulationChange( data );
			// Returns null while no condition holds, which keeps the loop going, and otherwise the
			// list of satisfied conditions, which ends it.
			satisfiedConditions = EvolutionUtils.shouldContinue( data, conditions );
			currentGenerationIndex++;
			if( m_geneticParamOptimizer.m_geneticRunConfig.m_bVerbose )
			{
				// Elapsed time is turned into readable text by StopWatch.formatTimeDistance.
				final String strMetadata = String.format( "Analyzed set: Generation %s with population size %d, mean fitness: %.2f, fitness standard deviation %.2f, needed %s" + "\nThe best vector in the set is highlighted", data.getGenerationNumber(), data.getPopulationSize(), data.getMeanFitness(), data.getFitnessStandardDeviation(), StopWatch.formatTimeDistance( data.getElapsedTime() ) );
				CandidatesEntropyAnalyzer.CandidateSetStats candidateSetStats = m_candidatesEntropyAnalyzer.analyzeCandidateVectors( evaluatedPopulation, strMetadata, m_geneticParamOptimizer.m_geneticRunConfig.m_bLowerScoreIsBetter );
				// Logged under the HallOfFameEvolutionObserver logger, with the best candidate
				// passed so the stats text can mark it.
				LoggerFactory.getLogger( HallOfFameEvolutionObserver.class ).info( candidateSetStats.toString( data.getBestCandidate() ) );
			}
		}
		// Stored only here, after the loop, so the getter works only once a run has ended.
		satisfiedTerminationConditions = satisfiedConditions;
		return evaluatedPopulation;
	}

	public List<TerminationCondition> getSatisfiedTerminationConditions()
	{
		if( satisfiedTerminationConditions == null )
			throw new IllegalStateException( "EvolutionEngine has not terminated." );
		// The caller gets a read-only view of the stored list.
		return Collections.unmodifiableList( satisfiedTerminationConditions );
	}

	public void removeEvolutionObserver( EvolutionObserver<? super List<String>> observer )
	{
		observers.remove( observer );
	}

	/**
	 * Builds the next generation: the first eliteCount candidates are kept unchanged,
	 * m_populationSize minus eliteCount are selected with replacement and passed through the
	 * evolution scheme, and the elite are appended afterwards so the operator never changes them.
	 * With m_populationSize 20 and eliteCount 2, 18 are selected and evolved and 2 are added back,
	 * giving 20 if the operator keeps the list size.
	 */
	protected List<EvaluatedCandidate<List<String>>> nextEvolutionStep( List<EvaluatedCandidate<List<String>>> evaluatedPopulation, int eliteCount, Random rng )
	{
		// The capacity is only a hint taken from the previous generation's size.
		List<List<String>> population = new ArrayList<List<String>>( evaluatedPopulation.size() );

		// Perform any elitist selection.
		List<List<String>> elite = new ArrayList<List<String>>( eliteCount );
		Iterator<EvaluatedCandidate<List<String>>> iterator = evaluatedPopulation.iterator();
		// The input must hold at least eliteCount candidates, or iterator.next throws
		// NoSuchElementException.
		while( elite.size() < eliteCount )
		{
			elite.add( iterator.next().getCandidate() );
		}

		// Then select candidates for the next generation (with
		// replacement - same candidate can be selected more than
		// once).
		List<List<String>> prunedPopulation = selectionStrategy.select( evaluatedPopulation, fitnessEvaluator.isNatural(), m_populationSize - eliteCount, rng );
		// The selection count is based on m_populationSize, not on the size of the incoming
		// population.
		population.addAll( prunedPopulation );

		// Then apply the evolutionary operator to the selected
		// candidates to produce the evolved portion of the next generation.
		population = evolutionScheme.apply( population, rng );

		// Add the elite candidates to the population.
		population.addAll( elite );

		// Evaluate the population.
		return evaluatePopulation( population );
	}

	/**
	 * Notifies only the observers held by this class, one after another on the thread running the
	 * loop.
	 */
	protected void notifyPopulationChange( PopulationData<List<String>> populationData )
	{
		for( EvolutionObserver<? super List<String>> observer : observers )
		{
			observer.populationUpdate( populationData );
		}
	}

	// ------------------------------------------------------------------------------------
}
