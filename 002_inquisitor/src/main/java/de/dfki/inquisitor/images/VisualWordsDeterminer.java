package de.dfki.inquisitor.images;

import de.dfki.inquisitor.images.surf.Feature;

/**
 * A lexicon calls setLexicon itself when a determiner is attached, so getClass works on that
 * lexicon's clusters.
 */
public interface VisualWordsDeterminer {

	/**
	 * Determines the class number of the visual word the described Feature belongs to.
	 * @param feat
	 * @return the class number of the visual word the described Feature belongs to.
	 */
	public  int getClass(Feature feat);
	
	/**
	 * Sets the lexicon for this determiner.
	 * @param vwl
	 */
	public void setLexicon(VisualWordsLexicon vwl);
}
