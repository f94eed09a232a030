package de.dfki.inquisitor.ml.dl4j;

import de.dfki.inquisitor.collections.CollectionUtilz;
import de.dfki.inquisitor.collections.TwoValuesBox;
import de.dfki.inquisitor.file.FileUtilz;
import de.dfki.inquisitor.text.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.datavec.api.records.SequenceRecord;
import org.datavec.api.records.reader.RecordReader;
import org.datavec.api.records.reader.SequenceRecordReader;
import org.datavec.api.writable.Writable;
import org.deeplearning4j.datasets.datavec.RecordReaderMultiDataSetIterator;
import org.deeplearning4j.datasets.datavec.RecordReaderMultiDataSetIterator.AlignmentMode;
import org.deeplearning4j.datasets.iterator.MultiDataSetWrapperIterator;
import org.deeplearning4j.nn.conf.Updater;
import org.nd4j.linalg.api.ndarray.INDArray;
import org.nd4j.linalg.dataset.DataSet;
import org.nd4j.linalg.dataset.api.iterator.DataSetIterator;
import org.nd4j.linalg.dataset.api.iterator.MultiDataSetIterator;
import org.nd4j.linalg.dataset.api.preprocessor.AbstractDataSetNormalizer;
import org.nd4j.linalg.factory.Nd4j;
import org.nd4j.linalg.learning.config.AdaDelta;
import org.nd4j.linalg.learning.config.AdaGrad;
import org.nd4j.linalg.learning.config.AdaMax;
import org.nd4j.linalg.learning.config.Adam;
import org.nd4j.linalg.learning.config.IUpdater;
import org.nd4j.linalg.learning.config.Nadam;
import org.nd4j.linalg.learning.config.Nesterovs;
import org.nd4j.linalg.learning.config.NoOp;
import org.nd4j.linalg.learning.config.RmsProp;
import org.nd4j.linalg.learning.config.Sgd;

public class Dl4jUtilz
{
	
	/**
	 * 
	 * helper Overwrite for correct inputColumns / totalOutcomes values
	 *
	 */
	public static class MultiDataSetWrapperIteratorWorking extends MultiDataSetWrapperIterator
	{
		
		private static final long serialVersionUID = 749903275731601812L;
		
		private int inputColumns = -1;
		private DataSet stored = null;
		private int totalOutcomes = -1;
		private boolean useStored = false;
		
		
		public MultiDataSetWrapperIteratorWorking(MultiDataSetIterator iterator)
		{
			super(iterator);
		}
		
		@Override
		public List<String> getLabels()
		{
			// Always null, so callers cannot get label names from this iterator.
			return null;
		}
		
		@Override
		public int inputColumns()
		{
			// The value -1 marks "not yet known". The first query reads one DataSet ahead.
			if (inputColumns != -1)
			{
				return inputColumns;
			}
			
			preLoad();
			
			return inputColumns;
		}
		
		@Override
		public DataSet next()
		{
			
			// A DataSet read ahead by preLoad() is handed out once, and only then does reading
			// continue from the wrapped iterator. It is not preprocessed again here: preLoad()
			// obtained it through super.next(), which already applied the preprocessor.
			if (useStored)
			{
				useStored = false;
				DataSet temp = stored;
				stored = null;
				
				return temp;
			}
			else
			{
				DataSet dsNext = super.next();
				// The first DataSet read in the normal way also fixes both sizes, so a later
				// inputColumns() or totalOutcomes() call needs no read-ahead.
				if (totalOutcomes == -1)
				{
					inputColumns = Long.valueOf(dsNext.getFeatures().size(1)).intValue();
					totalOutcomes = Long.valueOf(dsNext.getLabels().size(1)).intValue();
				}
				return dsNext;
			}
		}
		
		@Override
		public boolean hasNext()
		{
			// A DataSet read ahead is still to come, even when the wrapped iterator is exhausted.
			return useStored || super.hasNext();
		}
		
		@Override
		public void reset()
		{
			super.reset();
			// Without this, a DataSet read ahead before reset() would be returned as the first
			// element after the reset.
			stored = null;
			useStored = false;
		}
		
		@Override
		public int totalOutcomes()
		{
			if (totalOutcomes != -1)
			{
				return totalOutcomes;
			}
			
			preLoad();
			
			return totalOutcomes;
		}
		
