/*
 * Searches for a good combination of parameter values, each taken from a configured discrete list,
 * using the Watchmaker genetic framework; subclasses supply the fitness of a candidate, which is a
 * list of value strings in vector position order. init builds the parameter spaces and the
 * name-to-position index from the run config, so a config must be set first, normally through one
 * of the public optimizeParams overloads. optimizeParams first runs independenceCheck, which
 * varies one parameter at a time around the defaults, fills the fitness cache and records best
 * values for parameters marked independent. Unless that is the last step, it then evolves a
 * population with mutation, crossover and the registered gods. Independent parameters stay pinned
 * to their best values in every generated or mutated candidate through the shared list
 * m_lCandidateWithBestIndependentParamValues.
 */
package de.dfki.inquisitor.genetic;

import de.dfki.inquisitor.collections.CollectionUtilz;
import de.dfki.inquisitor.collections.ConfigurationValue;
import de.dfki.inquisitor.collections.MultiValueConfiguration;
import de.dfki.inquisitor.collections.TwoValuesBox;
import de.dfki.inquisitor.comparables.Number_Comparable_toStringComparator;
import de.dfki.inquisitor.math.MathUtilz;
import de.dfki.inquisitor.math.StringHeatMap;
import de.dfki.inquisitor.processes.StopWatch;
import de.dfki.inquisitor.text.StringUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.uncommons.maths.number.ConstantGenerator;
import org.uncommons.maths.number.NumberGenerator;
import org.uncommons.maths.random.MersenneTwisterRNG;
import org.uncommons.maths.random.Probability;
import org.uncommons.watchmaker.framework.CachingFitnessEvaluator;
import org.uncommons.watchmaker.framework.CandidateFactory;
import org.uncommons.watchmaker.framework.EvaluatedCandidate;
import org.uncommons.watchmaker.framework.EvolutionEngine;
import org.uncommons.watchmaker.framework.EvolutionaryOperator;
import org.uncommons.watchmaker.framework.FitnessEvaluator;
import org.uncommons.watchmaker.framework.SelectionStrategy;
import org.uncommons.watchmaker.framework.TerminationCondition;
import org.uncommons.watchmaker.framework.factories.AbstractCandidateFactory;
import org.uncommons.watchmaker.framework.islands.IslandEvolution;
import org.uncommons.watchmaker.framework.islands.RingMigration;
import org.uncommons.watchmaker.framework.operators.EvolutionPipeline;
import org.uncommons.watchmaker.framework.operators.ListCrossover;
import org.uncommons.watchmaker.framework.selection.RouletteWheelSelection;
import org.uncommons.watchmaker.framework.selection.SigmaScaling;
import org.uncommons.watchmaker.framework.selection.StochasticUniversalSampling;
import org.uncommons.watchmaker.swing.evolutionmonitor.EvolutionMonitor;

public abstract class GeneticParamOptimizer {
     /**
      * Registers a god and returns this so calls can be chained. Each god later serves three
      * roles: it adjusts initial candidates through proofInitialCandidate, it runs as an operator
      * at the end of the evolution pipeline, and it is added as an observer of the engine.
      */
     public GeneticParamOptimizer addEvolutionGod(GeneticParamOptimizerGod evolutionGod) {
         m_lGods.add(evolutionGod);
         return this;
     }

     /**
      * Receives one candidate whose values are ordered by vector position. It may be called with a
      * null population, which is how independenceCheck calls it through the evaluator. Any
      * exception is wrapped by ParamFitnessEvaluator into a RuntimeException.
      */
     protected abstract double calculateFitness(List<String> candidate, List<? extends List<String>> population) throws Exception;

     /**
      * Reads the sub-configuration "paramNames2DiscreteValSpaces" and splits each entry's value at
      * commas. The insertion order of the returned LinkedHashMap fixes the vector position of
      * every parameter, and the first value of each list serves as its default. Subclasses may
      * override this to supply the spaces another way.
      */
     protected LinkedHashMap<String, List<String>> createParamNames2DiscreteValSpaces() {
          if (m_geneticRunConfig == null)
               throw new IllegalStateException("Config is not set.");
          LinkedHashMap<String, List<String>> hsParamNames2DiscreteValSpace = new LinkedHashMap<>();
          MultiValueConfiguration paramNames2ValSpaces = m_geneticRunConfig.m_geneticConfig.getUniqueAsConfiguration("paramNames2DiscreteValSpaces");
          for (Map.Entry<String, ConfigurationValue> paramName2ValSpace : paramNames2ValSpaces.entryList()) {
               String strParamName = paramName2ValSpace.getKey();
               List<String> lValues = paramName2ValSpace.getValue().getAsParsedEnumString(",");
               hsParamNames2DiscreteValSpace.put(strParamName, lValues);
          }
          return hsParamNames2DiscreteValSpace;
     }

