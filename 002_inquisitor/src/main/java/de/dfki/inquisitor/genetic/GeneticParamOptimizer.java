package de.dfki.inquisitor.genetic;

import de.dfki.inquisitor.collections.CollectionUtilz;
import de.dfki.inquisitor.collections.ConfigurationValue;
import de.dfki.inquisitor.collections.MultiValueConfiguration;
import de.dfki.inquisitor.collections.TwoValuesBox;
import de.dfki.inquisitor.exceptions.ExceptionUtils;
import de.dfki.inquisitor.math.MathUtilz;
import de.dfki.inquisitor.processes.StopWatch;
import de.dfki.inquisitor.text.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map.Entry;
import java.util.PriorityQueue;
import java.util.Random;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.slf4j.LoggerFactory;
import org.uncommons.maths.number.ConstantGenerator;
import org.uncommons.maths.number.NumberGenerator;
import org.uncommons.maths.random.MersenneTwisterRNG;
import org.uncommons.maths.random.Probability;
import org.uncommons.watchmaker.framework.CachingFitnessEvaluator;
import org.uncommons.watchmaker.framework.EvolutionEngine;
import org.uncommons.watchmaker.framework.EvolutionaryOperator;
import org.uncommons.watchmaker.framework.FitnessEvaluator;
import org.uncommons.watchmaker.framework.PopulationData;
import org.uncommons.watchmaker.framework.TerminationCondition;
import org.uncommons.watchmaker.framework.factories.AbstractCandidateFactory;
import org.uncommons.watchmaker.framework.islands.IslandEvolution;
import org.uncommons.watchmaker.framework.islands.IslandEvolutionObserver;
import org.uncommons.watchmaker.framework.islands.RingMigration;
import org.uncommons.watchmaker.framework.operators.EvolutionPipeline;
import org.uncommons.watchmaker.framework.operators.ListCrossover;
import org.uncommons.watchmaker.framework.selection.RouletteWheelSelection;
import org.uncommons.watchmaker.framework.termination.ElapsedTime;
import org.uncommons.watchmaker.framework.termination.Stagnation;
import org.uncommons.watchmaker.framework.termination.TargetFitness;

/**
 * 
 * TODO: define 'per option' independence instead of global?
 * 
 * */
public abstract class GeneticParamOptimizer {
	
	public class HallOfFameEvolutionObserver implements IslandEvolutionObserver<List<String>> {
		/**Archive of fitness => candidate for the winner of each island generation*/
		public final LinkedList<TwoValuesBox<Double,List<String>>> m_lIslandsFitness2Candidate = new LinkedList<TwoValuesBox<Double,List<String>>>();
		/** One stats instance per candidate-vector position */
		public final List<CandidateVectorValStats> m_lIslandWinnerCandidateVectorIndexValStats = new ArrayList<CandidateVectorValStats>();
		
		/**Archive of fitness => candidate for the winner of each overall generation*/
		public final LinkedList<TwoValuesBox<Double,List<String>>> m_lOverallFitness2Candidate = new LinkedList<TwoValuesBox<Double,List<String>>>();
		public final PriorityQueue<TwoValuesBox<Double,List<String>>> m_pqIslandsFitness2Candidate = new PriorityQueue<TwoValuesBox<Double,List<String>>>(Collections.reverseOrder());
		/**Archive with the best fitness => candidate of each overall generation, in reverse natural order.*/
		public final PriorityQueue<TwoValuesBox<Double,List<String>>> m_pqOverallFitness2Candidate = new PriorityQueue<TwoValuesBox<Double,List<String>>>(Collections.reverseOrder());
		
		protected List<String> m_bestFitnessCandidate;
		protected TwoValuesBox<Integer,Double> m_firstGenWithBestFitness = new TwoValuesBox<Integer,Double>(-1, -1d);
		
		/**
		 * During run, one stats instance per candidate vector position is created and gets filled with value/histogram info for winner parameters.
		 */
		protected List<CandidateVectorValStats> m_lOverallWinnerCandidateVectorIndexValStats = new ArrayList<CandidateVectorValStats>();
		
		/**
		 * Reads m_alParamNames2DiscreteValSpace of the enclosing optimizer, so this may only be
		 * constructed after init() has built it. Index i of both stats lists is vector position i.
		 */
		public HallOfFameEvolutionObserver(){
			for(Entry<String,List<String>> paramName2ValSpace: m_alParamNames2DiscreteValSpace){
				m_lIslandWinnerCandidateVectorIndexValStats.add(new CandidateVectorValStats(paramName2ValSpace.getKey()));
				m_lOverallWinnerCandidateVectorIndexValStats.add(new CandidateVectorValStats(paramName2ValSpace.getKey()));
			}
		}
		
		/**
		 * Returns overall best fitness candidate.
		 */
		public List<String> getOverallWinner(){
			return m_bestFitnessCandidate;
		}
		
		/**
		 * Returns overall best fitness generation number
		 */
		public int getOverallWinnerFirstGeneration(){
			return m_firstGenWithBestFitness.getFirst();
		}
		
		
		/**
		 * Returns overall best fitness
		 */
		public double getOverallWinnerFitness(){
			return m_firstGenWithBestFitness.getSecond();
		}

		
		/**
		 * Records each island's best candidate per generation. The queue head is the largest box
		 * under TwoValuesBox's natural order, whatever m_bLowerScoreIsBetter is. Islands evolve in
		 * parallel threads, so the calls are synchronized.
		 */
		@Override
		public synchronized void islandPopulationUpdate(int islandIndex, PopulationData<? extends List<String>> data) {
			//or just calculate average/mean and add that to the archive?
			TwoValuesBox<Double,List<String>> winnerFitness2Candidate = new TwoValuesBox<Double,List<String>>(
					(Double)data.getBestCandidateFitness(), (List<String>)data.getBestCandidate());
			m_pqIslandsFitness2Candidate.add(winnerFitness2Candidate);
			m_lIslandsFitness2Candidate.add(winnerFitness2Candidate);
			// Starts at -1 and is incremented before use, so the first value lands at index 0. A
			// candidate longer than the stats list throws IndexOutOfBoundsException.
			int i=-1;
			for(String strVal: data.getBestCandidate()){
				i++;
				CandidateVectorValStats vectorIndexValStats = m_lIslandWinnerCandidateVectorIndexValStats.get(i);
				// Only numeric values feed the mean and variance, but every value is counted in
				// the histogram. E.g. winners "0.5", "0.5", "a" give {0.5=2, a=1} and [0.5, 0.5].
				if(StringUtils.isDouble(strVal)){
					vectorIndexValStats.lParamWinnerVals.add(Double.valueOf(strVal));
				}
				CollectionUtilz.addKey2Histogram(strVal, vectorIndexValStats.hsVectorIndexValSpaceHistogram_ValName2Count);
			}
		}

