package de.dfki.inquisitor.genetic;

import de.dfki.inquisitor.processes.StopWatch;
import de.dfki.inquisitor.text.StringUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.uncommons.watchmaker.framework.FitnessEvaluator;

/**
 * Computes each candidate's fitness once with the wrapped evaluator and caches it, optionally in a
 * directory so that later runs reuse the results. Logs the progress over the expected number of
 * computations and can write each new result as a CSV row. Thread safe.
 */
public class CachingFitnessEvaluatorWrapper<T> implements FitnessEvaluator<T>
{
    /** Name of the cache file in the persistence directory: one line per result, fitness TAB key. */
    public static final String CACHE_FILE_NAME = "fitnessCache.tsv";

    protected static final Logger log = LoggerFactory.getLogger(CachingFitnessEvaluatorWrapper.class);

    protected boolean m_bInterruptIfException = false;
    protected boolean m_bStringKeys = false;
    protected final Map<Object, Double> m_hsCandidate2Fitness = new ConcurrentHashMap<>();
    /**
     * Changed only in the synchronized store and resetStopwatch.
     */
    protected int m_iComputedCount = 0;
    protected long m_lPermutationCount = 0;
    protected long m_lStartTime = System.currentTimeMillis();
    protected List<String> m_lCsvColumnNames;
    protected Path m_pathCache;
    protected Path m_pathCsv;
    protected String m_strLogMessageString = "";
    protected final FitnessEvaluator<T> m_wrappedEvaluator;

    public CachingFitnessEvaluatorWrapper(FitnessEvaluator<T> wrappedEvaluator)
    {
        m_wrappedEvaluator = wrappedEvaluator;
    }

    /**
     * The cached fitness, or the wrapped evaluator's. If that throws, the exception is rethrown with
     * interruptIfException set; otherwise it is logged, and the candidate gets the worst fitness,
     * which is not cached: infinity when lower is better. When higher is better, watchmaker allows
     * no negative fitness, so it gets 0 during evolution, and NaN without a population (the
     * independence sweep), which the sweep skips like infinity.
     */
    @Override
    public double getFitness(T candidate, List<? extends T> population)
    {
        // Persisted entries are loaded with String keys. Without string keys they match only
        // candidates that are themselves Strings.
        final Object key = m_bStringKeys ? candidate.toString() : candidate;
        // The check and the later put are not atomic. Two threads with the same uncached candidate
        // both compute it and both store it.
        final Double dCached = m_hsCandidate2Fitness.get(key);
        if (dCached != null)
            return dCached;

        final double dFitness;
        try
        {
            dFitness = m_wrappedEvaluator.getFitness(candidate, population);
        }
        catch (RuntimeException e)
        {
            if (m_bInterruptIfException)
                throw e;
            // The NaN case applies when there is no population, that is, the independence sweep.
            final double dWorstFitness = !isNatural() ? Double.POSITIVE_INFINITY : population == null ? Double.NaN : 0;
            log.error(m_strLogMessageString + "Fitness calculation failed for candidate " + candidate + ", it gets " + dWorstFitness, e);
            return dWorstFitness;
        }

        // The result is put before store, so it stays cached in memory even when writing it to a
        // file throws.
        m_hsCandidate2Fitness.put(key, dFitness);
        store(candidate, key, dFitness);
        return dFitness;
    }

    @Override
    public boolean isNatural()
    {
        return m_wrappedEvaluator.isNatural();
    }

    /**
     * Restarts the time that the progress log measures.
     */
    public synchronized void resetStopwatch()
    {
        m_lStartTime = System.currentTimeMillis();
        m_iComputedCount = 0;
    }

