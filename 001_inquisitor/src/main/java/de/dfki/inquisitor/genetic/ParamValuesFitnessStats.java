/*
 * Holds the fitness statistics gathered for one parameter: its name, default and best value, the
 * best fitness, a standard deviation, two impact figures, and the fitness recorded for each value.
 * Numeric fields start as NaN, so unset values stay recognizable.
 */
package de.dfki.inquisitor.genetic;

import de.dfki.inquisitor.comparables.Number_Comparable_toStringComparator;

import java.util.TreeMap;

public class ParamValuesFitnessStats
{

	// -----------------------------------------------------------------------------------------

	public double bestFitness = Double.NaN;
	public double fitnessStandardDeviation = Double.NaN;
	public double fitnessDeviationImpact = Double.NaN;
	public double fitnessEntropyImpact = Double.NaN;
	public String paramName;
	public String defaultValue;
	public String bestValue;
	/**
	 * Keys are ordered by Number_Comparable_toStringComparator instead of plain string order.
	 */
	public TreeMap<String, Double> paramValue2FitnessTreeMap = new TreeMap<String, Double>( new Number_Comparable_toStringComparator() );

	// -----------------------------------------------------------------------------------------

}