		@Override
		public void populationUpdate(PopulationData<? extends List<String>> data) {
			//or just calculate average/mean and add that to the archive?
			TwoValuesBox<Double,List<String>> winnerFitness2Candidate = new TwoValuesBox<Double,List<String>>(
					(Double)data.getBestCandidateFitness(), (List<String>)data.getBestCandidate());
			m_pqOverallFitness2Candidate.add(winnerFitness2Candidate);
			m_lOverallFitness2Candidate.add(winnerFitness2Candidate);
			int i=-1;
			for(String strVal: data.getBestCandidate()){
				i++;
				CandidateVectorValStats vectorIndexValStats = m_lOverallWinnerCandidateVectorIndexValStats.get(i);
				if(StringUtils.isDouble(strVal)){
					vectorIndexValStats.lParamWinnerVals.add(Double.valueOf(strVal));
				}
				CollectionUtilz.addKey2Histogram(strVal, vectorIndexValStats.hsVectorIndexValSpaceHistogram_ValName2Count);
			}
			
			//update stats collection; with lower score is better, the first generation always counts
			if(m_bLowerScoreIsBetter ? (m_firstGenWithBestFitness.getFirst()<0 || data.getBestCandidateFitness()<m_firstGenWithBestFitness.getSecond())
					: m_firstGenWithBestFitness.getSecond()<data.getBestCandidateFitness()){
				m_firstGenWithBestFitness.setFirst(data.getGenerationNumber());
				m_firstGenWithBestFitness.setSecond(data.getBestCandidateFitness());
				m_bestFitnessCandidate = data.getBestCandidate();
			}
			
			if(m_bVerbose){
				LoggerFactory.getLogger(HallOfFameEvolutionObserver.class).info(
					"Winner out of overall generation {}, population size {}, fitness: {}, needed {}, first gen with best fitness '{}': {}, fitness standard deviation: {}, mean fitness: {}\n{}",
					data.getGenerationNumber(),
					data.getPopulationSize(),
					data.getBestCandidateFitness(),
					StopWatch.formatTimeDistance(data.getElapsedTime()),
					m_firstGenWithBestFitness.getSecond(),
					m_firstGenWithBestFitness.getFirst(),
					data.getFitnessStandardDeviation(),
					data.getMeanFitness(),
					formatCandidate(data.getBestCandidate(),true)
				);
			}
		}
		
	}
	
	/**
	 * The candidate IS the list of parameter VALUES.
	 */
	public class ParamCandidateFactory extends AbstractCandidateFactory<List<String>> {
		/**
		 * Draws one value uniformly per parameter, in vector order.
		 */
		@Override
		public List<String> generateRandomCandidate(Random rng) {
			List<String> lCandidate = new ArrayList<String>(m_lhsParamNames2DiscreteValSpace.size());
			
			for(Entry<String,List<String>> name2alphabet: m_lhsParamNames2DiscreteValSpace.entrySet()){
				// An empty value space makes nextInt throw IllegalArgumentException.
				lCandidate.add(name2alphabet.getValue().get(rng.nextInt(name2alphabet.getValue().size())));
			}
			
			// Runs before the gods, so they see the final independent values. A god may return a
			// different list, which then becomes the candidate.
			replaceIndependentParamValsWithBestOnes(lCandidate);
			
			//fact check via gods
			for(GeneticParamOptimizerGod god: getEvolutionaryGods()){
				lCandidate = god.proofInitialCandidate(lCandidate);
			}
			
			return lCandidate;
		}
	}
	

	/**
	 * The histogram is a LinkedHashMap, so values print in first-seen order.
	 */
	protected static class CandidateVectorValStats {
		public LinkedHashMap<String, Integer> hsVectorIndexValSpaceHistogram_ValName2Count = new LinkedHashMap<String, Integer>();
		public List<Double> lParamWinnerVals = new ArrayList<Double>();//used when param is double-castable
		public String strVectorIndexName = ""; //param name
		
		public CandidateVectorValStats(String vectorIndexName){
			strVectorIndexName = vectorIndexName;
		}
	}
	
	/**
	 * In runtime mode the fitness is the wall-clock milliseconds spent in calculateFitness. Its
	 * return value is discarded, and the same candidate can score differently on each call.
	 * Checked exceptions are wrapped because getFitness cannot declare them.
	 */
	public class ParamFitnessEvaluator implements FitnessEvaluator<List<String>> {

		@Override
		public double getFitness(List<String> candidate, List<? extends List<String>> population) {
			try{
				if(m_bRuntimeFitness){
					long lStartTime = System.currentTimeMillis();
					double dFitness = calculateFitness(candidate, population);//ignore unused
					return System.currentTimeMillis() - lStartTime;//runtime score, lower runtime is better
				}else{
					return calculateFitness(candidate, population);//score bigger is better, if not set via setLowerScoreIsBetter(true)
				}
			}catch(Exception e){
				throw new RuntimeException(e);
			}
		}

		@Override
		public boolean isNatural() {
			// Watchmaker reads this to decide whether higher fitness is better. It must stay the
			// inverse of m_bLowerScoreIsBetter, which runtimeFitness() sets to true.
			return !m_bLowerScoreIsBetter;
		}

	}

	/**make sure, this class has no state, i.e. can be used for several threads*/
	public class RecoParamMutation implements EvolutionaryOperator<List<String>>{

		protected final NumberGenerator<Probability> mutationProbability;
	    
	    /**
	     * @param mutationProbability Determines how often random mutations occur.  A probability
	     * of 1 means that a mutation is performed on every selected candidate type during
	     * breeding. A probability of 0 means that candidates are passed through without
	     * any mutations.  This parameter must be between these two extremes.
	     */
	    public RecoParamMutation(NumberGenerator<Probability> mutationProbability){
	        this.mutationProbability = mutationProbability;
	    }


	    /**
	     * @param mutationProbability Determines how often random mutations occur.  A probability
	     * of 1 means that a mutation is performed on every selected candidate type during
	     * breeding. A probability of 0 means that candidates are passed through without
	     * any mutations.  This parameter must be between these two extremes.
	     */
	    public RecoParamMutation(Probability mutationProbability){
	        this(new ConstantGenerator<Probability>(mutationProbability));
	    }

		@Override
	    public List<List<String>> apply(List<List<String>> selectedCandidates, Random rng){
			List<List<String>> mutatedPopulation = new ArrayList<List<String>>(selectedCandidates.size());
	        for (List<String> candidate : selectedCandidates){
	            mutatedPopulation.add(mutateCandidate(candidate, rng));
	        }
	        return mutatedPopulation;
	    }
		
