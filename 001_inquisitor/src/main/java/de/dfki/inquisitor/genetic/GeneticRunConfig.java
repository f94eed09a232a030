/*
 * Reads the settings of a genetic optimization run from a MultiValueConfiguration into public
 * fields, which other classes read directly. Calling load fills every field and returns the same
 * instance, so it can be chained after construction. Each setting is read as a single typed value
 * under a fixed key. The runtimePerformanceCheck flag is applied after the other flags are read,
 * so it wins over them. The termination conditions are built from three keys and replace the
 * default empty list.
 */
package de.dfki.inquisitor.genetic;

import de.dfki.inquisitor.collections.CollectionUtilz;
import de.dfki.inquisitor.collections.MultiValueConfiguration;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.LoggerFactory;
import org.uncommons.watchmaker.framework.TerminationCondition;
import org.uncommons.watchmaker.framework.termination.ElapsedTime;
import org.uncommons.watchmaker.framework.termination.Stagnation;
import org.uncommons.watchmaker.framework.termination.TargetFitness;

public class GeneticRunConfig
{

	// --------------------------------------------------------------------------------------

	public MultiValueConfiguration m_geneticConfig;
	public String m_strPath2PersistentResultCache;
	public boolean m_bLowerScoreIsBetter = false;
	public boolean m_bVerbose = false;
	public boolean m_bInterruptIfException;
	/**
	 * Upper bound on how many recent winners HallOfFameEvolutionObserver keeps in each of its
	 * lists; older entries are dropped once the size exceeds it.
	 */
	public int m_iEvaluateLastWinnersCount;
	public boolean m_bWeakRefCache = false;
	public boolean m_bSingleThreaded;
	public boolean m_bConstantRandomSeed = true;
	public boolean m_bSkipGeneticRun = false;
	/**
	 * Only load sets this, and only when runtimePerformanceCheck is on; no key of its own is read
	 * for it.
	 */
	public boolean m_bRuntimeFitness = false; // pure runtime check

	public List<String> m_lIndependentParamNames;

	// --------------------------------------------------------------------------------------

	public boolean m_showMonitorGui;

	public int m_populationSize;
	public int m_eliteCount;
	public int m_firstPopulationSize;
	public int m_islandCount;
	public int m_epochLength;
	public int m_migrationCount;
	/**
	 * Empty until load replaces it with a new list of exactly three conditions.
	 */
	public List<TerminationCondition> m_lTerminationConditions = new LinkedList<TerminationCondition>();

	// --------------------------------------------------------------------------------------

	public GeneticRunConfig load( MultiValueConfiguration geneticConfig )
	{
		m_geneticConfig = geneticConfig;
		boolean bRuntimePerformanceCheck = geneticConfig.getUniqueAsBoolean( "runtimePerformanceCheck" );
		m_strPath2PersistentResultCache = geneticConfig.getUniqueAsString( "persistentCacheDir" );
		// SLF4J fills the '{}' placeholder with the cache path; the runtime-check suffix is joined
		// to the pattern by string concatenation and only when the check is on.
		LoggerFactory.getLogger( getClass() ).info( "Start with cache '{}'...." + ( bRuntimePerformanceCheck ? "(pure runtime check, runtime fitness=true)" : "" ), m_strPath2PersistentResultCache );

		m_bLowerScoreIsBetter = geneticConfig.getUniqueAsBoolean( "lowerScoreIsBetter" );
		m_bVerbose = geneticConfig.getUniqueAsBoolean( "verbose" );
		m_bInterruptIfException = geneticConfig.getUniqueAsBoolean( "interruptIfException" );
		m_iEvaluateLastWinnersCount = geneticConfig.getUniqueAsInteger( "evaluateLastWinnersCount" );
		m_showMonitorGui = geneticConfig.getUniqueAsBoolean( "showMonitorGui" );
		m_bWeakRefCache = geneticConfig.getUniqueAsBoolean( "weakRefCache" );
		m_bSingleThreaded = geneticConfig.getUniqueAsBoolean( "singleThreaded" );
		m_bConstantRandomSeed = geneticConfig.getUniqueAsBoolean( "constantRandomSeed" );
		m_bSkipGeneticRun = geneticConfig.getUniqueAsBoolean( "skipGeneticRun" );
		// Runs after lowerScoreIsBetter and skipGeneticRun are read, so these forced values
		// override whatever the configuration says for them.
		if( bRuntimePerformanceCheck )
		{
			m_bRuntimeFitness = true;
			m_bSkipGeneticRun = true;
			m_bLowerScoreIsBetter = true;
		}
		
		// TODO check input properties for errors

		m_firstPopulationSize = geneticConfig.getUniqueAsInteger( "firstPopulationSize" );
		m_populationSize = geneticConfig.getUniqueAsInteger( "populationSize" );
		m_eliteCount = geneticConfig.getUniqueAsInteger( "eliteCount" );

		m_islandCount = geneticConfig.getUniqueAsInteger( "islandCount" );
		m_epochLength = geneticConfig.getUniqueAsInteger( "epochLength" );
		m_migrationCount = geneticConfig.getUniqueAsInteger( "migrationCount" );

		// Taken from the configuration again, not from m_bLowerScoreIsBetter, so the
		// runtimePerformanceCheck override above does not change the direction the termination
		// conditions use.
		boolean bBiggerScoreIsBetter = !geneticConfig.getUniqueAsBoolean( "lowerScoreIsBetter" );
		// Stagnation stops after the configured number of generations without improvement;
		// ElapsedTime expects milliseconds, so seconds are scaled, e.g. 600 becomes 600000;
		// TargetFitness stops once the given fitness is reached in the configured direction.
		m_lTerminationConditions = CollectionUtilz.createArrayList( new TerminationCondition[] { new Stagnation( geneticConfig.getUniqueAsInteger( "maxNumImprovementGenerationsBreak" ), bBiggerScoreIsBetter ), new ElapsedTime( geneticConfig.getUniqueAsLong( "maxDurationSecondsBreak" ) * 1000L ),
				new TargetFitness( geneticConfig.getUniqueAsDouble( "targetFitnessBreak" ), bBiggerScoreIsBetter ) } );

		// The value is split at commas into a list of parameter names.
		m_lIndependentParamNames = m_geneticConfig.getUniqueAsParsedEnumString( "independentParamNames", "," );

		// Returning this lets a caller write new GeneticRunConfig().load(config) in one
		// expression.
		return this;
	}

	// --------------------------------------------------------------------------------------

}
