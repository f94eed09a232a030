package de.dfki.inquisitor.math;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;

/**
 * Statistics helpers. None of them throws on NaN or on empty input; they answer NaN where no value
 * can be given.
 */
public class MathUtilz
{
    /**
     * Deviation impact: the standard deviation relative to the absolute mean (coefficient of
     * variation), so that the spread of values of different sizes can be compared.
     */
    public static double deviationImpact(Collection<? extends Number> values)
    {
        // A mean of 0 gives infinity, or NaN when all values are 0.
        return standardDeviation(values) / Math.abs(mean(values));
    }

    /**
     * Entropy of the values taken as the weights of bins: -sum(p * ln p) with p = value / sum of
     * values. Normalized, it is divided by the largest possible entropy ln(bin count), so 0 means all
     * weight lies in one bin and 1 means it is spread evenly. Zero weights add nothing; all weights
     * zero count as spread evenly. A single bin has entropy 0.
     */
    public static double entropy4Bins(Collection<? extends Number> values, boolean normalize)
    {
        double dSum = 0;
        for (Number value : values)
            dSum += value.doubleValue();

        // Zero or one bins return 0 here, since ln 1 = 0 would otherwise make the normalization
        // divide by 0.
        if (values.size() <= 1)
            return 0;
        if (dSum == 0)
            return normalize ? 1 : Math.log(values.size());

        double dEntropy = 0;
        for (Number value : values)
        {
            final double p = value.doubleValue() / dSum;
            // p * ln p tends to 0 as p goes to 0, but 0 * ln 0 computes NaN.
            if (p > 0)
                dEntropy -= p * Math.log(p);
        }
        return normalize ? dEntropy / Math.log(values.size()) : dEntropy;
    }

    public static double mean(Collection<? extends Number> values)
    {
        double dSum = 0;
        for (Number value : values)
            dSum += value.doubleValue();
        // An empty collection gives 0 / 0 = NaN.
        return dSum / values.size();
    }

    /**
     * Rounds half up to the given number of digits after the point. NaN and infinite values are
     * returned unchanged.
     */
    public static Double round(double value, int digits)
    {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return value;
        // BigDecimal.valueOf starts from the double's shortest decimal text, so 2.675 rounds to
        // 2.68 rather than 2.67.
        return BigDecimal.valueOf(value).setScale(digits, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Population standard deviation: the root of the mean squared distance to the mean.
     */
    public static double standardDeviation(Collection<? extends Number> values)
    {
        final double dMean = mean(values);
        double dSquares = 0;
        for (Number value : values)
            dSquares += (value.doubleValue() - dMean) * (value.doubleValue() - dMean);
        // Divides by n, not n - 1.
        return Math.sqrt(dSquares / values.size());
    }
}