		/**
		 * Works on a copy so the selected candidate itself is left unchanged. Each position
		 * mutates on its own with the given probability and may draw the value it already had.
		 * With 0.1 and 5 params, about 0.5 positions change per candidate on average.
		 */
		protected List<String> mutateCandidate(List<String> candidate,  Random rng){
			ArrayList<String> lMutant = new ArrayList<String>(candidate);
	        for (int i=0; i < candidate.size(); i++){
	            if (mutationProbability.nextValue().nextEvent(rng)){
	            	//mutate, params are not independent
	            	List<String> alphabet = m_alParamNames2DiscreteValSpace.get(i).getValue();
	                lMutant.set(i,alphabet.get(rng.nextInt(alphabet.size())));
	            }
	        }
	        
	        //remove again all vector positions which should always be best independent parameter value
	        replaceIndependentParamValsWithBestOnes(lMutant);
	        
	        return lMutant;
	    }
	}

	/** If true, every parameter is treated as independent and optimized by looping over its values only */
	protected boolean m_bAllParamsIndependent = false;
	
	protected boolean m_bConstantRandomSeed = true;
	/**
	 * Assures that {@link #init()} runs its initialization only once, also in case of several external calls.
	 */
	protected boolean m_bInitialized = false;
	/**
	 * If the minimal value is best, i.e. the fitness gets better when the score decreases.
	 */
	protected boolean m_bLowerScoreIsBetter = false;
	protected boolean m_bRuntimeFitness = false;
	
	/** Whether the evolution engines run single threaded*/
	protected boolean m_bSingleThreaded;
	
	/** If true, the best values already found for independent parameters are inserted into the candidates
	 * during the independent parameter check*/
	protected boolean m_bUseOptimizedParamsDuringIndependentParamsCheck = false;
	protected boolean m_bVerbose = false;
	/**
	 * If true, the weak reference based {@link CachingFitnessEvaluator} is used instead of the persistent
	 * result cache.
	 */
	protected boolean m_bWeakRefCache = false;
	
	/**
	 * Stays null until optimizeParams() has run.
	 */
	protected FitnessEvaluator<List<String>> m_cachedFitnessEvaluator;
	protected int m_eliteCount;
	protected int m_epochLength;
	protected int m_firstPopulationSize;
	
	protected MultiValueConfiguration m_geneticConfig;
	protected HallOfFameEvolutionObserver m_hallOfFameObserver;
	/** inverse m_alParamNames2DiscreteValSpace */
	protected HashMap<String,Integer> m_hsParamName2VectorPosition = new HashMap<String, Integer>();
	protected int m_islandCount;
	
	protected List<String> m_lCandidateWithBestIndependentParamValues = new ArrayList<String>();
	protected List<GeneticParamOptimizerGod> m_lGods = new LinkedList<GeneticParamOptimizerGod>();
	/** Here, the order is defined for the 'vector' or normalized 'paramcandidate' position
	 * But be aware that independent parameters always get the best found value inserted after
	 * hte init successfully ran over all values for the param.
	 *@see getVectorIndex4Param(String strParamName) */
	protected LinkedHashMap<String,List<String>> m_lhsParamNames2DiscreteValSpace;
	protected List<TerminationCondition> m_lTerminationConditions = new LinkedList<TerminationCondition>();
	protected int m_migrationCount;
	protected int m_populationSize;
	
	protected String m_strMessageString4ProcessUpdateLog = "";
	protected String m_strPath2PersistentResultCache;
	
	protected ArrayList<Entry<String,List<String>>> m_alParamNames2DiscreteValSpace;
	
	
	/**
	 * Adds a god that proofs candidates, takes part in the evolution pipeline and observes the evolution.
	 */
	public GeneticParamOptimizer addEvolutionGod(GeneticParamOptimizerGod evolutionGod) {
		m_lGods.add(evolutionGod);
		return this;
	}
	
	public GeneticParamOptimizer addTerminationCondition(TerminationCondition terminationCondition) {
		m_lTerminationConditions.add(terminationCondition);
		return this;
	}
	
	/**
	 * With no argument this means true. Only the first argument is used.
	 */
	public GeneticParamOptimizer allParamsIndependent(boolean... allParamsIndependent){
		m_bAllParamsIndependent = true;
		if(allParamsIndependent!=null && allParamsIndependent.length>0){
			m_bAllParamsIndependent = allParamsIndependent[0];
		}
		return this;
	}