     /**
      * Pairs candidate values with parameter names by position and returns the map's toString
      * form, for example {a=1, b=x}. With one sort flag set, the entries are reordered by name, or
      * by value with the comparator's false flag. The two flags cannot both be set.
      */
     public String formatCandidate(List<String> candidate, boolean sortByAttName, boolean sortByVectorValue) {
          if (sortByAttName && sortByVectorValue)
               throw new IllegalStateException("You can not sort according to criterias");
          init();
          // Put candidate in map with key 'paramName'.
          LinkedHashMap<String, String> hsParamName2Value = new LinkedHashMap<>();
          Iterator<String> itCandidate = candidate.iterator();
          Iterator<TwoValuesBox<String, List<String>>> itParamNames2DiscreteValSpace = m_alParamNames2DiscreteValSpace.iterator();
          // Walks the candidate, not the parameter list, so a candidate with more values than
          // there are parameters runs the parameter iterator past its end.
          while (itCandidate.hasNext()) {
               String strParamName = itParamNames2DiscreteValSpace.next().getFirst();
               String strParamValue = itCandidate.next();
               hsParamName2Value.put(strParamName, strParamValue);
          }
          LinkedHashMap<String, String> hsParamName2ValueSorted = new LinkedHashMap<>();
          if (sortByAttName) {
               hsParamName2Value.entrySet().stream().sorted(Map.Entry.<String, String>comparingByKey(new Number_Comparable_toStringComparator())).forEach(entry -> {
                    hsParamName2ValueSorted.put(entry.getKey(), entry.getValue());
               });
          } else if (sortByVectorValue) {
               hsParamName2Value.entrySet().stream().sorted(Map.Entry.<String, String>comparingByValue(new Number_Comparable_toStringComparator(false))).forEach(entry -> {
                    hsParamName2ValueSorted.put(entry.getKey(), entry.getValue());
               });
          } else {
               return hsParamName2Value.toString();
          }
          return hsParamName2ValueSorted.toString();
     }

     /**
      * The first configured value is the default, so a parameter with an empty value list fails
      * here with an index exception.
      */
     public String getDefaultParamValue(int paramVectorPosition) {
          return getParamName2DiscreteValSpace(paramVectorPosition).getSecond().get(0);
     }

     public List<GeneticParamOptimizerGod> getEvolutionaryGods() {
          // The read-only view still reflects gods added later through addEvolutionGod.
          return Collections.unmodifiableList(m_lGods);
     }

     protected List<String> getIndependentParamNames() {
          if (m_geneticRunConfig == null)
               throw new IllegalStateException("Config is not set.");
          return m_geneticRunConfig.m_lIndependentParamNames;
     }

     /**
      * Multiplies the value counts of all parameters not marked independent. For example, a with 3
      * values, b with 2, and c independent with 5 give 3 * 2 = 6. With no such parameters the
      * result is 1. It reads the map built by init and the current run config, so both must exist
      * before the call.
      */
     public BigInteger getNonIndependentPermutationCount() {
          BigInteger biPermutations = BigInteger.valueOf(1);
          for (Map.Entry<String, List<String>> strAtt2Vals : m_lhsParamNames2DiscreteValSpace.entrySet()) {
               if (m_geneticRunConfig.m_lIndependentParamNames.contains(strAtt2Vals.getKey())) {
                    continue;
               }
               biPermutations = biPermutations.multiply(BigInteger.valueOf(strAtt2Vals.getValue().size()));
          }
          return biPermutations;
     }

     public String getParamName(int paramVectorPosition) {
          return getParamName2DiscreteValSpace(paramVectorPosition).getFirst();
     }

     /**
      * Position-based lookup into the list built by init. An index outside 0..size-1 throws.
      */
     public TwoValuesBox<String, List<String>> getParamName2DiscreteValSpace(int paramVectorPosition) {
          init();
          return m_alParamNames2DiscreteValSpace.get(paramVectorPosition);
     }

     public LinkedHashMap<String, List<String>> getParamNames2DiscreteValSpaces() {
          init();
          return m_lhsParamNames2DiscreteValSpace;
     }

     public List<String> getParamValues(int paramVectorPosition) {
          return getParamName2DiscreteValSpace(paramVectorPosition).getSecond();
     }

     /**
      * Returns null for a name that is not configured, and callers that unbox the result would
      * then fail.
      */
     public Integer getVectorIndex4Param(String paramName) {
          init();
          return m_hsParamName2VectorPosition.get(paramName);
     }

