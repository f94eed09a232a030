/*
 * Maps a feature to the index of its nearest lexicon cluster center using a k-d tree built from
 * the lexicon's clusters. getClass returns -1 until setLexicon receives a non-empty lexicon; an
 * empty one keeps any earlier tree.
 */
package de.dfki.inquisitor.images;

import de.dfki.inquisitor.images.surf.Feature;

import edu.wlu.cs.levy.CG.KDTree;
import edu.wlu.cs.levy.CG.KeyDuplicateException;
import edu.wlu.cs.levy.CG.KeySizeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KDTreeDeterminer implements VisualWordsDeterminer {
	/** logger */
    static private final Logger logger = LoggerFactory.getLogger(KDTreeDeterminer.class.getName());
    
    private KDTree<Integer> kdtree = null;
	
	@Override
	public int getClass(Feature feat) {
		if (kdtree != null) {
			try {
				// If the feature's data length differs from the tree's dimension, this throws and
				// the method returns -1.
				return kdtree.nearest(feat.getData());			
			} catch (KeySizeException e) {
				logger.warn("Execption when determining nearest neighbor!");
			}
		}
		return -1;
	}

	@Override
	public void setLexicon(VisualWordsLexicon vwl) {
		if (vwl.size() > 0) {
			// The dimension comes from the first cluster, so a cluster of another length, or a
			// duplicate of an earlier cluster, is skipped and its index is never returned.
			kdtree = new KDTree<Integer>(vwl.getClusters().get(0).length);
			for (int i = 0; i < vwl.getClusters().size(); i++) {
				try {
					kdtree.insert(vwl.getClusters().get(i), i);
				} catch (KeySizeException e) {
					logger.debug("Key has wrong size!");
				} catch (KeyDuplicateException e) {
					logger.debug("Key was already added to KDtree!");
				}
			}
		}
	}
	
}
