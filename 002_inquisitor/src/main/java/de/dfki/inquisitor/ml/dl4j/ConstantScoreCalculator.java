/*
 * Supplies an early-stopping score calculator that ignores the network and always returns the
 * score fixed at construction.
 */
package de.dfki.inquisitor.ml.dl4j;

import org.deeplearning4j.earlystopping.scorecalc.ScoreCalculator;
import org.deeplearning4j.nn.api.Model;

public class ConstantScoreCalculator<T extends Model> implements ScoreCalculator<T> {

	private static final long serialVersionUID = 1892418143514916522L;

	protected double m_constantScore = 0;

	public ConstantScoreCalculator(double constantScore) {
		m_constantScore = constantScore;
	}

	@Override
	public double calculateScore(T network) {
		return m_constantScore;
	}

	@Override
	public boolean minimizeScore() {
		// Reports that larger scores count as better.
		return false;
	}

}