     /**
      * @return The best value of each parameter, and the analysis report.
      */
     protected TwoValuesBox<List<String>, String> independenceCheck() {
          // Evaluates one candidate per configured value, so iValueCount is the total number of
          // evaluations. For example, parameters with 3, 2 and 4 values need 9 evaluations, and
          // that count goes to the caching wrapper in place of the full permutation count.
          init();
          int iValueCount = m_alParamNames2DiscreteValSpace.stream().mapToInt(entry -> entry.getSecond().size()).sum();
          if (m_cachedFitnessEvaluator instanceof CachingFitnessEvaluatorWrapper) {
               ((CachingFitnessEvaluatorWrapper) m_cachedFitnessEvaluator).setPermutationCount(iValueCount);
          }
          log.info("Will loop over {} parameter values, treating them as independent.", iValueCount);
          if (m_geneticRunConfig.m_lIndependentParamNames.size() > 0)
               log.info("CAUTION: The best values of these parameters (marked as independent) will be used during the genetic run: {}", m_geneticRunConfig.m_lIndependentParamNames);
          // The baseline candidate holds every parameter's first value. Each parameter is varied
          // from a fresh copy of it, so only one position differs from the defaults at a time.
          List<String> lCandidateWithDefaults = m_alParamNames2DiscreteValSpace
                  .stream().map(paramName2ValSpace -> paramName2ValSpace.getSecond().get(0)).collect(Collectors.toList());
          // Create list filled with nulls.
          IntStream.range(0, m_alParamNames2DiscreteValSpace.size()).forEach(index -> m_lCandidateWithBestIndependentParamValues.add(null));
          List<String> lBestValues = new LinkedList<>();
          List<ParamValuesFitnessStats> lStats = new LinkedList<>();
          // Iterates in the map's insertion order, which equals vector order. The best values
          // collected into lBestValues therefore form a complete candidate vector.
          for (String strParamName : m_lhsParamNames2DiscreteValSpace.keySet()) {
               ParamValuesFitnessStats stats4param = new ParamValuesFitnessStats();
               lStats.add(stats4param);
               stats4param.paramName = strParamName;
               List<String> lCandidate4Param = new ArrayList<>(lCandidateWithDefaults);
               // Change every param value and store the resulting fitness in map.
               List<String> lValues4Param = getParamNames2DiscreteValSpaces().get(strParamName);
               if (lValues4Param.size() == 0)
                    throw new IllegalStateException(strParamName + " has no associated values configured.");
               stats4param.defaultValue = getDefaultParamValue(getVectorIndex4Param(strParamName));
               log.info("Check '{}' as independent. {} values: {}", strParamName, lValues4Param.size(), lValues4Param);
               for (String strParamValue : lValues4Param) {
                    try {
                         lCandidate4Param.set(getVectorIndex4Param(strParamName), strParamValue);
                         // Apply defined gods.
                         for (GeneticParamOptimizerGod god : getEvolutionaryGods()) {
                              // The god's result replaces lCandidate4Param and is carried into the
                              // next value of the same parameter. The next iteration's set call
                              // only overwrites this parameter's position.
                              lCandidate4Param = god.proofInitialCandidate(lCandidate4Param);
                         }
                         // A copy is passed so the evaluator, or any cache keyed on the list, does
                         // not see later in-place changes to lCandidate4Param.
                         double dFitness = m_cachedFitnessEvaluator.getFitness(new ArrayList<>(lCandidate4Param), null);
                         log.debug("Calculated fitness {} for candidate: {}", dFitness, formatCandidate(lCandidate4Param, false, false));
                         // NaN or infinite fitness leaves the value out of the map, so it never
                         // counts toward the statistics or the best value.
                         if (Double.isNaN(dFitness) || Double.isInfinite(dFitness)) {
                              log.warn("CAUTION: Calculated fitness {} for candidate: {}. Will ignore this parameter value in succeeding calculations", dFitness, formatCandidate(lCandidate4Param, false, false));
                              continue;
                         }
                         stats4param.paramValue2FitnessTreeMap.put(strParamValue, dFitness);
                    } catch (Exception e) {
                         log.error("Error", e);
                         // With the interrupt flag off, the failing value is logged and skipped
                         // like a non-finite one.
                         if (m_geneticRunConfig.m_bInterruptIfException)
                              throw e;
                    }
               }
               // Stored as one minus the entropy measure over this parameter's fitness values. The
               // statistics below use only the values that produced a finite fitness.
               stats4param.fitnessEntropyImpact = 1f - MathUtilz.entropy4Bins(stats4param.paramValue2FitnessTreeMap.values(), true);
               stats4param.fitnessStandardDeviation = MathUtilz.standardDeviation(stats4param.paramValue2FitnessTreeMap.values());
               stats4param.fitnessDeviationImpact = MathUtilz.deviationImpact(stats4param.paramValue2FitnessTreeMap.values());
               // Chooses min or max according to the score direction. If no value of this
               // parameter produced a finite fitness, the map is empty and Collections.min or max
               // throws NoSuchElementException.
               stats4param.bestFitness = (m_geneticRunConfig.m_bLowerScoreIsBetter)
                       ? Collections.min(stats4param.paramValue2FitnessTreeMap.values())
                       : Collections.max(stats4param.paramValue2FitnessTreeMap.values());
               stats4param.bestValue = (m_geneticRunConfig.m_bLowerScoreIsBetter)
                       ? stats4param.paramValue2FitnessTreeMap.entrySet().stream().min(Map.Entry.<String, Double>comparingByValue()).get().getKey()
                       : stats4param.paramValue2FitnessTreeMap.entrySet().stream().max(Map.Entry.<String, Double>comparingByValue()).get().getKey();
               String strLog = String.format("Best value for independent parameter %s: %s => fitness %.2f.\n", strParamName, stats4param.bestValue, stats4param.bestFitness);
               strLog += String.format("All fitness values for '%s': %s", strParamName, stats4param.paramValue2FitnessTreeMap.toString());
               log.info(strLog);
               // Store best independent value in candidate.
               if (m_geneticRunConfig.m_lIndependentParamNames.contains(strParamName))
                    m_lCandidateWithBestIndependentParamValues.set(getVectorIndex4Param(strParamName), stats4param.bestValue);
               lBestValues.add(stats4param.bestValue);
          }
          // sort vector indices by fitness.
          List<ParamValuesFitnessStats> lStats4VectorIndicesSorted;
          // Orders the parameters best-first: ascending best fitness when lower is better,
          // descending otherwise. This matches the row order of the report table.
          if (m_geneticRunConfig.m_bLowerScoreIsBetter)
               lStats4VectorIndicesSorted = lStats.stream().sorted(Comparator.comparing(stats4Value -> stats4Value.bestFitness)).collect(Collectors.toList());
          else
          lStats4VectorIndicesSorted = lStats.stream().sorted(Comparator.comparing((ParamValuesFitnessStats stats4Value) -> stats4Value.bestFitness).reversed()).collect(Collectors.toList());
          StringBuilder strbReport = new StringBuilder(">>Parameter independence fitness analysis. For each checked attribute value, all other attribute values were set to their default value.<<\n");
          StringBuilder strbHead = new StringBuilder();
          StringBuilder strbTable = new StringBuilder();
          // Width of the name column. max().getAsInt() throws when no parameter is configured.
          int iMaxAttNameLength = lStats4VectorIndicesSorted.stream().mapToInt(s -> s.paramName.length()).max().getAsInt();
          // Each map turns a metric value into a heat-map label. Rows then look up their label by
          // that exact value, so equal values share one label.
          HashMap<Number, String> hsBestFitLabels = StringHeatMap.numberColorLabels(lStats4VectorIndicesSorted.stream()
                  .map(s -> s.bestFitness).collect(Collectors.toList()), null, 4);
          HashMap<Number, String> hsEntropyLabels = StringHeatMap.numberColorLabels(lStats4VectorIndicesSorted.stream()
                  .map(s -> s.fitnessEntropyImpact).collect(Collectors.toList()), null, 4);
          HashMap<Number, String> hsDevImpactLabels = StringHeatMap.numberColorLabels(lStats4VectorIndicesSorted.stream()
                  .map(s -> s.fitnessDeviationImpact).collect(Collectors.toList()), null, 4);
          int iMaxColumnWidth = lStats4VectorIndicesSorted.stream().map(stats -> StringHeatMap.determineColumnWidth(stats.paramValue2FitnessTreeMap, 4)).max(Comparator.naturalOrder()).get();
          // The largest fitness across all parameters gives every row's heat map one common upper
          // bound, which keeps the rows visually comparable.
          Double dMaxHeatmapValue = lStats4VectorIndicesSorted.stream().map(stats -> CollectionUtilz.getMaxValueEntry(stats.paramValue2FitnessTreeMap).getValue()).max(Comparator.naturalOrder()).get();
          boolean bFirst = true;
          for (int i = 0; i < lStats4VectorIndicesSorted.size(); i++) {
               ParamValuesFitnessStats stats = lStats4VectorIndicesSorted.get(i);
               // Header row.
               if (bFirst)
                    strbHead.append(String.format("     | %" + iMaxAttNameLength + "s | ", "Name"));
               strbTable.append(String.format("%4s | %" + iMaxAttNameLength + "s | ", i, stats.paramName));
               if (bFirst)
                    strbHead.append("BestFitness | ");
               String strLabel = hsBestFitLabels.get(stats.bestFitness);
               // The base widths 11, 13 and 15 match the header titles "BestFitness",
               // "EntropyImpact" and "DeviationImpact". Each width goes through fixAnsiPad
               // together with the label before it is used as the format width.
               strbTable.append(String.format("%" + StringHeatMap.fixAnsiPad(strLabel, 11) + "s | ", strLabel));
               if (bFirst)
                    strbHead.append("EntropyImpact | ");
               strLabel = hsEntropyLabels.get(stats.fitnessEntropyImpact);
               strbTable.append(String.format("%" + StringHeatMap.fixAnsiPad(strLabel, 13) + "s | ", strLabel));
               if (bFirst)
                    strbHead.append("StdDeviation | ");
               strbTable.append(String.format("%12.2f | ", stats.fitnessStandardDeviation));
               if (bFirst)
                    strbHead.append("DeviationImpact | ");
               strLabel = hsDevImpactLabels.get(stats.fitnessDeviationImpact);
               strbTable.append(String.format("%" + StringHeatMap.fixAnsiPad(strLabel, 15) + "s | ", strLabel));
               if (bFirst)
                    strbHead.append("DefaultValue | ");
               strLabel = stats.defaultValue;
               strbTable.append(String.format("%12s | ", strLabel));
               if (bFirst)
                    strbHead.append("Value fitness heatmap");
               // The best value of this parameter is passed as the highlighted key of its heat
               // map.
               String strHeatMap = StringHeatMap.heatMap(stats.paramValue2FitnessTreeMap, CollectionUtilz.<String>createHashSet(stats.bestValue), 4, null, null, dMaxHeatmapValue, false, false,  iMaxColumnWidth);
               strbTable.append(String.format("%21s \n", strHeatMap));
               bFirst = false;
          }
          strbReport.append(strbHead).append('\n').append(strbTable);
          log.info(strbReport.toString());
          return new TwoValuesBox<>(lBestValues, strbReport.toString());
     }

