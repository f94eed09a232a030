package de.dfki.inquisitor.images;

import de.dfki.inquisitor.images.surf.Feature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class VisualWordsLexicon implements Serializable {
	/**
	 * SUID
	 */
	private static final long serialVersionUID = 7353082997463920548L;
	
	public static String DEFAULT_LEXICON_URI = "urn:dynaq:visualWords:lexicon:default";
	/** List of feature centers */
	private List<double[]> clusters;
	/** Date of creation */
	private Date created;
	/** Visual words determiner. NOTE: Transient variable! There will be different determiners which need to be instantiated separately */
	private transient VisualWordsDeterminer det;
	/** Number of feature vectors clustered for this lexicon */
	private int featuresUsed;
	/** Name of the lexicon */
	private String name;
	/** URI to identify the lexicon */
	private String uri;
	
	public static String generateLexiconName() {
		// "user-" followed by year, month, day, hour and minute as digits; two calls within the
		// same minute give the same name.
		return String.format("user-%1$tY%1$tm%1$td%1$tH%1$tM", new GregorianCalendar());
	}
	
	/**
	 * Loads the contents of a serialized lexicon file into a VisualWordsLexicon instance
	 * @param file
	 * @return the deserialized lexicon
	 * @throws Exception 
	 */
	static public VisualWordsLexicon loadFromFile(File file) throws Exception {
		try (FileInputStream fileIn = new FileInputStream(file); ObjectInputStream in = new ObjectInputStream(fileIn)) {
			// The filter has to be set before readObject. The last pattern, !*, rejects every
			// class not matched by the earlier ones.
			in.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
					VisualWordsLexicon.class.getName() + ";java.util.*;java.lang.*;!*"));
			return (VisualWordsLexicon)(in.readObject());
		}
	}
	
	static public void saveToFile(File file, VisualWordsLexicon lexicon) throws Exception {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			// det is transient and is not written; a loaded lexicon has no determiner.
			out.writeObject(lexicon);
		}
	}
	
	public VisualWordsLexicon(String uri, String name, Date created, int featuresUsed, List<double[]> clusters) {
		this.uri = uri;
		this.name = name;
		this.created = created;
		this.featuresUsed = featuresUsed;
		// The clusters list is stored as given, so later changes by the caller show through this
		// lexicon.
		this.clusters = clusters;
	}
	
	/**
	 * Returns the Visual Word this feature belongs to (i.e. the cluster id that is closest to this feature)
	 * @param feat
	 * @return cluster id
	 */
	public int calculateVisualWord(Feature feat) {
		// det is null until setVisualWordsDeterminer is called, including after loadFromFile, so
		// calling this earlier throws NullPointerException.
		return det.getClass(feat);
	}
	
	public List<double[]> getClusters() {
		return clusters;
	}

	public Date getCreated() {
		return created;
	}

	public int getFeaturesUsed() {
		return featuresUsed;
	}

	public String getName() {
		return name;
	}

	public String getUri() {
		return uri;
	}

	public VisualWordsDeterminer getVisualWordsDeterminer() {
		return det;
	}
	
	public void setCreated(Date created) {
		this.created = created;
	}

	public void setFeaturesUsed(int featuresUsed) {
		this.featuresUsed = featuresUsed;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Sets a visual words determiner implementation and assigns this lexicon
	 * @param det
	 */
	public void setVisualWordsDeterminer(VisualWordsDeterminer det) {
		this.det = det;
		// The field is assigned before setLexicon runs. A determiner that builds an index, such as
		// KDTreeDeterminer, sees only the clusters present now and needs another call after they
		// change.
		this.det.setLexicon(this);
	}
	
	/**
	 * Get number of features/ clusters in this word set
	 * @return number of clusters
	 */
	public int size() {
		return clusters.size();
	}
}
