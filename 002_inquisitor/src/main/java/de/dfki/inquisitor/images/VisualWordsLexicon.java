/*
 * Holds a serializable set of cluster centre vectors with naming metadata, and delegates mapping a
 * feature to its nearest centre to a pluggable determiner. setVisualWordsDeterminer links the two
 * by handing the lexicon to the determiner, which indexes the clusters. Whole lexicons are saved
 * and loaded with Java object serialization.
 */
package de.dfki.inquisitor.images;

import de.dfki.inquisitor.images.surf.Feature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class VisualWordsLexicon implements Serializable {

	private static final long serialVersionUID = 7353082997463920548L;

	public static String DEFAULT_LEXICON_URI = "urn:dynaq:visualWords:lexicon:default";

	private String uri;

	private String name;

	private Date created;

	private int featuresUsed;

	private List<double[]> clusters;

	/**
	 * Transient, so it is not saved: after loadFromFile it is null, and setVisualWordsDeterminer
	 * must be called before calculateVisualWord.
	 */
	private transient VisualWordsDeterminer det;

	public VisualWordsLexicon(String uri, String name, Date created,
			int featuresUsed, List<double[]> clusters) {
		this.uri = uri;
		this.name = name;
		this.created = created;
		this.featuresUsed = featuresUsed;
		this.clusters = clusters;
	}

	public int calculateVisualWord(Feature feat) {
		return det.getClass(feat);
	}

	public String getUri() {
		return uri;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public int getFeaturesUsed() {
		return featuresUsed;
	}

	public void setFeaturesUsed(int featuresUsed) {
		this.featuresUsed = featuresUsed;
	}

	/**
	 * Returns the stored list itself; a determiner indexes it only when setVisualWordsDeterminer
	 * runs, so later edits to the list need that call again.
	 */
	public List<double[]> getClusters() {
		return clusters;
	}

	public int size() {
		return clusters.size();
	}

	public VisualWordsDeterminer getVisualWordsDeterminer() {
		return det;
	}

	public void setVisualWordsDeterminer(VisualWordsDeterminer det) {
		this.det = det;
		this.det.setLexicon(this);
	}

	/**
	 * Loads a visual words lexicon from a file.
	 * 
	 * @param file
	 * @throws Exception
	 */
	public static VisualWordsLexicon loadFromFile(File file) throws Exception {
		try (FileInputStream fileIn = new FileInputStream(file);
				ObjectInputStream in = new ObjectInputStream(fileIn)) {
			return (VisualWordsLexicon) in.readObject();
		}
	}

	/**
	 * Saves a visual words lexicon to a file.
	 * 
	 * @param file
	 * @param lexicon
	 * @throws Exception
	 */
	public static void saveToFile(File file, VisualWordsLexicon lexicon)
			throws Exception {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(lexicon);
		}
	}

	/**
	 * Generates a lexicon name consisting of user-year-month-day-hour-minute.
	 */
	public static String generateLexiconName() {
		// Uses the current time, with month, day, hour and minute each zero-padded to two digits
		// and no separators after the dash.
		return String.format("user-%1$tY%1$tm%1$td%1$tH%1$tM",
				new GregorianCalendar());
	}
}