     /**
      * Call also at the start of overriding methods. Marks the optimizer as initialized only once
      * the parameter space could be created, so a call without config can be repeated later.
      */
     protected GeneticParamOptimizer init() {
          // Guards every public accessor. After the first successful call, the spaces stay fixed
          // even if a different config is set later.
          if (m_bInitialized)
               return this;
          m_lhsParamNames2DiscreteValSpace = createParamNames2DiscreteValSpaces();
          // The flag is set only after createParamNames2DiscreteValSpaces returned, because that
          // method throws when no config is set.
          m_bInitialized = true;
          m_alParamNames2DiscreteValSpace = new ArrayList<>(m_lhsParamNames2DiscreteValSpace.size());
          int i = 0;
          for (Map.Entry<String, List<String>> paramName2ValSpace : m_lhsParamNames2DiscreteValSpace.entrySet()) {
               m_alParamNames2DiscreteValSpace.add(new TwoValuesBox<>(paramName2ValSpace.getKey(), paramName2ValSpace.getValue()));
               // Positions count from 0 in the map's insertion order, for example a→0, b→1, c→2.
               // The candidate factory, mutation and formatting all rely on this order.
               m_hsParamName2VectorPosition.put(paramName2ValSpace.getKey(), i++);
          }

          m_hallOfFameObserver = new HallOfFameEvolutionObserver(this);
          return this;
     }