	/**
	 * Shows the parameter name associted with it's value and the histogram around it and it's entropy difference
	 * to other parameters.
	 */
	public String formatCandidate(List<String> candidate, boolean bVerbose){
		// The candidate, parameter entries and stats are walked in lockstep. The stats iterator
		// only advances in verbose mode, and a candidate longer than the parameter list throws
		// NoSuchElementException.
		init();
		LinkedHashMap<String,String> hsParamName2Value = new LinkedHashMap<String,String>();
		LinkedHashMap<String,String> hsParamName2ValueWithStats = new LinkedHashMap<String,String>();
		Iterator<String> itCandidate = candidate.iterator();
		Iterator<CandidateVectorValStats> itOverallWinnerCandidateVectorIndexValStats = m_hallOfFameObserver.m_lOverallWinnerCandidateVectorIndexValStats.iterator();
		Iterator<Entry<String,List<String>>> itParamNames2DiscreteValSpace = m_alParamNames2DiscreteValSpace.iterator();
		//param stats strings, sorted by impact entropy, highest first
		PriorityQueue<TwoValuesBox<Double,String>> qImpact2ParamStatsString = new PriorityQueue<TwoValuesBox<Double,String>>(13, Collections.reverseOrder());
		while(itCandidate.hasNext()){
			Entry<String,List<String>> paramName2Valspace = itParamNames2DiscreteValSpace.next();
			String strParamName = paramName2Valspace.getKey();
			String strParamValue = itCandidate.next();
			hsParamName2Value.put(strParamName, strParamValue);
			if(bVerbose){
				CandidateVectorValStats candidateVectorIndexValStats = itOverallWinnerCandidateVectorIndexValStats.next();
				
				@SuppressWarnings("null")
				DescriptiveStatistics statistics = new DescriptiveStatistics(CollectionUtilz.convertToSimpleDouble(candidateVectorIndexValStats.lParamWinnerVals));
				List<String> lValspace4Param = paramName2Valspace.getValue();
				Double dImpactEntropy = null;
				//impact entropy 0 = parameter is highly valuable. To make this consistent with and easy to compare with other values,
				//								we calculate 1-entropy => way easier to compare and intuitive
				
				try{
					//values that are not castable into Double values lead to a NumberFormatException
					
					//calculate impact/deviation
					double dLower = CollectionUtilz.getMinNumberEntry(lValspace4Param);
					// Per the comment above, a non-numeric value space throws
					// NumberFormatException here, which leads to the String-valued branch below.
					double dHigher = CollectionUtilz.getMaxNumberEntry(lValspace4Param);
					Double dImpactDeviation = MathUtilz.impactDeviation(candidateVectorIndexValStats.lParamWinnerVals, dLower, dHigher);		
					//show with max 2 numbers after comma (no problem to use Double, just precision problems to expect)
					dImpactDeviation = MathUtilz.round(dImpactDeviation, 2)*100;
					String strImpactDeviationLabel = (dImpactDeviation<0)?
							"% deviation impact (negative=>possibly more than one good value)":"% deviation impact";
					
					//calculate impact/absolute impactEntropy
					dImpactEntropy = 1-MathUtilz.entropy4HistogramValues(true,candidateVectorIndexValStats.hsVectorIndexValSpaceHistogram_ValName2Count.values());
					
					dImpactEntropy = MathUtilz.round(dImpactEntropy, 2);//show with max 2 numbers after comma (no problem to use Double, just precision problems to expect)
					String strHistogram = candidateVectorIndexValStats.strVectorIndexName+"="+candidateVectorIndexValStats.hsVectorIndexValSpaceHistogram_ValName2Count.toString();
					hsParamName2ValueWithStats.put(strParamName, strParamValue+" << "+"(mean:"+
							StringUtils.beautifyNumber(Double.isNaN(statistics.getMean())?candidateVectorIndexValStats.lParamWinnerVals.get(0):statistics.getMean(),2)+" "+
							"variance:"+StringUtils.beautifyNumber(Double.isNaN(statistics.getPopulationVariance())?0:statistics.getPopulationVariance(),2)+" "+
							"standardDeviation:"+StringUtils.beautifyNumber(Double.isNaN(statistics.getStandardDeviation())?0:statistics.getStandardDeviation(),2)+
							" out of "+candidateVectorIndexValStats.lParamWinnerVals.size()+" winners. "+
							dImpactDeviation+
							strImpactDeviationLabel+
							". Histogram:"+strHistogram+")");
				}catch(Exception e){
					// Only NumberFormatException causes fall back to String formatting. Everything
					// else propagates.
					if(!(ExceptionUtils.getCause(e) instanceof NumberFormatException)){
						throw e;//rethrow any exception which is not NumberFormatException
					}
					
					//we are no values that are Doubles, no statistics values to show...
					
					//calculate impact/absolute impactEntropy, independent if we have Doubles or Strings
					dImpactEntropy = 1-MathUtilz.entropy4HistogramValues(true,candidateVectorIndexValStats.hsVectorIndexValSpaceHistogram_ValName2Count.values());
					
					dImpactEntropy = MathUtilz.round(dImpactEntropy, 2);//show with max 2 numbers after comma (no problem to use Double, just precision problems to expect)
					String strHistogram = candidateVectorIndexValStats.strVectorIndexName+"="+candidateVectorIndexValStats.hsVectorIndexValSpaceHistogram_ValName2Count.toString();
					hsParamName2ValueWithStats.put(strParamName, strParamValue+" << "+"(discrete String values, out of "+
							//sum() returns a double, shown as count
							(int)MathUtilz.sum(candidateVectorIndexValStats.hsVectorIndexValSpaceHistogram_ValName2Count.values())+" winners. "+
							"Histogram:"+strHistogram+")");
				}
				
				//provide for impact sorted output
				String strParamNameLabel = strParamName;
				if(getIndependentParamNames()!=null && getIndependentParamNames().contains(strParamName)){
					strParamNameLabel += "(independent constant)";
				}
				qImpact2ParamStatsString.add(new TwoValuesBox<Double,String>(dImpactEntropy, strParamNameLabel+"="+hsParamName2ValueWithStats.get(strParamName)));
			}
		}
		
		String strFinal = hsParamName2Value.toString();
		if(bVerbose){
			//sort
			int i=-1;
			while(!qImpact2ParamStatsString.isEmpty()){
				i++;
				TwoValuesBox<Double,String> impact2ParamStatsString = qImpact2ParamStatsString.poll();
				Double dImpactEntropy = impact2ParamStatsString.getFirst();
				// The rank i starts at 0, and e.g. 0.87 prints as "87 % entropy impact".
				strFinal += "\n"+i+": "+StringUtils.beautifyNumber(dImpactEntropy*100,0)+" % entropy impact: "+impact2ParamStatsString.getSecond();
				
			}
			
		}
		return strFinal;
	}

	/** Returns an unmodifiable view of the registered gods.*/
	public List<GeneticParamOptimizerGod> getEvolutionaryGods() {
		return Collections.unmodifiableList(m_lGods);
	}
	
	public FitnessEvaluator<List<String>> getFitnessEvaluator() {
		return m_cachedFitnessEvaluator;
	}
	public HallOfFameEvolutionObserver getHallOfFame() {
		init();
		return m_hallOfFameObserver;
	}

	public String getMessageString4ProcessUpdateLog() {
		return m_strMessageString4ProcessUpdateLog;
	}

	/**
	 * Needs init() to have run. The result is the product of the value space sizes of the
	 * non-independent params, e.g. sizes 3, 4 and 5 with the 4 independent give 15. The int
	 * product wraps past Integer.MAX_VALUE.
	 */
	public int getNonIndependentPermutationCount(){
		List<String> lIndependentParams = getIndependentParamNames();
		
		//calculate upper bound permutation count
		int iPermutations = 1;
		for(Entry<String,List<String>> strAtt2Vals: m_lhsParamNames2DiscreteValSpace.entrySet()){
			if(lIndependentParams.contains(strAtt2Vals.getKey())){
				continue;
			}
			iPermutations = iPermutations * strAtt2Vals.getValue().size();
		}
		return iPermutations;
	}
	
	/**
	 * @return The param name at the index position. The order is the same as in the candidate vectors
	 * passed to calculateFitness.
	 */
	public String getParamName(int paramVectorPosition){
		return getParamName2DiscreteValSpace(paramVectorPosition).getKey();
	}
	/**
	 * @return The param name -> param values at the index position. The order is the same as in the candidate vectors
	 * passed to calculateFitness.
	 */
	public Entry<String,List<String>> getParamName2DiscreteValSpace(int paramVectorPosition){
		//this complex magic needs to be called only once. Because in the other case, the order of this population map
		//would change and so the vector position - which is now the value list index position in this arraylist
		init();
		return m_alParamNames2DiscreteValSpace.get(paramVectorPosition);
	}

	public LinkedHashMap<String,List<String>> getParamNames2DiscreteValSpaces(){
		init();
		return m_lhsParamNames2DiscreteValSpace;
	}
	
