/*
 * Declares two chainable configuration steps that return the model.
 */
package de.dfki.inquisitor.ml.dl4j.zoo;

public interface EnhancedModel {

	public EnhancedModel setOneDimensionality4TimeSeries();

	public EnhancedModel setRegressionOutputLayer();

}