     protected List<String> optimizeParams() {
          long lStartTime = System.currentTimeMillis();
          init();
          ParamCandidateFactory factory = new ParamCandidateFactory();
          List<EvolutionaryOperator<List<String>>> lEvolutionaryOperators = new LinkedList<>();
          // Each gene mutates with probability 0.1. The gods run last, so they see every mutated
          // and crossed-over candidate.
          lEvolutionaryOperators.add(new RecoParamMutation(new Probability(0.1)));
          lEvolutionaryOperators.add(new ListCrossover());
          lEvolutionaryOperators.addAll(getEvolutionaryGods());
          EvolutionPipeline pipeline = new EvolutionPipeline(lEvolutionaryOperators);
          BigInteger biPermutations = getNonIndependentPermutationCount();
          long lPermutations;
          try {
               // longValueExact throws ArithmeticException when the product exceeds the long
               // range. The count then falls back to 10^12, and it is used only for the caching
               // wrapper's bookkeeping.
               lPermutations = biPermutations.longValueExact();
          } catch (Exception e) {
               lPermutations = Double.valueOf(Math.pow(10, 12)).longValue();
          }

          // Runtime fitness is evaluated without a cache, so every evaluation measures its run
          // time again instead of reusing an earlier result.
          if (m_geneticRunConfig.m_bRuntimeFitness) {
               m_cachedFitnessEvaluator = new ParamFitnessEvaluator();
          }
          else if (m_geneticRunConfig.m_bWeakRefCache) {
               m_cachedFitnessEvaluator = new CachingFitnessEvaluator<>(new ParamFitnessEvaluator());
          }
          else {
               m_cachedFitnessEvaluator = new CachingFitnessEvaluatorWrapper<List<String>>(new ParamFitnessEvaluator())
                       .setStringKeys(true)
                       .setPersist(m_geneticRunConfig.m_strPath2PersistentResultCache, true)
                       .setLogMessageString("'" + getClass().getSimpleName() + "' ")
                       .setPermutationCount(lPermutations)
                       .setInterruptIfException(m_geneticRunConfig.m_bInterruptIfException);
               // The CSV file is written only when a cache directory is configured. Its columns
               // are the parameter names in vector order.
               if (StringUtils.notNullOrWhitespace(m_geneticRunConfig.m_strPath2PersistentResultCache))
                    ((CachingFitnessEvaluatorWrapper) m_cachedFitnessEvaluator).setCreateCsv4Results(m_geneticRunConfig.m_strPath2PersistentResultCache + "/cachedResults.csv", new LinkedList<>(m_lhsParamNames2DiscreteValSpace.keySet()));
          }
          MersenneTwisterRNG rng;
          // A fixed seed makes the random stream, and so the evolution, repeat from run to run.
          // The Mersenne Twister seed needs 16 bytes, which these 16 ASCII characters give in
          // UTF-8.
          if (m_geneticRunConfig.m_bConstantRandomSeed)
               rng = new MersenneTwisterRNG("1234567812345678".getBytes(StandardCharsets.UTF_8));
          else
               rng = new MersenneTwisterRNG();

          // a) Check if params are independent + thereby fill cache.
          TwoValuesBox<List<String>, String> independenceCheckResult = independenceCheck();
          List<String> bestCandidate4Check = independenceCheckResult.getFirst();
          // In skip mode the best one-at-a-time values become the result directly, after the gods
          // adjusted them.
          if (m_geneticRunConfig.m_bSkipGeneticRun) {
               // Apply evolution gods to candidate.
               for (GeneticParamOptimizerGod godObserver : getEvolutionaryGods())
                    bestCandidate4Check = godObserver.proofInitialCandidate(bestCandidate4Check);
               log.info(independenceCheckResult.getSecond() + "\n\n");
               String strWinnerVector = String.format("\n\n" + ">>Best candidate according to independence treatment loop:\n%s\nSorted by attribute: %s\nSorted by value(descending): %s\n", formatCandidate(bestCandidate4Check, false, false), formatCandidate(bestCandidate4Check, true, false), formatCandidate(bestCandidate4Check, false, true));
               log.info(strWinnerVector);
               log.info("...finished. Needed {}", StopWatch.formatTimeDistance(System.currentTimeMillis() - lStartTime));
               return bestCandidate4Check;
          }

          // Restores the full permutation count, since independenceCheck had set it to the number
          // of single-value checks, and restarts the wrapper's timing.
          if (m_cachedFitnessEvaluator instanceof CachingFitnessEvaluatorWrapper) {
               ((CachingFitnessEvaluatorWrapper) m_cachedFitnessEvaluator).setPermutationCount(lPermutations);
               ((CachingFitnessEvaluatorWrapper) m_cachedFitnessEvaluator).resetStopwatch();
          }
          HashMap<String, Integer> hsNonIndependenParamsWithMultipleVals = new LinkedHashMap<>();
          m_lhsParamNames2DiscreteValSpace.forEach((k, v) -> {
               // Parameters with a single value or marked independent are left out, because the
               // evolution cannot vary them.
               if (v.size() > 1 && !m_geneticRunConfig.m_lIndependentParamNames.contains(k)) {
                    hsNonIndependenParamsWithMultipleVals.put(k, v.size());
               }
          });
          log.info("Start genetic optimization of {} possible vector permutations (without vector uniforming/cleaning steps) from {} different nonindependent parameters.\nParameterName => valueCount: {}", StringUtils.beautifyNumber(biPermutations), hsNonIndependenParamsWithMultipleVals.size(), hsNonIndependenParamsWithMultipleVals);


          SelectionStrategy<Object> selectionStrategy;
          // Unknown strategy names fall back to SigmaScaling, the same as naming it explicitly.
          if (m_geneticRunConfig.m_geneticConfig.getUniqueAsString("selectionStrategy").equals("RouletteWheelSelection")) {
               selectionStrategy = new RouletteWheelSelection();
          }
          else if (m_geneticRunConfig.m_geneticConfig.getUniqueAsString("selectionStrategy").equals("StochasticUniversalSampling")) {
               selectionStrategy = new StochasticUniversalSampling();
          }
          else if (m_geneticRunConfig.m_geneticConfig.getUniqueAsString("selectionStrategy").equals("SigmaScaling")) {
               selectionStrategy = new SigmaScaling();
          }
          else {
               selectionStrategy = new SigmaScaling();
          }


          List<String> lLastGenerationWinnerParamSet;
          // With more than one island, several engines share the same factory, pipeline,
          // evaluator, selection strategy and random generator. RingMigration moves members
          // between neighbouring islands after each epoch.
          if (m_geneticRunConfig.m_islandCount > 1) {
               LinkedList<EvolutionEngine<List<String>>> llIslandEvolutions = new LinkedList<>();
               for (int i = 0; i < m_geneticRunConfig.m_islandCount; i++) {
                    NonShrinkingGenerationalEvolutionEngine subEngine = new NonShrinkingGenerationalEvolutionEngine(factory, pipeline, m_cachedFitnessEvaluator, selectionStrategy, rng, m_geneticRunConfig.m_populationSize, this);
                    subEngine.setSingleThreaded(m_geneticRunConfig.m_bSingleThreaded);
                    llIslandEvolutions.add(subEngine);
               }
               // The natural-fitness flag is the inverse of lowerScoreIsBetter, which keeps the
               // islands' ranking consistent with ParamFitnessEvaluator.isNatural.
               IslandEvolution<List<String>> engine = new IslandEvolution<>(llIslandEvolutions, new RingMigration(), !m_geneticRunConfig.m_bLowerScoreIsBetter, rng);
               engine.addEvolutionObserver(m_hallOfFameObserver);
               // Add gods as observers.
               for (GeneticParamOptimizerGod godObserver : getEvolutionaryGods())
                    engine.addEvolutionObserver(godObserver);
               if (m_geneticRunConfig.m_showMonitorGui) {
                    EvolutionMonitor evolutionMonitor = new EvolutionMonitor(true);
                    engine.addEvolutionObserver(evolutionMonitor);
                    evolutionMonitor.showInFrame("Genetic optimization", false);
               }
               // Start evolution
               lLastGenerationWinnerParamSet = engine.evolve(m_geneticRunConfig.m_firstPopulationSize, m_geneticRunConfig.m_eliteCount, m_geneticRunConfig.m_epochLength, m_geneticRunConfig.m_migrationCount, m_geneticRunConfig.m_lTerminationConditions.toArray(new TerminationCondition[]{}));
               log.info("Stopped because of following satisfied termination conditions: {}", engine.getSatisfiedTerminationConditions());
          }
          else {
               NonShrinkingGenerationalEvolutionEngine engine = new NonShrinkingGenerationalEvolutionEngine(factory, pipeline, m_cachedFitnessEvaluator, selectionStrategy, rng, m_geneticRunConfig.m_populationSize, this);
               engine.setSingleThreaded(m_geneticRunConfig.m_bSingleThreaded);
               engine.addEvolutionObserver(m_hallOfFameObserver);
               // Add gods as observers.
               for (GeneticParamOptimizerGod godObserver : getEvolutionaryGods())
                    engine.addEvolutionObserver(godObserver);
               if (m_geneticRunConfig.m_showMonitorGui) {
                    EvolutionMonitor evolutionMonitor = new EvolutionMonitor(false);
                    engine.addEvolutionObserver(evolutionMonitor);
                    evolutionMonitor.showInFrame("Genetic optimization", false);
               }
               // Start evolution
               lLastGenerationWinnerParamSet = engine.evolve(m_geneticRunConfig.m_firstPopulationSize, m_geneticRunConfig.m_eliteCount, m_geneticRunConfig.m_lTerminationConditions.toArray(new TerminationCondition[]{}));
               log.info("Stopped because of following satisfied termination conditions: {}", engine.getSatisfiedTerminationConditions());
          }

          //General logging here.
          EvaluatedCandidate<List<String>> lastWinner = m_hallOfFameObserver.m_lOverallWinnerCandidates.getLast();
          log.info("\n\n\n" + independenceCheckResult.getSecond());
          String strMetadata = String.format("\n\n" + ">>Winners of last %s generations.<< The final winner of the last population is highlighted.", Math.min(m_hallOfFameObserver.m_lOverallWinnerCandidates.size(), m_geneticRunConfig.m_iEvaluateLastWinnersCount));
          // Analyzes the recorded winners against the parameter spaces and builds the summary
          // report that is logged next.
          CandidatesEntropyAnalyzer.CandidateSetStats candidateSetStats = new CandidatesEntropyAnalyzer().setParamNames2DiscreteValSpace(m_alParamNames2DiscreteValSpace).analyzeCandidateVectors(m_hallOfFameObserver.m_lOverallWinnerCandidates, strMetadata, m_geneticRunConfig.m_bLowerScoreIsBetter);
          log.info(candidateSetStats.toString(lastWinner.getCandidate()));
          String strWinnerVector = String.format("\n\n" + ">>Hopefully a super parameter set.<< Last generation winner with fitness %.4f:\n%s\nSorted by attribute: %s\nSorted by value(descending): %s\n", lastWinner.getFitness(), formatCandidate(lastWinner.getCandidate(), false, false), formatCandidate(lastWinner.getCandidate(), true, false), formatCandidate(lastWinner.getCandidate(), false, true));
          log.info(strWinnerVector);
          log.info("...finished. Needed {}", StopWatch.formatTimeDistance(System.currentTimeMillis() - lStartTime));
          return lastWinner.getCandidate();
     }