	/**
	 * @return The param values at the index position. The order is the same as in the candidate vectors
	 * passed to calculateFitness.
	 */
	public List<String> getParamValues(int paramVectorPosition){
		return getParamName2DiscreteValSpace(paramVectorPosition).getValue();
	}
	/**
	 * @return The vector index/position for the provided param name or null,
	 * 				if the param is unknown/not supported by the {@link #getParamNames2DiscreteValSpaces()}
	 */
	public Integer getVectorIndex4Param(String paramName){
		init();
		return m_hsParamName2VectorPosition.get(paramName);
	}
	
	public List<String> optimizeParams() throws Exception{
		long lStartTime = System.currentTimeMillis();
		init();
		
		ParamCandidateFactory factory = new ParamCandidateFactory();
		List<EvolutionaryOperator<List<String>>> lEvolutionaryOperators = new LinkedList<EvolutionaryOperator<List<String>>>();
		// Fixed mutation probability of 0.1 per vector position.
		lEvolutionaryOperators.add(new RecoParamMutation(new Probability(0.1)));
		lEvolutionaryOperators.add(new ListCrossover());
		// Gods also run as pipeline operators, after mutation and crossover, since the pipeline
		// applies operators in list order.
		lEvolutionaryOperators.addAll(getEvolutionaryGods());
		EvolutionPipeline pipeline = new EvolutionPipeline(lEvolutionaryOperators);
		
		int iPermutations = getNonIndependentPermutationCount();
		
		// Runtime scores are never cached, since a cache would return the first measured time for
		// a candidate instead of measuring again.
		if(m_bRuntimeFitness){
			m_cachedFitnessEvaluator = new ParamFitnessEvaluator();
		}else{
			if(m_bWeakRefCache){
				m_cachedFitnessEvaluator = new CachingFitnessEvaluator<List<String>>(new ParamFitnessEvaluator());
			}else{
				// The persistent cache keys candidates by their string form. The CSV columns are
				// the parameter names in vector order.
				m_cachedFitnessEvaluator = (new CachingFitnessEvaluatorWrapper<List<String>>(new ParamFitnessEvaluator())).
						setStringKeys(true).
						setPersist(m_strPath2PersistentResultCache, true).
						setLogMessageString(getMessageString4ProcessUpdateLog()).
						setPermutationCount(iPermutations).
						setCreateCsv4Results(m_strPath2PersistentResultCache+"/cachedResults.csv",
								new LinkedList<>(m_lhsParamNames2DiscreteValSpace.keySet()));
			}
		}
		
		Random rng;
		if(m_bConstantRandomSeed){
			// A fixed seed yields the same random sequence on each run.
			rng = new MersenneTwisterRNG("1234567812345678".getBytes("UTF-8"));//this way we always have the same results
		}else{
			rng = new MersenneTwisterRNG();
		}
		
    	//check all independent parameters in single calls to overwrite wrong default settings
		if(m_bAllParamsIndependent){
			int iValueCount = m_alParamNames2DiscreteValSpace.stream().mapToInt(entry->entry.getValue().size()).sum();
			LoggerFactory.getLogger(GeneticParamOptimizer.class).info(
				"All parameters are marked as independent, will loop over {} values", iValueCount);
		}
    	// This must run before any evolution, because ParamCandidateFactory and RecoParamMutation
    	// both overwrite positions from m_lCandidateWithBestIndependentParamValues, and that list
    	// is only filled here. It also needs m_cachedFitnessEvaluator set above, since it scores
    	// candidates through getFitnessEvaluator().
    	optimizeIndependentParams();
    	// With all parameters independent no evolution takes place. The result is the combination
    	// of per-parameter best values found one at a time.
    	if(m_bAllParamsIndependent){
        	List<String> proofedBestCandidate = m_lCandidateWithBestIndependentParamValues;
    		for(GeneticParamOptimizerGod godObserver: getEvolutionaryGods()){
        		proofedBestCandidate = godObserver.proofInitialCandidate(proofedBestCandidate);
        	}
    		LoggerFactory.getLogger(GeneticParamOptimizer.class).info(
    			"Best runtime candidate: {}",formatCandidate(proofedBestCandidate, false));
    		LoggerFactory.getLogger(GeneticParamOptimizer.class).info(
        			"...finished. Needed {}", StopWatch.formatTimeDistance(System.currentTimeMillis()-lStartTime));
    		
    		return proofedBestCandidate;
    	}
    	
    	LinkedHashMap<String,Integer> hsNonIndependenParamsWithMultipleVals = new LinkedHashMap<String,Integer>();
    	//only show multi value params
    	for(Entry<String,List<String>> paramName2ValList: m_lhsParamNames2DiscreteValSpace.entrySet()){
    		int iNumOfVals = m_lhsParamNames2DiscreteValSpace.get(paramName2ValList.getKey()).size();
    		if(iNumOfVals>1){
    			hsNonIndependenParamsWithMultipleVals.put(paramName2ValList.getKey(), iNumOfVals);
    		}
    	}
		//remove independent parameters
		for(String strIndependentAtt: getIndependentParamNames()){
			hsNonIndependenParamsWithMultipleVals.remove(strIndependentAtt);
		}
    	
		LoggerFactory.getLogger(GeneticParamOptimizer.class).info(
	        "Start genetic optimization of {} possible vector permutations (without vector uniforming/cleaning steps) from {} different nonindependent parameters: {}",
	        StringUtils.beautifyNumber(iPermutations),
	        hsNonIndependenParamsWithMultipleVals.size(),
	        hsNonIndependenParamsWithMultipleVals
		);
		
	     List<String> lLastGenerationWinnerParamSet;
	     // Only with more than one island are epochLength and migrationCount used. All islands
	     // share the same factory, pipeline, evaluator and rng instance.
	     if(m_islandCount>1){
	    	LinkedList<EvolutionEngine<List<String>>> llIslandEvolutions = new LinkedList<EvolutionEngine<List<String>>>();
	 		for(int i=0;i<m_islandCount;i++){
	 			NonShrinkingGenerationalEvolutionEngine<List<String>> subEngine = new NonShrinkingGenerationalEvolutionEngine<List<String>>(
	 					factory,
	 					pipeline,
	 					m_cachedFitnessEvaluator,
	 					new RouletteWheelSelection(),
	 					rng,
	 					m_populationSize
	 				);
	 			subEngine.setSingleThreaded(m_bSingleThreaded);
				llIslandEvolutions.add(subEngine);
	 		}
	 		IslandEvolution<List<String>> engine = new IslandEvolution<List<String>>(
	 				llIslandEvolutions, new RingMigration(),
	 				!m_bLowerScoreIsBetter,
	 				rng);
	 		engine.addEvolutionObserver(m_hallOfFameObserver);
	 		for(GeneticParamOptimizerGod godObserver: getEvolutionaryGods()){
	 			engine.addEvolutionObserver(godObserver);
	     	}
	 		// m_firstPopulationSize goes to evolve(), while m_populationSize goes to each engine's
	 		// constructor.
	 		lLastGenerationWinnerParamSet = engine.evolve(m_firstPopulationSize, m_eliteCount, m_epochLength, m_migrationCount, m_lTerminationConditions.toArray(new TerminationCondition[0]));
	 		LoggerFactory.getLogger(GeneticParamOptimizer.class).info(
	 				"Stopped because of following satisfied termination conditions: {}", engine.getSatisfiedTerminationConditions());
	     }else{
	    	NonShrinkingGenerationalEvolutionEngine<List<String>> engine = new NonShrinkingGenerationalEvolutionEngine<List<String>>(
	    				factory,
	 					pipeline,
	 					m_cachedFitnessEvaluator,
	 					new RouletteWheelSelection(),
	 					rng,
	 					m_populationSize
	 			);
	 		engine.setSingleThreaded(m_bSingleThreaded);
	 		engine.addEvolutionObserver(m_hallOfFameObserver);
	 		for(GeneticParamOptimizerGod godObserver: getEvolutionaryGods()){
	 			engine.addEvolutionObserver(godObserver);
	     	}
	 		lLastGenerationWinnerParamSet = engine.evolve(m_firstPopulationSize, m_eliteCount, m_lTerminationConditions.toArray(new TerminationCondition[0]));
	 		LoggerFactory.getLogger(GeneticParamOptimizer.class).info(
	 				"Stopped because of following satisfied termination conditions: {}", engine.getSatisfiedTerminationConditions());
	     }
	     
	     // The result is the hall-of-fame best over all generations, which may come from an
	     // earlier generation than the last one. When higher is better, it stays null if no
	     // generation had a best fitness above -1.
	     List<String> lOverallGenerationsWinnerParamSet = m_hallOfFameObserver.getOverallWinner();
	     //get best fitness in all generations
	     LoggerFactory.getLogger(GeneticParamOptimizer.class).info(
	    		 "Hopefully a super parameter set, fitness {}, firstGen {}: {}",
	    		 m_hallOfFameObserver.getOverallWinnerFitness(),
	    		 m_hallOfFameObserver.getOverallWinnerFirstGeneration(),
	    		 formatCandidate(lOverallGenerationsWinnerParamSet, true));
	     
	     LoggerFactory.getLogger(GeneticParamOptimizer.class).info(
				"...finished. Needed {}", StopWatch.formatTimeDistance(System.currentTimeMillis()-lStartTime));
	     
	     return lOverallGenerationsWinnerParamSet;
	}

