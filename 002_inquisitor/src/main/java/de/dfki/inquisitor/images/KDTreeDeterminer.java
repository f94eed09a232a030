/*
 * Maps a SURF feature to the index of its nearest cluster centre, using a k-d tree that setLexicon
 * builds over a lexicon's clusters and getClass queries.
 */
package de.dfki.inquisitor.images;

import de.dfki.inquisitor.images.surf.Feature;

import edu.wlu.cs.levy.CG.KDTree;
import edu.wlu.cs.levy.CG.KeyDuplicateException;
import edu.wlu.cs.levy.CG.KeySizeException;

import java.util.logging.Logger;

public class KDTreeDeterminer implements VisualWordsDeterminer {

	private static final Logger logger = Logger
			.getLogger(KDTreeDeterminer.class.getName());

	private KDTree<Integer> kdtree = null;

	@Override
	public int getClass(Feature feat) {
		if (kdtree != null) {
			try {
				// Returns the list index the nearest cluster was inserted under; -1 means no tree
				// has been built yet, or the vector's length differs from the tree's dimension.
				return kdtree.nearest(feat.getData());
			} catch (KeySizeException e) {
				logger.warning("Execption when determining nearest neighbor!");
				return -1;
			}
		}
		return -1;
	}

	@Override
	public void setLexicon(VisualWordsLexicon vwl) {
		if (vwl.size() > 0) {
			// The tree takes its dimension from the first cluster; clusters of another length are
			// skipped, and for equal vectors only the first index is kept.
			kdtree = new KDTree<Integer>(vwl.getClusters().get(0).length);
			for (int i = 0; i < vwl.getClusters().size(); i++) {
				try {
					kdtree.insert(vwl.getClusters().get(i), i);
				} catch (KeySizeException e) {
					logger.fine("Key has wrong size!");
				} catch (KeyDuplicateException e) {
					logger.fine("Key was already added to KDtree!");
				}
			}
		}
	}
}