     /**
      * Loads a fresh GeneticRunConfig from the given configuration and replaces the current one
      * before running.
      */
     public List<String> optimizeParams(MultiValueConfiguration geneticConfig) {
          m_geneticRunConfig = new GeneticRunConfig().load(geneticConfig);
          return optimizeParams();
     }

     public List<String> optimizeParams(GeneticRunConfig geneticConfig) {
          m_geneticRunConfig = geneticConfig;
          return optimizeParams();
     }

     /**
      * Overwrites every position whose slot holds a best value and leaves null slots untouched.
      * Its slot list must be at least as long as the candidate, which independenceCheck ensures.
      */
     protected void replaceIndependentParamValsWithBestOnes(List<String> candidate) {
          for (int i = 0; i < candidate.size(); i++) {
               String strBestValue = m_lCandidateWithBestIndependentParamValues.get(i);
               if (strBestValue != null) {
                    candidate.set(i, strBestValue);
               }
          }
     }

     public class ParamCandidateFactory extends AbstractCandidateFactory<List<String>> {
          @Override
          public List<String> generateRandomCandidate(Random rng) {
               // Draws each gene uniformly from its value list. Independent genes are then pinned
               // and the gods adjust the result, so initial candidates obey the same rules as
               // mutated ones.
               List<String> lCandidate = new ArrayList<>(m_lhsParamNames2DiscreteValSpace.size());
               for (Map.Entry<String, List<String>> name2alphabet : m_lhsParamNames2DiscreteValSpace.entrySet()) {
                  lCandidate.add(name2alphabet.getValue().get(rng.nextInt(name2alphabet.getValue().size())));
               }
               replaceIndependentParamValsWithBestOnes(lCandidate);
               // Apply gods.
               for (GeneticParamOptimizerGod god : getEvolutionaryGods()) {
                    lCandidate = god.proofInitialCandidate(lCandidate);
               }
               return lCandidate;
          }
     }