	public List<String> optimizeParams(MultiValueConfiguration geneticConfig) throws Exception{
		setConfig(geneticConfig);
		return optimizeParams();
	}
	
	/**
	 * This also/naturally! sets the params as 'independent', so that the independent param
	 * values are not mucked around with in the following {@link #optimizeParams()} run.
	 * TODO shouldn't this be refactored and splitted into different params which have different priority??
	 * This would lead to less confusion and bigger flexibility
	 * */
	public GeneticParamOptimizer runtimeFitness(boolean... allParamsIndependent){
		// Sets all params independent unless the first argument says otherwise, disables the use
		// of already optimized values, and minimizes the score because less runtime is better.
		m_bRuntimeFitness = true;
		m_bAllParamsIndependent = true;
		setUseOptimizedParamsDuringIndependentParamsCheck(false);
		if(allParamsIndependent!=null && allParamsIndependent.length>0){
			m_bAllParamsIndependent = allParamsIndependent[0];
		}
		//runtime optimum is the faster one
		setLowerScoreIsBetter(true);
		return this;
	}
	
	/**
	 * Order matters here. allParamsIndependent() takes the config value, but runtimeFitness()
	 * called afterwards sets all params independent again, forces lower-is-better, and turns the
	 * optimized-params flag from the config off.
	 */
	public GeneticParamOptimizer setConfig(MultiValueConfiguration geneticConfig){
		m_geneticConfig = geneticConfig;
		
		boolean bRuntimePerformanceCheck = geneticConfig.getUniqueAsBoolean("runtimePerformanceCheck");
		String strCachePath = geneticConfig.getUniqueAsString("persistentCacheDir");
		
		LoggerFactory.getLogger(getClass()).info("Start with cache '{}'...."+
				(bRuntimePerformanceCheck?"(pure runtime check, runtime fitness=true)":""), strCachePath);
		
		//parse and put into instance
		setLowerScoreIsBetter(geneticConfig.getUniqueAsBoolean("lowerScoreIsBetter")).
		setVerbose(geneticConfig.getUniqueAsBoolean("verbose")).
		setPersistentResultCache(strCachePath).
		setWeakReferenceFitnessEvalCache(geneticConfig.getUniqueAsBoolean("weakRefCache")).
		setSingleThreaded(geneticConfig.getUniqueAsBoolean("singleThreaded"));
	
		setUseOptimizedParamsDuringIndependentParamsCheck(geneticConfig.getUniqueAsBoolean("useOptimizedParamsDuringIndependentParamsCheck"));
		setConstantRandomSeed(geneticConfig.getUniqueAsBoolean("constantRandomSeed"));
		setMessageString4ProcessUpdateLog("'"+getClass()+"' ");
		
		allParamsIndependent(geneticConfig.getUniqueAsBoolean("allParamsIndependent"));
		if(bRuntimePerformanceCheck){
			runtimeFitness();//decide now, if this has to be done upfront of initalization or not...
		}
			
		setFirstPopulationSize(geneticConfig.getUniqueAsInteger("firstPopulationSize"));
		setPopulationSize(geneticConfig.getUniqueAsInteger("populationSize"));
		setEliteCount(geneticConfig.getUniqueAsInteger("eliteCount"));
		/** configure island parameter*/
		setIslandCount(geneticConfig.getUniqueAsInteger("islandCount"));
		//we need at least these two values to really run in island mode, thus with epochLength>1
		setEpochLength(geneticConfig.getUniqueAsInteger("epochLength"));
		setMigrationCount(geneticConfig.getUniqueAsInteger("migrationCount"));
		
		//exit conditions
		//FIXME double checken, ob island hier gut funzt!!
		boolean bBiggerScoreIsBetter = !geneticConfig.getUniqueAsBoolean("lowerScoreIsBetter");
		setTerminationConditions(
			new Stagnation(
				geneticConfig.getUniqueAsInteger("maxNoImprovementGenerationsBreak"),
				bBiggerScoreIsBetter
			),
			new ElapsedTime(
				geneticConfig.getUniqueAsLong("maxDurationSecondsBreak")*1000
			),
			new TargetFitness(
				geneticConfig.getUniqueAsDouble("targetFitnessBreak"),
				bBiggerScoreIsBetter
			)
		);
		
		return this;
	}