		// reads the first DataSet ahead to determine the dimensions; it is returned by the next call of next()
		private void preLoad()
		{
			// This calls this class's own next(), not the wrapped iterator's. useStored is still
			// false at this point, so next() reads from super.next() and also sets both sizes as a
			// side effect.
			stored = next();
			// The DataSet read ahead must not be lost. This flag makes the next call of next()
			// return it instead of reading further.
			useStored = true;
			
			// Dimension 1 of the features and the labels gives the column counts. Each long is
			// narrowed to int with intValue().
			inputColumns = Long.valueOf(stored.getFeatures().size(1)).intValue();
			totalOutcomes = Long.valueOf(stored.getLabels().size(1)).intValue();
		}
		
	}
	
	
	/**
	 * 
	 * Liest die Labels des übergebenen RecordReaders aus und erstellt ein
	 * Histogramm der enthaltenen Klassen: Klassenindex =&gt; Anzahl der Labels dieser Klasse.
	 * 
	 * Der übergebene RecordReader wird am Ende reseted.
	 * 
	 * @param data der einzulesende Record Reader
	 * @param dimensionChannel der Channel/Dimension, in dem/der die Klassenlabels enthalten sind
	 * @param onlyLastItemOfSequence true if only the last item of each
	 * sequence has to be read, false if all items of each sequence have to be checked.
	 * @param numClassLabelsIfKnown die Gesamtanzahl der bekannten Klassenlabels. Für jede dieser Klassen
	 * wird ein Eintrag angelegt, auch wenn sie nicht vorkommt (Anzahl 0).
	 * 
	 * @return das Histogramm
	 * 
	 */
	public static LinkedHashMap<Integer, Integer> createHistogram(RecordReader data, int dimensionChannel, boolean onlyLastItemOfSequence, int... numClassLabelsIfKnown)
	{
		LinkedHashMap<Integer, Integer> lhsHistogram = new LinkedHashMap<>();
		int iNumClassLabels = -1;
		if (numClassLabelsIfKnown != null && numClassLabelsIfKnown.length > 0)
		{
			iNumClassLabels = numClassLabelsIfKnown[0];
		}
		for (int i = 0; i < iNumClassLabels; i++)
		{
			lhsHistogram.put(i, 0);
		}

		// in case klassen im dataset fehlen, erstelle die entsprechenden Key mit dem Count=0
		int iCurrentMaxIndex = lhsHistogram.size();
		
		while (data.hasNext())
		{
			List<String> lStringLabelsOfSequence = null;
			if (data instanceof SequenceRecordReader)
			{
				SequenceRecord nextSequence = ((SequenceRecordReader) data).nextSequence();
				
				ArrayList<String> alSequence4Dimension = new ArrayList<>(nextSequence.getSequenceLength());
				for (int i = 0; i < nextSequence.getSequenceLength(); i++)
				{
					alSequence4Dimension.add(nextSequence.getTimeStep(i).get(dimensionChannel).toString());
				}
				lStringLabelsOfSequence = alSequence4Dimension;
			}
			else
			{
				List<Writable> dataSet = data.next();
				// A plain record holds all labels in one field, one label per line.
				lStringLabelsOfSequence = Arrays.asList(dataSet.get(dimensionChannel).toString().split("\n"));
			}
			
			Collection<Integer> lLabelsOfSequence = new LinkedList<>();
			if (onlyLastItemOfSequence)
			{
				// Only the last time step is counted. Integer.valueOf throws if the value is not
				// an integer.
				lLabelsOfSequence.add(Integer.valueOf(CollectionUtilz.getLast(lStringLabelsOfSequence)));
			}
			else
			{
				lLabelsOfSequence = CollectionUtilz.convertValuesToInteger(lStringLabelsOfSequence, true);
			}
			
			for (Integer iLabelIndex : lLabelsOfSequence)
			{
				// This fills missing keys below iLabelIndex with 0. The key iLabelIndex itself is
				// added or incremented by addKey2Histogram.
				for (int z = iCurrentMaxIndex; z < iLabelIndex; z++)
				{
					if (!lhsHistogram.containsKey(z))
					{
						lhsHistogram.put(z, 0);
					}
				}
				iCurrentMaxIndex = Math.max(iCurrentMaxIndex, iLabelIndex);
				CollectionUtilz.addKey2Histogram(iLabelIndex, lhsHistogram);
			}
		}
		
		// The reader is reset, so a caller can iterate it again after the histogram has been
		// built.
		data.reset();
		
		return lhsHistogram;
	}
	
	
	/**
	 * Erstellt neue Verzeichnisse, die die csv-Dateien der übergebenen Feature- und
	 * Labeldaten-Verzeichnisse (mittels symbolischer links) in randomisierter Reihenfolge enthalten.
	 * 
	 * @param featuresPath pfad zum Verzeichnis mit Dateien, die nur csv Feature-Daten enthalten
	 * @param labelsPath pfad zum Verzeichnis mit Dateien, die nur csv Label-Daten enthalten
	 * @param overwriteFormerShuffeledDir falls ein bereits randomisiertes Verzeichnis im featuresPath
	 * Verzeichnis existiert, wird die Berechnung übersprungen. Setze dies Flag auf true, um das vorherige
	 * Ergebnis zu ignorieren, und eine neue Randomisierung zu erstellen.
	 * 
	 * @return die Pfade der randomisierten Feature- und Label-Verzeichnisse (Label-Pfad leer, falls keine Labels)
	 * 
	 * @throws IOException beim lesen, schreiben und iterieren der Featue-/und Labeldaten.
	 */
	public static TwoValuesBox<String, String> createShuffeledLinksDirectory(String featuresPath, String labelsPath, boolean... overwriteFormerShuffeledDir) throws IOException
	{
		boolean bLabels = true;
		if (StringUtils.nullOrWhitespace(labelsPath))
		{
			bLabels = false;
		}
		else if (!Files.exists(Paths.get(labelsPath)))
		{
			bLabels = false;
		}

		File fFeatures = new File(featuresPath);

		// Path des shuffeled-Verzeichnis
		Path pLabelsTargetDir = null;
		// The result is always placed in "shuffeled/features" below featuresPath. The existence of
		// this directory alone decides whether earlier work is reused.
		Path pFeaturesTargetDir = Paths.get(featuresPath, "shuffeled", "features");
		if (bLabels)
		{
			pLabelsTargetDir = Paths.get(labelsPath, "shuffeled", "labels");
		}
		
		boolean bOverwrite = false;
		if (overwriteFormerShuffeledDir != null && overwriteFormerShuffeledDir.length != 0 && overwriteFormerShuffeledDir[0])
		{
			bOverwrite = true;
		}
		else if (Files.exists(pFeaturesTargetDir))
		{
			// shuffeled-Verzeichnis existiert bereits
			return new TwoValuesBox<>(pFeaturesTargetDir.toAbsolutePath().toString(), bLabels ? pLabelsTargetDir.toAbsolutePath().toString() : "");
		}

		// create (empty) shuffeled directories
		Files.createDirectories(pFeaturesTargetDir);
		if (bLabels)
		{
			Files.createDirectories(pLabelsTargetDir);
		}

		// delete all old links
		if (bOverwrite)
		{
			// Only .csv entries are removed, so other files left in the target stay untouched.
			File[] csvFiles2delete = pFeaturesTargetDir.toFile().listFiles((FileFilter) new SuffixFileFilter(".csv"));
			for (File file2Delete : csvFiles2delete)
			{
				file2Delete.delete();
			}
			
			if (bLabels)
			{
				csvFiles2delete = pLabelsTargetDir.toFile().listFiles((FileFilter) new SuffixFileFilter(".csv"));
				for (File file2Delete : csvFiles2delete)
				{
					file2Delete.delete();
				}
			}
		}
		
		// read csv files
		File[] csvFiles = fFeatures.listFiles((FileFilter) new SuffixFileFilter(".csv"));

		// shuffel target names
		List<Integer> lShuffeledFileIndexList = new ArrayList<>(csvFiles.length);
		for (int i = 0; i < csvFiles.length; i++)
		{
			lShuffeledFileIndexList.add(i);
		}
		// The file at listing position z gets the link name of shuffled index z. Feature and label
		// links with the same name point to source files with the same name, which keeps the pairs
		// aligned.
		Collections.shuffle(lShuffeledFileIndexList, new Random());

		// create shuffeled links
		for (int z = 0; z < lShuffeledFileIndexList.size(); z++)
		{
			String strCurrentCsvName = csvFiles[z].getName();
			String strNewFileName4Link = lShuffeledFileIndexList.get(z) + ".csv";
			Path pNewLinkFeatures = Paths.get(pFeaturesTargetDir.toString(), strNewFileName4Link);
			Path pFeatureTarget = Paths.get(featuresPath, strCurrentCsvName);

			// features link
			Files.createSymbolicLink(pNewLinkFeatures, pFeaturesTargetDir.relativize(pFeatureTarget));

			// labels link
			if (bLabels)
			{
				Path pNewLinkLabels = Paths.get(pLabelsTargetDir.toString(), strNewFileName4Link);
				// A label file must exist under the same name as each feature file. The link is
				// created even if it does not.
				Path pLabelTarget = Paths.get(labelsPath, strCurrentCsvName);
				Files.createSymbolicLink(pNewLinkLabels, pLabelsTargetDir.relativize(pLabelTarget));
			}
		}

		return new TwoValuesBox<>(pFeaturesTargetDir.toAbsolutePath().toString(), bLabels ? pLabelsTargetDir.toAbsolutePath().toString() : "");
	}
	
	
	/**
	 * Teilt die csv-Dateien der übergebenen Feature- und Labeldaten-Verzeichnisse (mittels symbolischer
	 * links) auf jeweils zwei neue Verzeichnisse auf. Dabei werden die einzelnen Dateien mit 0 startend neu indiziert
	 * und alle im ersten Verzeichnis stammen aus Dateien, die vor denen im zweiten gelistet sind.
	 * Kann zum splitten in train und test dataset genutzt werden (mit 2tem Verzeichnis
	 * als test-set mit entsprechendem Prozentanteil).
	 * 
	 * @param featuresPath pfad zum Verzeichnis mit Dateien, die nur csv Feature-Daten enthalten
	 * @param labelsPath pfad zum Verzeichnis mit Dateien, die nur csv Label-Daten enthalten
	 * @param percentSecondSplit der Anteil der einzelnen Dateien, die in das zweite Verzeichnis übernommen werden (0-100)
	 * @param overwriteFormerSplittedDirs falls ein bereits gesplittetes Verzeichnis im featuresPath
	 * Verzeichnis existiert, wird die Berechnung übersprungen. Setze dies Flag auf true, um das
	 * vorherige Ergebnis zu ignorieren, und ein neues Splitten durchzuführen.
	 * 
	 * 
	 * @return die Pfade der beiden Splits (jeweils Features und Labels). Ist percentSecondSplit &lt;= 0, werden
	 * die ursprünglichen Pfade als erster Split und leere Pfade als zweiter Split zurückgegeben.
	 * 
	 * @throws IOException beim lesen, schreiben und iterieren der Featue-/und Labeldaten.
	 */
	public static TwoValuesBox<TwoValuesBox<String, String>, TwoValuesBox<String, String>> createSplitLinksDirectories(String featuresPath, String labelsPath, int percentSecondSplit, boolean... overwriteFormerSplittedDirs) throws IOException
	{
		boolean bLabels = true;
		if (StringUtils.nullOrWhitespace(labelsPath))
		{
			bLabels = false;
		}
		else if (!Files.exists(Paths.get(labelsPath)))
		{
			bLabels = false;
		}
		
		File fFeatures = new File(featuresPath);
		
		// Directory names carry both shares. For example, percentSecondSplit 10 gives
		// "split_1_90p" and "split_2_10p".
		Path pFeaturesTargetDir1 = Paths.get(featuresPath, "split_1_" + (100 - percentSecondSplit) + "p");
		Path pFeaturesTargetDir2 = Paths.get(featuresPath, "split_2_" + percentSecondSplit + "p");
		Path pLabelsTargetDir1 = null;
		Path pLabelsTargetDir2 = null;
		if (bLabels)
		{
			pLabelsTargetDir1 = Paths.get(labelsPath, "split_1_" + (100 - percentSecondSplit) + "p");
			pLabelsTargetDir2 = Paths.get(labelsPath, "split_2_" + percentSecondSplit + "p");
		}
		
		TwoValuesBox<TwoValuesBox<String, String>, TwoValuesBox<String, String>> returnVal = new TwoValuesBox<>();
		returnVal.setFirst(new TwoValuesBox<>(pFeaturesTargetDir1.toAbsolutePath().toString(), bLabels ? pLabelsTargetDir1.toAbsolutePath().toString() : ""));
		returnVal.setSecond(new TwoValuesBox<>(pFeaturesTargetDir2.toAbsolutePath().toString(), bLabels ? pLabelsTargetDir2.toAbsolutePath().toString() : ""));
		
		// With no second share, the inputs are returned unchanged and nothing is written,
		// regardless of the overwrite flag.
		if (percentSecondSplit <= 0)
		{
			returnVal.setFirst(new TwoValuesBox<>(featuresPath, labelsPath));
			returnVal.setSecond(new TwoValuesBox<>("", ""));
			return returnVal;
		}
		
		boolean bOverwrite = false;
		if (overwriteFormerSplittedDirs != null && overwriteFormerSplittedDirs.length != 0 && overwriteFormerSplittedDirs[0])
		{
			bOverwrite = true;
		}
		else if (Files.exists(pFeaturesTargetDir1))
		{
			// split-Verzeichnis existiert bereits
			return returnVal;
		}
		
		// create (empty) splitted directories
		Files.createDirectories(pFeaturesTargetDir1);
		Files.createDirectories(pFeaturesTargetDir2);
		if (bLabels)
		{
			Files.createDirectories(pLabelsTargetDir1);
			Files.createDirectories(pLabelsTargetDir2);
		}
		
		// delete all old links
		if (bOverwrite)
		{
			File[] csvFiles2delete = pFeaturesTargetDir1.toFile().listFiles((FileFilter) new SuffixFileFilter(".csv"));
			for (File file2Delete : csvFiles2delete)
			{
				file2Delete.delete();
			}
			if (bLabels)
			{
				csvFiles2delete = pLabelsTargetDir1.toFile().listFiles((FileFilter) new SuffixFileFilter(".csv"));
				for (File file2Delete : csvFiles2delete)
				{
					file2Delete.delete();
				}
			}
			csvFiles2delete = pFeaturesTargetDir2.toFile().listFiles((FileFilter) new SuffixFileFilter(".csv"));
			for (File file2Delete : csvFiles2delete)
			{
				file2Delete.delete();
			}
			if (bLabels)
			{
				csvFiles2delete = pLabelsTargetDir2.toFile().listFiles((FileFilter) new SuffixFileFilter(".csv"));
				for (File file2Delete : csvFiles2delete)
				{
					file2Delete.delete();
				}
			}
		}
		
		
		// read csv files
		File[] csvFiles = fFeatures.listFiles((FileFilter) new SuffixFileFilter(".csv"));
		// Worked example: 7 files with 30 percent in the second split give round(0.07 * 70) =
		// round(4.9) = 5, so files 0..4 go to split 1 and files 5 and 6 go to split 2.
		int iFirstIndexInSecondSplit = (int) Math.round((csvFiles.length / 100d) * (100 - percentSecondSplit));
		
		int iCurrentTargetIndex = -1;
		
		Path pFeaturesTargetDirCurrent = pFeaturesTargetDir1;
		Path pLabelsTargetDirCurrent = pLabelsTargetDir1; 
		
		// create splitted links
		for (int z = 0; z < csvFiles.length; z++)
		{
			iCurrentTargetIndex++;
			
			String strCurrentCsvName = csvFiles[z].getName();
			Path pFeatureTarget = Paths.get(featuresPath, strCurrentCsvName);
			Path pLabelTarget = null;
			if (bLabels)
			{
				pLabelTarget = Paths.get(labelsPath, strCurrentCsvName);
			}
			
			// From this position on, links go to the second directory and numbering restarts at 0.
			// Files keep their listing order, so every file in split 1 precedes every file in
			// split 2.
			if (z == iFirstIndexInSecondSplit)
			{
				pFeaturesTargetDirCurrent = pFeaturesTargetDir2;
				pLabelsTargetDirCurrent = pLabelsTargetDir2;
				iCurrentTargetIndex = 0;
			}
			
			Path pNewLinkFeatures = Paths.get(pFeaturesTargetDirCurrent.toString(), iCurrentTargetIndex + ".csv");
			// Without labels this path is built but never used.
			Path pNewLinkLabels = Paths.get(bLabels ? pLabelsTargetDirCurrent.toString() : ".", iCurrentTargetIndex + ".csv");
			
			// features link
			Files.createSymbolicLink(pNewLinkFeatures, pFeaturesTargetDirCurrent.relativize(pFeatureTarget));
			
			// labels link
			if (bLabels)
			{
				Files.createSymbolicLink(pNewLinkLabels, pLabelsTargetDirCurrent.relativize(pLabelTarget));
			}			
		}
		
		return returnVal;
	}
	