     public class ParamFitnessEvaluator implements FitnessEvaluator<List<String>> {
          @Override
          public double getFitness(List<String> candidate, List<? extends List<String>> population) {
               try {
                    double dFitness;
                    if (m_geneticRunConfig.m_bRuntimeFitness) {
                         long lStartTime = System.currentTimeMillis();
                         GeneticParamOptimizer.this.calculateFitness(candidate, population);
                         dFitness = System.currentTimeMillis() - lStartTime;
                    }
                    else
                         dFitness = GeneticParamOptimizer.this.calculateFitness(candidate, population);
                    return dFitness;
               }
               catch (Exception e) {
                    throw new RuntimeException(e);
               }
          }

          @Override
          public boolean isNatural() {
               // Higher fitness counts as better unless the config says lower scores are better.
               return !m_geneticRunConfig.m_bLowerScoreIsBetter;
          }

     }

      public class RecoParamMutation implements EvolutionaryOperator<List<String>> {
          /**
           * A generator lets the probability change per gene. The Probability constructor wraps a
           * fixed value in a ConstantGenerator.
           */
          protected final NumberGenerator<Probability> mutationProbability;

          public RecoParamMutation(NumberGenerator<Probability> mutationProbability) {
               this.mutationProbability = mutationProbability;
          }