	/**
	 * If true, the {@link MersenneTwisterRNG} is created with a constant seed, so that runs are reproducible.
	 */
	public GeneticParamOptimizer setConstantRandomSeed(boolean constantRandomSeed){
		m_bConstantRandomSeed = constantRandomSeed;
		return this;
	}
	public GeneticParamOptimizer setEliteCount(int eliteCount){
		m_eliteCount = eliteCount;
		return this;
	}
	public GeneticParamOptimizer setEpochLength(int epochLength){
		m_epochLength = epochLength;
		return this;
	}
	public GeneticParamOptimizer setFirstPopulationSize(int firstPopulationSize){
		m_firstPopulationSize = firstPopulationSize;
		return this;
	}
	public GeneticParamOptimizer setIslandCount(int islandCount){
		m_islandCount = islandCount;
		return this;
	}
	
	/**
	 * Whether the fitness scorer results follow the natural order, taking bigger numbers as better or not following
	 * the natural order, taking higher numbers as worse.<br/>
	 * In this context this is important finding the best setting regarding the lowest score
	 * (minimization problems, i.e. finding the fastest runtime).
	 */
	public GeneticParamOptimizer setLowerScoreIsBetter(boolean bLowerScoreIsBetter){
		m_bLowerScoreIsBetter = bLowerScoreIsBetter;
		return this;
	}
	public GeneticParamOptimizer setMessageString4ProcessUpdateLog(String messageString4ProcessUpdateLog) {
		m_strMessageString4ProcessUpdateLog = messageString4ProcessUpdateLog;
		return this;
	}
	public GeneticParamOptimizer setMigrationCount(int migrationCount){
		m_migrationCount = migrationCount;
		return this;
	}
	public GeneticParamOptimizer setPersistentResultCache(String path2PersistentResultCache) {
		m_strPath2PersistentResultCache = path2PersistentResultCache;
		return this;
	}
	public GeneticParamOptimizer setPopulationSize(int populationSize) {
		m_populationSize = populationSize;
		return this;
	}
	public GeneticParamOptimizer setSingleThreaded(boolean singleThreaded) {
		m_bSingleThreaded = singleThreaded;
		return this;
	}
	/**
	 * Replaces the whole list, including conditions added earlier with addTerminationCondition().
	 */
	public GeneticParamOptimizer setTerminationConditions(TerminationCondition... terminationConditions){
		m_lTerminationConditions = CollectionUtilz.createArrayList(terminationConditions);
		return this;
	}
	
	public GeneticParamOptimizer setUseOptimizedParamsDuringIndependentParamsCheck(
			boolean useOptimized){
		m_bUseOptimizedParamsDuringIndependentParamsCheck = useOptimized;
		return this;
	}
	
	public GeneticParamOptimizer setVerbose(boolean verbose){
		m_bVerbose = verbose;
		return this;
	}
	
	/**
	 * If true, the weak reference based {@link CachingFitnessEvaluator} is used instead of the persistent
	 * result cache.
	 */
	public GeneticParamOptimizer setWeakReferenceFitnessEvalCache(boolean weakRefCache) {
		m_bWeakRefCache = weakRefCache;
		return this;
	}
	
	/**
	 * Calculates the fitness of a candidate, i.e. a list of parameter values in vector order.<br/>
	 * <b>Do not</b> change the candidate state inside this method!<br/>
	 * The population may be null, e.g. during the independent parameter check.<br/>
	 * Bigger values are better, unless {@link #setLowerScoreIsBetter(boolean)} is set to true.
	 */
	protected abstract double calculateFitness(List<String> candidate, List<? extends List<String>> population) throws Exception;

	/**
	 * Reads the parameter names and their discrete value spaces from the 'paramNames2DiscreteValSpaces'
	 * configuration section. Override this to provide them in another way.
	 */
	protected LinkedHashMap<String, List<String>> createParamNames2DiscreteValSpaces() {
		if(m_geneticConfig==null){
			throw new IllegalStateException("Config is null. Set it with setConfig(..) before you start optimization or" +
					" implement your own createParamNames2DiscreteValSpaces() method.");
		}
		LinkedHashMap<String, List<String>> hsParamNames2DiscreteValSpace = new LinkedHashMap<String, List<String>>();
		MultiValueConfiguration paramNames2ValSpaces =
				m_geneticConfig.<MultiValueConfiguration>getUniqueAsConfiguration("paramNames2DiscreteValSpaces");
		// The entry order in the configuration section becomes the candidate vector order. Values
		// are split at commas.
		for(Entry<String,ConfigurationValue> paramName2ValSpace: paramNames2ValSpaces.entryList()){
			String strParamName = paramName2ValSpace.getKey();
			
			List<String> lValues = paramName2ValSpace.getValue().<String>getAsParsedEnumString(",");
			hsParamNames2DiscreteValSpace.put(strParamName, lValues);
		}
		return hsParamNames2DiscreteValSpace;
	}


	/** Override this method and return arraylist, if you desire order, or any other collection if you do not desire
	 * order, to predefine those param names that must not be permuatated, but instead be only looped over */
	protected List<String> getIndependentParamNames() {
		if(m_geneticConfig==null){
			throw new IllegalStateException("Config is null. Set it with setConfig(..) before you start optimization or" +
					" implement your own getIndependentParamNames() method.");
		}
		List<String> lCommaSeparatedStrings = m_geneticConfig.<String>getUniqueAsParsedEnumString("independentParamNames",",");
		return lCommaSeparatedStrings;
	}

	/** Some calculation steps are done when they are needed for the first time, i.e. if a simple getter gets called.
	 * This method gets called from the getter-collaborating methods like{@link #optimizeParams()} etc
	 * to prevent running init code twice.*/
	protected GeneticParamOptimizer init() {
		// The flag is set before the work is done. A recursive call from
		// createParamNames2DiscreteValSpaces() through a getter therefore returns at once instead
		// of looping. An exception thrown below leaves the object marked as initialized with its
		// fields unset.
		if(m_bInitialized){
			return this;
		}
		m_bInitialized = true;
		
		//init or reset/refetch stuff
		m_lhsParamNames2DiscreteValSpace = createParamNames2DiscreteValSpaces();
		// This snapshot of the entry order defines the candidate vector positions. Every
		// candidate, stats list and m_hsParamName2VectorPosition index depends on it, so it must
		// be built only once.
		m_alParamNames2DiscreteValSpace = new ArrayList<Entry<String,List<String>>>(m_lhsParamNames2DiscreteValSpace.entrySet());
		int i=0;
		for(Entry<String,List<String>> paramName2ValSpace: m_alParamNames2DiscreteValSpace){
			m_hsParamName2VectorPosition.put(paramName2ValSpace.getKey(), i++);
		}
		
		// Created last, because its constructor reads m_alParamNames2DiscreteValSpace and needs
		// one stats slot per vector position.
		m_hallOfFameObserver = new HallOfFameEvolutionObserver();
		return this;
	}