	/**
	 * Create DataSetIterator for training from SequenceRecordReader data,
	 * to train a sequence of input data (values) 2 numClassLabelsOutput,
	 * commonly for classification.
	 * 
	 * 
	 * @param numLabelClassesOutput number of label classes, ignored for regression
	 * @param oneHotInputColumn2NumClasses column 2 num class translation, if OneHot encoding is needed
	 * for a column: column index =&gt; num Classes
	 * @param alignmentMode for aligning sequences of different length
	 * 
	 * @return the wrapping DataSetIterator and the underlying RecordReaderMultiDataSetIterator
	 */
	public static TwoValuesBox<DataSetIterator, RecordReaderMultiDataSetIterator> createTimeSeriesDataSetIteratorSeq2Classes(SequenceRecordReader trainFeatures, RecordReader trainLabels, int miniBatchSize, boolean regression, int numLabelClassesOutput, HashMap<Integer, Integer> oneHotInputColumn2NumClasses, AlignmentMode alignmentMode)
	{
		RecordReaderMultiDataSetIterator.Builder trainDataMultiBuilder = new RecordReaderMultiDataSetIterator.Builder(miniBatchSize)
				.addSequenceReader("in", trainFeatures);
		
		if (trainLabels instanceof SequenceRecordReader)
		{
			trainDataMultiBuilder.addSequenceReader("out", (SequenceRecordReader) trainLabels);
		}
		else
		{
			trainDataMultiBuilder.addReader("out", trainLabels);
		}

		// OneHot Columns
		if (oneHotInputColumn2NumClasses != null && oneHotInputColumn2NumClasses.size() > 0)
		{
			for (Map.Entry<Integer, Integer> oneHotColumn2NumClasses : oneHotInputColumn2NumClasses.entrySet())
			{
				trainDataMultiBuilder.addInputOneHot("in", oneHotColumn2NumClasses.getKey(), oneHotColumn2NumClasses.getValue());
			}

			// Rest-Columns
			int iColumnCount = trainFeatures.nextSequence().getTimeStep(0).size();
			trainFeatures.reset();
			
			for (int iColumnIndex = 0; iColumnIndex < iColumnCount; iColumnIndex++)
			{
				if (!oneHotInputColumn2NumClasses.containsKey(iColumnIndex))
				{
					// Each column that is not one-hot is added as its own single-column input,
					// from index to index inclusive.
					trainDataMultiBuilder.addInput("in", iColumnIndex, iColumnIndex);
				}
			}
		}
		else
		{
			
			trainDataMultiBuilder.addInput("in");
		}
		
		if (!regression)
		{
			// Class labels are taken from column 0 of "out" and one-hot encoded to
			// numLabelClassesOutput classes.
			trainDataMultiBuilder.addOutputOneHot("out", 0, numLabelClassesOutput)
					.build();
		}
		else
		{
			trainDataMultiBuilder
					.addOutput("out")
					.build();
		}
		
		// The alignment mode is set before the final build(). The builds inside the if/else above
		// return iterators that are discarded.
		trainDataMultiBuilder.sequenceAlignmentMode(alignmentMode);
		
		RecordReaderMultiDataSetIterator trainDataMulti = trainDataMultiBuilder.build();
		
		if (oneHotInputColumn2NumClasses != null && oneHotInputColumn2NumClasses.size() > 0)
		{
			// Each one-hot and each remaining column above is an input of its own. They are joined
			// into one input (one-hot columns first), as the wrapping DataSetIterator takes one
			// input only.
			trainDataMulti.setPreProcessor(multiDataSet -> {
				multiDataSet.setFeatures(new INDArray[] {Nd4j.concat(1, multiDataSet.getFeatures())});
				if (multiDataSet.getFeaturesMaskArrays() != null)
				{
					multiDataSet.setFeaturesMaskArrays(new INDArray[] {multiDataSet.getFeaturesMaskArray(0)});
				}
			});
		}
		
		// The wrapper supplies inputColumns() and totalOutcomes() by reading the first DataSet
		// ahead.
		MultiDataSetWrapperIteratorWorking working = new MultiDataSetWrapperIteratorWorking(trainDataMulti);
		
		return new TwoValuesBox<>(working, trainDataMulti);
	}
	
	
	/**
	 * Create DataSetIterator for training from SequenceRecordReader data,
	 * to train a sequence of input data (values) 2 numClassLabelsOutput,
	 * commonly for classification. Uses standard ALIGN_END alignment mode.
	 * 
	 * @param numLabelClassesOutput number of label classes, ignored for regression
	 * @param oneHotInputColumn2NumClasses column 2 num class translation, if OneHot encoding is needed
	 * for a column: column index =&gt; num Classes
	 * 
	 * @return the wrapping DataSetIterator and the underlying RecordReaderMultiDataSetIterator
	 */
	public static TwoValuesBox<DataSetIterator, RecordReaderMultiDataSetIterator> createTimeSeriesDataSetIteratorSeq2Classes(SequenceRecordReader trainFeatures, RecordReader trainLabels, int miniBatchSize, boolean regression, int numLabelClassesOutput, HashMap<Integer, Integer> oneHotInputColumn2NumClasses)
	{
		return createTimeSeriesDataSetIteratorSeq2Classes(trainFeatures, trainLabels, miniBatchSize, regression, numLabelClassesOutput, oneHotInputColumn2NumClasses, AlignmentMode.ALIGN_END);
	}
	
	
	/**
	 * Create DataSetIterator for training from SequenceRecordReader data,
	 * to train a sequence of input data (values) 2 a sequence of output data (values).
	 * With given alignmentMode, for aligning sequences of different length.
	 * 
	 * @param numLabelClassesOutput number of label classes, ignored for regression
	 * @param oneHotInputColumn2NumClasses column 2 num class translation, if OneHot encoding is needed
	 * for a column: column index =&gt; num Classes
	 * @param alignmentMode for padding strategy when sequences have different length
	 * 
	 * @return the wrapping DataSetIterator and the underlying RecordReaderMultiDataSetIterator
	 */
	public static TwoValuesBox<DataSetIterator, RecordReaderMultiDataSetIterator> createTimeSeriesDataSetIteratorSeq2Seq(SequenceRecordReader trainFeatures, SequenceRecordReader trainLabels, int miniBatchSize, boolean regression, int numLabelClassesOutput, HashMap<Integer, Integer> oneHotInputColumn2NumClasses, AlignmentMode alignmentMode)
	{
		return createTimeSeriesDataSetIteratorSeq2Classes(trainFeatures, trainLabels, miniBatchSize, regression, numLabelClassesOutput, oneHotInputColumn2NumClasses, alignmentMode);
	}
	
	
	/**
	 * Create DataSetIterator for training from SequenceRecordReader data,
	 * to train a sequence of input data (values) 2 a sequence of output data (values).
	 * Uses standard ALIGN_END alignment mode.
	 * 
	 * @param numLabelClasses number of label classes, ignored for regression
	 * @param oneHotInputColumn2NumClasses column 2 num class translation, if OneHot encoding is needed
	 * for a column: column index =&gt; num Classes
	 * 
	 * @return the wrapping DataSetIterator and the underlying RecordReaderMultiDataSetIterator
	 */
	public static TwoValuesBox<DataSetIterator, RecordReaderMultiDataSetIterator> createTimeSeriesDataSetIteratorSeq2Seq(SequenceRecordReader trainFeatures, SequenceRecordReader trainLabels, int miniBatchSize, boolean regression, int numLabelClasses, HashMap<Integer, Integer> oneHotInputColumn2NumClasses)
	{
		return createTimeSeriesDataSetIteratorSeq2Seq(trainFeatures, trainLabels, miniBatchSize, regression, numLabelClasses, oneHotInputColumn2NumClasses, AlignmentMode.ALIGN_END);
	}
	
	
	/**
	 * 
	 * Zerlegt die csv-Dateien des übergebenen Feature-Verzeichnisses in zeitlich aufeinander folgende
	 * Zeitfenster und schreibt jedes Zeitfenster in eine eigene csv-Datei in einem neuen Verzeichnis.
	 * Für jedes Zeitfenster wird im neuen Label-Verzeichnis ein symbolischer link auf die zugehörige
	 * Label-Datei angelegt.
	 * 
	 * 
	 * @param overwriteFormerWindowedDir falls ein bereits berechnetes Window-Verzeichnis im featuresPath oder
	 * labelsPath Verzeichnis existiert, wird die Berechnung übersprungen. Setze dies Flag auf true, um das
	 * vorherige Ergebnis zu ignorieren, und ein neues Windowing zu erstellen.
	 * 
	 * @return die Pfade des Feature- und des Label-Windowing-Verzeichnisses (Label-Pfad leer, falls keine Labels)
	 * @throws Exception beim lesen, schreiben und iterieren der Featue-/und Labeldaten
	 */
	public static TwoValuesBox<String, String> createTimeSeriesWindowingDirectorySeq2Classes(String featuresPath, String labelsPath, int windowTimesteps, boolean csvHeadLineFeatures, boolean... overwriteFormerWindowedDir) throws Exception
	{
		boolean bLabels = true;
		if (StringUtils.nullOrWhitespace(labelsPath))
		{
			bLabels = false;
		}
		else if (!Files.exists(Paths.get(labelsPath)))
		{
			bLabels = false;
		}
		
		File fFeatures = new File(featuresPath);
		
		// Path des windowing-Verzeichnis
		Path pFeaturesTargetDir = Paths.get(featuresPath, "windowed_" + windowTimesteps);
		Path pLabelsTargetDir = null;
		if (bLabels)
		{
			File fLabels = new File(labelsPath);
			// The labels result goes below labelsPath itself, in the form "windowed_<n>", as the
			// features result does.
			pLabelsTargetDir = Paths.get(fLabels.getParent(), fLabels.getName(), "windowed_" + windowTimesteps);
		}
		
		boolean bFeaturesFinished = false;
		
		boolean bOverwrite = false;
		if (overwriteFormerWindowedDir != null && overwriteFormerWindowedDir.length != 0 && overwriteFormerWindowedDir[0])
		{
			bOverwrite = true;
		}
		else
		{
			// bereits vorhandene Ergebnisse wiederverwenden
			if (bLabels && Files.exists(pLabelsTargetDir))
			{
				// win-Verzeichnis existiert bereits
				return new TwoValuesBox<>(pFeaturesTargetDir.toAbsolutePath().toString(), pLabelsTargetDir.toAbsolutePath().toString());
			}
			if (Files.exists(pFeaturesTargetDir))
			{
				bFeaturesFinished = true;
			}
		}
		
		// Existing feature windows are rewritten only when overwriting is requested. Otherwise
		// bFeaturesFinished stays true and only links are produced.
		if (!bFeaturesFinished || bOverwrite)
		{
			// create (empty) window directories
			Files.createDirectories(pFeaturesTargetDir);
			bFeaturesFinished = false;
		}
		if (bLabels)
		{
			Files.createDirectories(pLabelsTargetDir);
		}
		
		// delete all old links
		if (bOverwrite)
		{
			File[] csvFiles2delete = pFeaturesTargetDir.toFile().listFiles((FileFilter) new SuffixFileFilter(".csv"));
			for (File file2Delete : csvFiles2delete)
			{
				file2Delete.delete();
			}
			if (bLabels)
			{
				csvFiles2delete = pLabelsTargetDir.toFile().listFiles((FileFilter) new SuffixFileFilter(".csv"));
				for (File file2Delete : csvFiles2delete)
				{
					file2Delete.delete();
				}
			}
		}
		
		
		// read features csv files
		File[] csvFiles = fFeatures.listFiles((FileFilter) new SuffixFileFilter(".csv"));
		
		int iTargetFileIndex = 0;
		
		// read features files
		for (int iCurrentCsvIndex = 0; iCurrentCsvIndex < csvFiles.length; iCurrentCsvIndex++)
		{
			String strCurrentCsvName = csvFiles[iCurrentCsvIndex].getName();
			// Each label file is found by the name of its feature file. Every window of one
			// feature file links to that same label file.
			Path pLabelTarget = Paths.get(bLabels ? labelsPath : ".", strCurrentCsvName);
			
			try (
					BufferedReader brCsv = new BufferedReader(new FileReader(csvFiles[iCurrentCsvIndex])))
			{
				String strCurrentTargetFilePathFeatures = pFeaturesTargetDir.toAbsolutePath().toString() + '/' + iTargetFileIndex + ".csv";
				Path pCurrentTargetFilePathLabels = null;
				if (bLabels)
				{
					pCurrentTargetFilePathLabels = Paths.get(pLabelsTargetDir.toAbsolutePath().toString() + '/' + iTargetFileIndex + ".csv");
				}
				
				// Kopfzeile lesen
				String strHeadLine = csvHeadLineFeatures ? brCsv.readLine() : "";
				
				// eine csv-Datei einlesen
				StringBuilder strbWindow = new StringBuilder();
				String strLine;
				for (int z = 0; (strLine = brCsv.readLine()) != null; z++)
				{
					
					if (!bFeaturesFinished)
					{
						strbWindow.append(strLine).append('\n');
					}
					
					// break window into small pre calculated windows beginning at index 0, each
					// holding windowTimesteps consecutive lines
					if ((z + 1) % windowTimesteps == 0)
					{
						if (!bFeaturesFinished)
						{
							
							if (csvHeadLineFeatures)
							{
								FileUtilz.append2File(strHeadLine + '\n', strCurrentTargetFilePathFeatures, "UTF-8");
							}
							FileUtilz.append2File(strbWindow.toString(), strCurrentTargetFilePathFeatures, "UTF-8");
						}
						
						// labels link
						if (bLabels)
						{
							Files.createSymbolicLink(pCurrentTargetFilePathLabels, pLabelsTargetDir.relativize(pLabelTarget));
						}
						
						// for next csv new stringbuilder is needed
						strbWindow = new StringBuilder();
						// The file index runs on across all source files, so window names are
						// unique in the target directory.
						iTargetFileIndex++;
						strCurrentTargetFilePathFeatures = pFeaturesTargetDir.toAbsolutePath().toString() + '/' + iTargetFileIndex + ".csv";
						if (bLabels)
						{
							pCurrentTargetFilePathLabels = Paths.get(pLabelsTargetDir.toAbsolutePath().toString() + '/' + iTargetFileIndex + ".csv");
						}
					}
				}
			}
		}
		
		return new TwoValuesBox<>(pFeaturesTargetDir.toAbsolutePath().toString(), bLabels ? pLabelsTargetDir.toAbsolutePath().toString() : "");
	}
	
	
	public static IUpdater createUpdaterWithLearningRate(Updater oldUpdaterEnum, double learningrate)
	{
		switch (oldUpdaterEnum)
		{
			case SGD:
				IUpdater iUpdater = new Sgd(learningrate);
				return iUpdater;
				
			case ADAM:
				iUpdater = new Adam();
				((Adam) iUpdater).setLearningRate(learningrate);
				return iUpdater;
			
			case ADAMAX:
				iUpdater = new AdaMax();
				((AdaMax) iUpdater).setLearningRate(learningrate);
				return iUpdater;
				
			case ADADELTA:
				// AdaDelta has no learning rate
				iUpdater = new AdaDelta();
				return iUpdater;
			
			case NESTEROVS:
				iUpdater = new Nesterovs(learningrate);
				((Nesterovs) iUpdater).setLearningRate(learningrate);
				return iUpdater;		

			case NADAM:
				iUpdater = new Nadam();
				((Nadam) iUpdater).setLearningRate(learningrate);
				return iUpdater;
			
			case ADAGRAD:
				iUpdater = new AdaGrad();
				((AdaGrad) iUpdater).setLearningRate(learningrate);
				return iUpdater;
			
			case RMSPROP:
				iUpdater = new RmsProp();
				((RmsProp) iUpdater).setLearningRate(learningrate);
				return iUpdater;
				
			case NONE:
				iUpdater = new NoOp();
				return iUpdater;
			
			default:
			throw new UnsupportedOperationException("Unknown or not supported updater: " + oldUpdaterEnum);
			
		}
	}
	
	
	public static String dataSetIterator2String(DataSetIterator dataSetIterator)
	{
		StringBuilder strbDataSet = new StringBuilder();
		// This consumes the iterator and resets it afterwards, so the caller can reuse it.
		for (int i = 0; dataSetIterator.hasNext(); i++)
		{
			DataSet next = dataSetIterator.next();
			strbDataSet.append("dataSet " + i + ": " + next.toString() + '\n');
		}
		
		dataSetIterator.reset();
		
		return strbDataSet.toString();
	}
	
	
	public static double deNormalizeSingleDimensionLabel(double value, AbstractDataSetNormalizer normalizer)
	{
		double[] daValueVector = new double[] {value};
		// This builds a one-element vector in 'f' order, so that revertLabels can undo
		// normalization for a single label value.
		int[] iaDimensions = new int[] {1};
		INDArray valueIndArray = Nd4j.create(daValueVector, iaDimensions, 'f');
		
		normalizer.revertLabels(valueIndArray);

		double dDeNormalized = valueIndArray.getDouble(0);
		
		return dDeNormalized;
	}
	
	
	public static void main(String[] args) throws Exception
	{
		String featuresPath = "/home/exampleuser/downloads/timeseries_data/set_a/model_x/000001/";
		
		// This splits into 90 and 10 percent, without labels, and forces a new split.
		System.out.println(createSplitLinksDirectories(featuresPath, null, 10, true));
		
	}
	
	
	public static int maxValueIndex(INDArray softmaxOutput)
	{
		double dMax = Double.NEGATIVE_INFINITY;
		int iMaxIndex = 0;
		// Only dimension 0 is scanned. On ties the lowest index wins, and an empty array gives 0.
		for (int i = 0; i < softmaxOutput.size(0); i++)
		{
			if (softmaxOutput.getDouble(i) > dMax)
			{
				dMax = softmaxOutput.getDouble(i);
				iMaxIndex = i;
			}
		}
		
		return iMaxIndex;
	}
	
	
	public static List<TwoValuesBox<Double, Integer>> sortedValueScores2Indices(INDArray softmaxOutput)
	{
		ArrayList<TwoValuesBox<Double, Integer>> lSortedVals = new ArrayList<>();
		for (int i = 0; i < softmaxOutput.size(0); i++)
		{
			lSortedVals.add(new TwoValuesBox<>(softmaxOutput.getDouble(i), i));
		}
		// This sorts in descending order using the natural ordering of TwoValuesBox, so the
		// highest scores come first.
		Collections.sort(lSortedVals, Collections.reverseOrder());
		
		return lSortedVals;
	}
	
}