    /**
     * Each newly computed result is appended as a row to this CSV file: the candidate's values under
     * the given column names, then the fitness. The header is written when the file is new.
     */
    public CachingFitnessEvaluatorWrapper<T> setCreateCsv4Results(String csvPath, List<String> columnNames)
    {
        m_pathCsv = Paths.get(csvPath);
        m_lCsvColumnNames = columnNames;
        try
        {
            // A bare file name has no parent, and createDirectories would fail on null.
            if (m_pathCsv.getParent() != null)
                Files.createDirectories(m_pathCsv.getParent());
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        return this;
    }

    public CachingFitnessEvaluatorWrapper<T> setInterruptIfException(boolean interruptIfException)
    {
        m_bInterruptIfException = interruptIfException;
        return this;
    }

    /**
     * Prefix of the progress log messages.
     */
    public CachingFitnessEvaluatorWrapper<T> setLogMessageString(String logMessageString)
    {
        m_strLogMessageString = logMessageString;
        return this;
    }

    /**
     * How many computations are expected, for the progress log.
     */
    public CachingFitnessEvaluatorWrapper<T> setPermutationCount(long permutationCount)
    {
        m_lPermutationCount = permutationCount;
        return this;
    }

    /**
     * With persist set and a directory given, the cache is kept in that directory: results found
     * there are loaded now, new ones are added to it. A blank or null directory keeps the cache in
     * memory only. Persisted results are found again by the candidates' string form, see
     * setStringKeys.
     */
    public CachingFitnessEvaluatorWrapper<T> setPersist(String directory, boolean persist)
    {
        if (!persist || StringUtils.nullOrWhitespace(directory))
        {
            m_pathCache = null;
            return this;
        }
        try
        {
            // Does not fail if the directory already exists.
            Files.createDirectories(Paths.get(directory));
            m_pathCache = Paths.get(directory, CACHE_FILE_NAME);
            if (Files.exists(m_pathCache))
            {
                try (Stream<String> lines = Files.lines(m_pathCache, StandardCharsets.UTF_8))
                {
                    // Limit 2 keeps any tab inside the key. Lines without a tab are skipped. A
                    // fitness that is not a number throws NumberFormatException. The fitness text
                    // written by store, including "NaN" and "Infinity", reads back as the same
                    // double.
                    lines.map(line -> line.split("\t", 2)).filter(fitnessAndKey -> fitnessAndKey.length == 2)
                            .forEach(fitnessAndKey -> m_hsCandidate2Fitness.put(fitnessAndKey[1], Double.valueOf(fitnessAndKey[0])));
                }
                // The count covers the whole in-memory cache, including results added before this
                // call.
                log.info("{}Loaded {} cached results from '{}'", m_strLogMessageString, m_hsCandidate2Fitness.size(), m_pathCache);
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        return this;
    }

    /**
     * With true, candidates are cached by their string form, so equal-looking candidates share one
     * result.
     */
    public CachingFitnessEvaluatorWrapper<T> setStringKeys(boolean stringKeys)
    {
        m_bStringKeys = stringKeys;
        return this;
    }

    protected static String toCsvValue(Object value)
    {
        final String strValue = String.valueOf(value);
        // Fields holding a comma, quote or newline are quoted and their quotes doubled. For
        // example, a"b becomes "a""b".
        if (strValue.contains(",") || strValue.contains("\"") || strValue.contains("\n"))
            return '"' + strValue.replace("\"", "\"\"") + '"';
        return strValue;
    }

    /**
     * Persists a new result, adds its CSV row and logs the progress.
     */
    protected synchronized void store(T candidate, Object key, double fitness)
    {
        try
        {
            if (m_pathCache != null)
                Files.writeString(m_pathCache, fitness + "\t" + key + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);

            if (m_pathCsv != null)
            {
                final StringBuilder strbRow = new StringBuilder();
                // The header goes into a new or empty file only, so appending to an existing CSV
                // keeps its header.
                if (!Files.exists(m_pathCsv) || Files.size(m_pathCsv) == 0)
                    strbRow.append(Stream.concat(m_lCsvColumnNames.stream(), Stream.of("fitness")).map(CachingFitnessEvaluatorWrapper::toCsvValue).collect(Collectors.joining(","))).append('\n');
                // A collection candidate fills one column per element. Any other candidate fills a
                // single column.
                final Stream<?> values = candidate instanceof Collection ? ((Collection<?>) candidate).stream() : Stream.of(candidate);
                strbRow.append(Stream.concat(values, Stream.of(fitness)).map(CachingFitnessEvaluatorWrapper::toCsvValue).collect(Collectors.joining(","))).append('\n');
                // Header and row go out in one write.
                Files.writeString(m_pathCsv, strbRow, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }

        m_iComputedCount++;
        final long lNeeded = System.currentTimeMillis() - m_lStartTime;
        // The count is at least 1 here, so there is no division by zero. The time left is
        // extrapolated from the mean time per result so far. For example, 10 results in 20 s out
        // of 100 expected gives 20 s * 90 / 10 = 180 s.
        final long lLeft = m_lPermutationCount > m_iComputedCount ? lNeeded * (m_lPermutationCount - m_iComputedCount) / m_iComputedCount : 0;
        log.info("{}Computed {} of {} ({}%). Needed {}, approximately left (upper bound): {}", m_strLogMessageString, m_iComputedCount, m_lPermutationCount,
                StringUtils.beautifyNumber(m_lPermutationCount > 0 ? 100d * m_iComputedCount / m_lPermutationCount : 100d, 2), StopWatch.formatTimeDistance(lNeeded), StopWatch.formatTimeDistance(lLeft));
    }
}