          public RecoParamMutation(Probability mutationProbability) {
               this(new ConstantGenerator<Probability>(mutationProbability));
          }

          @Override
          public List<List<String>> apply(List<List<String>> selectedCandidates, Random rng) {
               List<List<String>> mutatedPopulation = new ArrayList<>(selectedCandidates.size());
               for (List<String> candidate : selectedCandidates) {
                    mutatedPopulation.add(mutateCandidate(candidate, rng));
               }
               return mutatedPopulation;
          }

          /**
           * Works on a copy, so the selected parent list is left unchanged. Each position mutates
           * independently, so with probability 0.1 and 20 genes about 2 genes change on average. A
           * new value is drawn uniformly and may equal the old one.
           */
          protected List<String> mutateCandidate(List<String> candidate, Random rng) {
               ArrayList<String> lMutant = new ArrayList<>(candidate);
               for (int i = 0; i < candidate.size(); i++) {
                    if (mutationProbability.nextValue().nextEvent(rng)) {
                         List<String> alphabet = m_alParamNames2DiscreteValSpace.get(i).getSecond();
                         lMutant.set(i, alphabet.get(rng.nextInt(alphabet.size())));
                    }
               }
               // Apply constraint.
               replaceIndependentParamValsWithBestOnes(lMutant);
               return lMutant;
          }
      }

     protected static Logger log = LoggerFactory.getLogger(GeneticParamOptimizer.class);
     /**
      * Vector-ordered list of name and value-list pairs, built by init. Index i is the alphabet
      * for gene i.
      */
     protected ArrayList<TwoValuesBox<String, List<String>>> m_alParamNames2DiscreteValSpace;
     protected boolean m_bInitialized = false;
     /**
      * Chosen in optimizeParams from the config: no cache, the library's caching evaluator, or the
      * persisting wrapper. independenceCheck uses it too, so it must be set before that runs.
      */
     protected FitnessEvaluator<List<String>> m_cachedFitnessEvaluator;
     GeneticRunConfig m_geneticRunConfig = null;
     protected HallOfFameEvolutionObserver m_hallOfFameObserver;
     protected HashMap<String, Integer> m_hsParamName2VectorPosition = new HashMap<>();
     /**
      * One slot per vector position, filled by independenceCheck. A non-null slot forces that
      * value into every generated and mutated candidate.
      */
     protected List<String> m_lCandidateWithBestIndependentParamValues = new ArrayList<>();
     protected List<GeneticParamOptimizerGod> m_lGods = new LinkedList<>();
     /**
      * Name-to-values map whose insertion order defines vector positions. It is null until init
      * runs.
      */
     protected LinkedHashMap<String, List<String>> m_lhsParamNames2DiscreteValSpace;
}
