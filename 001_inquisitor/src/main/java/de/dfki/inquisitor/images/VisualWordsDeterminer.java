package de.dfki.inquisitor.images;

import de.dfki.inquisitor.images.surf.Feature;

/**
 * getClass answers from the lexicon passed to setLexicon, so setLexicon has to be called first.
 */
public interface VisualWordsDeterminer {
	/**
	 * Get the class of the visual-words cluster which is closest to the given feature.
	 * @param feat
	 * @return cluster index, or -1 if it cannot be determined
	 */
	public int getClass(Feature feat);
	
	/**
	 * Set the {@link VisualWordsLexicon} which will be used to determine the Visual Words cluster
	 * @param vwl
	 */
	public void setLexicon(VisualWordsLexicon vwl);
}