	/**
	 * e.g. grid search, so these values must not be considered in the auto opt run,
	 *  only a default start value should be set*/
	protected void optimizeIndependentParams() throws Exception {
		init();
		List<String> lCandidateWithDefaults = new ArrayList<String>(m_alParamNames2DiscreteValSpace.size());
		//populate with defaults for all params at all positions of the param vector
		for(Entry<String,List<String>> paramName2ValSpace: m_alParamNames2DiscreteValSpace){
			// Index 0 of each value space is the default. An empty value space throws here, before
			// the size check further down.
			lCandidateWithDefaults.add(paramName2ValSpace.getValue().get(0));
			//add the candidate wrapper so we have a valid index and can set the best found value
			m_lCandidateWithBestIndependentParamValues.add(null);
		}
    	//check all independent parameters in single calls to overwrite wrong default settings
		List<String> lIndependentParamNames = getIndependentParamNames()==null?new LinkedList<String>():getIndependentParamNames();
		if(m_bAllParamsIndependent){
			// In this mode every parameter is looped over, whatever getIndependentParamNames()
			// returns.
			lIndependentParamNames = new ArrayList<String>(m_lhsParamNames2DiscreteValSpace.keySet());
		}
    	for(String strIndependendParamName: lIndependentParamNames){
			// One working copy per parameter. Only this parameter's position is overwritten on
			// each iteration.
			List<String> lCandidate4Param = new ArrayList<String>(lCandidateWithDefaults);
			PriorityQueue<TwoValuesBox<Double,String>> pqFitness2ParamValue;
    		// The queue order follows the score direction, so peek() always returns the best
    		// value: the lowest when lower is better, otherwise the highest.
    		if(m_bLowerScoreIsBetter){
    			pqFitness2ParamValue = new PriorityQueue<TwoValuesBox<Double,String>>();
    		}else{
    			pqFitness2ParamValue = new PriorityQueue<TwoValuesBox<Double,String>>(Collections.reverseOrder());
    		}
    		List<String> lValues4Param = getParamNames2DiscreteValSpaces().get(strIndependendParamName);
    		// A single possible value is taken without computing any fitness.
    		if(lValues4Param.size()==1){
    			m_lCandidateWithBestIndependentParamValues.set(getVectorIndex4Param(strIndependendParamName), lValues4Param.get(0));
    			continue;//no other choice
    		}
    		if(lValues4Param.size()==0){
    			throw new IllegalStateException(strIndependendParamName+" has no associated values configured.");
    		}
    		List<Double> alFitnesses = new ArrayList<Double>(lValues4Param.size());
    		LoggerFactory.getLogger(GeneticParamOptimizer.class).info(
        			"Check independent parameter '{}'. {} values: {}", strIndependendParamName, lValues4Param.size(), lValues4Param);
        	for(String strParamValue: lValues4Param){
        		try{
        			lCandidate4Param.set(getVectorIndex4Param(strIndependendParamName), strParamValue);
        			if(m_bUseOptimizedParamsDuringIndependentParamsCheck){
        				replaceIndependentParamValsWithBestOnes(lCandidate4Param);
        			}
        			//fact check via gods
        			for(GeneticParamOptimizerGod god: getEvolutionaryGods()){
        				lCandidate4Param = god.proofInitialCandidate(lCandidate4Param);
        			}
        			
        			// A copy is passed so that later set() calls on lCandidate4Param cannot change
        			// a list the evaluator or its cache keeps. The population is null here.
        			double dFitness = getFitnessEvaluator().getFitness(
        					new ArrayList<String>(lCandidate4Param),
        					null);
        			
        			LoggerFactory.getLogger(GeneticParamOptimizer.class).debug(
        					"Calculated fitness {} for candidate: {}",dFitness, lCandidate4Param);
        			// Non-finite fitness values are left out of both the ranking and the entropy.
        			if(Double.isNaN(dFitness) || Double.isInfinite(dFitness)){
        				LoggerFactory.getLogger(GeneticParamOptimizer.class).warn(
            					"CAUTION: Calculated fitness {} for candidate: {}, will ignore this parameter value in succeeding calculations",
            					dFitness, lCandidate4Param);
        				continue;
        			}
        			pqFitness2ParamValue.add(new TwoValuesBox<Double,String>(dFitness, strParamValue));
        			alFitnesses.add(dFitness);
        		}catch(Exception e){
    				LoggerFactory.getLogger(GeneticParamOptimizer.class).error(
        					"Error", e);
        		}
			}
        	double dEntropy = MathUtilz.entropy4Bins(alFitnesses,true);
        	double dRelevance = MathUtilz.round(dEntropy, 2);
        	LoggerFactory.getLogger(GeneticParamOptimizer.class).info(
        			"Found best value (BinEntropy {}) for independent parameter '{}': {} => fitness {}."+
        			(m_bUseOptimizedParamsDuringIndependentParamsCheck?" Will use this value for all further calculations.":"")+
        			"\nAll values for '{}': {}", dRelevance,
        			strIndependendParamName, pqFitness2ParamValue.peek().getSecond(), pqFitness2ParamValue.peek().getFirst(),
        			strIndependendParamName,
        			CollectionUtilz.sortedToString(pqFitness2ParamValue, !m_bLowerScoreIsBetter));
        	// This best value is what replaceIndependentParamValsWithBestOnes() writes into every
        	// later candidate at this position.
        	m_lCandidateWithBestIndependentParamValues.set(getVectorIndex4Param(strIndependendParamName), pqFitness2ParamValue.peek().getSecond());
	     }
    }
	
	/**
	 * Whenever we have found an independent parameter, it must always be filled with that very value
	 * and there is no point in fitness increase between any other values.
	 */
	protected void replaceIndependentParamValsWithBestOnes(List<String> candidate){
		// The candidate must not be longer than m_lCandidateWithBestIndependentParamValues, which
		// only gets its entries in optimizeIndependentParams(), so any earlier call with a
		// non-empty candidate throws IndexOutOfBoundsException. Null entries mean "not fixed" and
		// leave the position untouched.
		for(int i=0;i<candidate.size();i++){
			//replace value with the best one
			String strBestValue = m_lCandidateWithBestIndependentParamValues.get(i);
			if(strBestValue!=null){
				candidate.set(i, strBestValue);
			}
		}
	}

}
