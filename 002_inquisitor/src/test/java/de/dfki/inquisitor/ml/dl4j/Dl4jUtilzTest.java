/*
 * Runs the deep learning helpers against small CSV files that each test writes into its own
 * temporary folder. The tests cover label histograms from record readers; shuffled, split and
 * windowed folders of matched feature and label files; time series DataSet iterators and their
 * read-ahead; updater construction; and the normalizer, score, mean-normalization and
 * constant-score helpers. The static helpers write the files and build DataVec readers over them,
 * and the folder helpers are expected to reuse an earlier result unless asked to overwrite.
 */
package de.dfki.inquisitor.ml.dl4j;

import static org.junit.jupiter.api.Assertions.*;

import de.dfki.inquisitor.collections.TwoValuesBox;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.datavec.api.records.reader.RecordReader;
import org.datavec.api.records.reader.SequenceRecordReader;
import org.datavec.api.records.reader.impl.csv.CSVRecordReader;
import org.datavec.api.records.reader.impl.csv.CSVSequenceRecordReader;
import org.datavec.api.split.FileSplit;
import org.datavec.api.split.NumberedFileInputSplit;
import org.deeplearning4j.datasets.datavec.RecordReaderMultiDataSetIterator;
import org.deeplearning4j.nn.conf.Updater;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.nd4j.linalg.api.ndarray.INDArray;
import org.nd4j.linalg.dataset.DataSet;
import org.nd4j.linalg.dataset.api.iterator.DataSetIterator;
import org.nd4j.linalg.dataset.api.preprocessor.NormalizerStandardize;
import org.nd4j.linalg.factory.Nd4j;
import org.nd4j.linalg.learning.config.Adam;
import org.nd4j.linalg.learning.config.IUpdater;
import org.nd4j.linalg.learning.config.NoOp;
import org.nd4j.linalg.learning.config.Sgd;

class Dl4jUtilzTest
{
    /**
     * Creates missing parent folders first, so callers can write nested paths such as seq/0.csv in
     * one step.
     */
    static void write(Path file, String... lines) throws Exception
    {
        Files.createDirectories(file.getParent());
        Files.write(file, List.of(lines));
    }

    /**
     * Reads the files 0.csv to count-1.csv of the folder in that numeric order, one sequence per
     * file.
     */
    static SequenceRecordReader sequenceReader(Path dir, int count) throws Exception
    {
        final SequenceRecordReader reader = new CSVSequenceRecordReader();
        reader.initialize(new NumberedFileInputSplit(dir.toString() + "/%d.csv", 0, count - 1));
        return reader;
    }

    static RecordReader recordReader(Path file) throws Exception
    {
        final RecordReader reader = new CSVRecordReader();
        reader.initialize(new FileSplit(file.toFile()));
        return reader;
    }

    /**
     * Reads the same numbered files as sequenceReader, but treats each line as a separate record,
     * which suits label files of one line.
     */
    static RecordReader recordReader(Path dir, int count) throws Exception
    {
        final RecordReader reader = new CSVRecordReader();
        reader.initialize(new NumberedFileInputSplit(dir.toString() + "/%d.csv", 0, count - 1));
        return reader;
    }

    @Test
    void histogramOverPlainAndSequenceReaders(@TempDir Path dir) throws Exception
    {
        write(dir.resolve("labels.csv"), "0", "2", "2", "0", "2");
        final RecordReader plain = recordReader(dir.resolve("labels.csv"));
        // Column 0 holds 0 twice and 2 three times. Class 1 never occurs but still gets an entry
        // of 0, so the keys run from 0 to the largest label.
        assertEquals(Map.of(0, 2, 1, 0, 2, 3), Dl4jUtilz.createHistogram(plain, 0, true));
        // reset afterwards: the reader can be read again
        assertTrue(plain.hasNext());
        // With a class count of 5 the keys run to 4, and the unseen classes 3 and 4 count 0.
        assertEquals(Map.of(0, 2, 1, 0, 2, 3, 3, 0, 4, 0), Dl4jUtilz.createHistogram(plain, 0, false, 5));

        write(dir.resolve("seq/0.csv"), "0.5,1", "0.7,1", "0.1,3");
        write(dir.resolve("seq/1.csv"), "0.2,0", "0.3,1");
        final SequenceRecordReader sequences = sequenceReader(dir.resolve("seq"), 2);
        // In column 1, sequence 0 has labels 1, 1, 3 and sequence 1 has 0, 1. With the flag true,
        // the expected counts take one label per sequence, from its last time step (3 and 1). With
        // false every time step counts, so 1 appears three times. The second call also shows that
        // the first one reset the reader.
        assertEquals(Map.of(0, 0, 1, 1, 2, 0, 3, 1), Dl4jUtilz.createHistogram(sequences, 1, true));
        assertEquals(Map.of(0, 1, 1, 3, 2, 0, 3, 1), Dl4jUtilz.createHistogram(sequences, 1, false));
        // The keys must come in ascending order.
        assertEquals(List.of(0, 1, 2, 3, 4), new ArrayList<>(Dl4jUtilz.createHistogram(sequences, 1, false, 5).keySet()));
    }

    static List<String> fileNames(String dir)
    {
        return Stream.of(new File(dir).list()).sorted().collect(Collectors.toList());
    }

    @Test
    void shuffledAndSplitLinkDirectories(@TempDir Path dir) throws Exception
    {
        final Path features = dir.resolve("features"), labels = dir.resolve("labels");
        for (int i = 0; i < 10; i++)
        {
            write(features.resolve("f" + i + ".csv"), "feature " + i);
            write(labels.resolve("f" + i + ".csv"), "label " + i);
        }

        // The result's first value is the feature folder and its second the label folder; both
        // hold the same file names.
        final TwoValuesBox<String, String> shuffled = Dl4jUtilz.createShuffeledLinksDirectory(features.toString(), labels.toString());
        final List<String> lLinks = fileNames(shuffled.getFirst());
        assertEquals(10, lLinks.size());
        for (String strLink : lLinks)
        {
            // feature and label links of one name point to the same pair
            final String strFeature = Files.readString(Path.of(shuffled.getFirst(), strLink)).trim();
            // Feature file i holds "feature i" and label file i holds "label i", so swapping the
            // word checks that the shuffle kept the two files of a pair together.
            assertEquals(strFeature.replace("feature", "label"), Files.readString(Path.of(shuffled.getSecond(), strLink)).trim());
        }
        // an earlier result is reused unless overwriting
        Files.delete(Path.of(shuffled.getFirst(), "0.csv"));
        assertEquals(9, fileNames(Dl4jUtilz.createShuffeledLinksDirectory(features.toString(), labels.toString()).getFirst()).size());
        assertEquals(10, fileNames(Dl4jUtilz.createShuffeledLinksDirectory(features.toString(), labels.toString(), true).getFirst()).size());
        // Without a label folder the label side of the result is an empty string.
        assertEquals("", Dl4jUtilz.createShuffeledLinksDirectory(features.toString(), null).getSecond());

        // A test share of 30 percent of 10 pairs gives 7 training and 3 test pairs. The training
        // folder name carries the 70 percent share, and each folder numbers its files from 0.
        final TwoValuesBox<TwoValuesBox<String, String>, TwoValuesBox<String, String>> split = Dl4jUtilz.createSplitLinksDirectories(features.toString(), labels.toString(), 30);
        assertTrue(split.getFirst().getFirst().endsWith("split_1_70p"));
        assertEquals(List.of("0.csv", "1.csv", "2.csv", "3.csv", "4.csv", "5.csv", "6.csv"), fileNames(split.getFirst().getFirst()));
        assertEquals(List.of("0.csv", "1.csv", "2.csv"), fileNames(split.getSecond().getSecond()));
        // The same number in the test feature and label folders must hold the two files of one
        // pair.
        assertEquals(Files.readString(Path.of(split.getSecond().getFirst(), "2.csv")).replace("feature", "label"), Files.readString(Path.of(split.getSecond().getSecond(), "2.csv")));
        // reused, and rebuilt with overwrite
        Files.delete(Path.of(split.getFirst().getFirst(), "0.csv"));
        assertEquals(6, fileNames(Dl4jUtilz.createSplitLinksDirectories(features.toString(), labels.toString(), 30).getFirst().getFirst()).size());
        assertEquals(7, fileNames(Dl4jUtilz.createSplitLinksDirectories(features.toString(), labels.toString(), 30, true).getFirst().getFirst()).size());

        // With a share of 0 and no labels nothing is split. The first pair names the original
        // feature folder with a null label folder, and the second pair holds two empty strings.
        final TwoValuesBox<TwoValuesBox<String, String>, TwoValuesBox<String, String>> noSplit = Dl4jUtilz.createSplitLinksDirectories(features.toString(), null, 0);
        assertEquals(new TwoValuesBox<>(features.toString(), null), noSplit.getFirst());
        assertEquals(new TwoValuesBox<>("", ""), noSplit.getSecond());
    }

    @Test
    void windowingCutsWindowsOfWindowTimestepsLines(@TempDir Path dir) throws Exception
    {
        final Path features = dir.resolve("features"), labels = dir.resolve("labels");
        // a.csv has a header and 10 rows, b.csv a header and 3 rows; each label file holds one
        // class for its whole sequence.
        write(features.resolve("a.csv"), "h1,h2", "1,1", "2,2", "3,3", "4,4", "5,5", "6,6", "7,7", "8,8", "9,9", "10,10");
        write(features.resolve("b.csv"), "h1,h2", "11,11", "12,12", "13,13");
        write(labels.resolve("a.csv"), "0");
        write(labels.resolve("b.csv"), "1");

        // Windows of 3 rows. With this flag true, the expected files repeat the header at the top
        // of each window, and the header is not counted as a row.
        final TwoValuesBox<String, String> windowed = Dl4jUtilz.createTimeSeriesWindowingDirectorySeq2Classes(features.toString(), labels.toString(), 3, true);
        final List<List<String>> lWindows = new ArrayList<>();
        final List<String> lLabels = new ArrayList<>();
        // Window files are numbered from 0 across all source files, so reading i.csv once per
        // listed name covers them all.
        for (int i = 0; i < fileNames(windowed.getFirst()).size(); i++)
        {
            lWindows.add(Files.readAllLines(Path.of(windowed.getFirst(), i + ".csv")));
            lLabels.add(Files.readString(Path.of(windowed.getSecond(), i + ".csv")).trim());
        }
        // 10 lines give 3 windows of 3 (the rest is dropped), 3 lines give one; the file order decides the numbering
        final List<List<String>> lExpectedA = List.of(List.of("h1,h2", "1,1", "2,2", "3,3"), List.of("h1,h2", "4,4", "5,5", "6,6"), List.of("h1,h2", "7,7", "8,8", "9,9"));
        final List<List<String>> lExpectedB = List.of(List.of("h1,h2", "11,11", "12,12", "13,13"));
        assertEquals(4, lWindows.size());
        // The source files may be processed in either order, so both concatenations are accepted.
        assertTrue(lWindows.equals(concat(lExpectedA, lExpectedB)) || lWindows.equals(concat(lExpectedB, lExpectedA)), lWindows.toString());
        // Each window takes the label of its source file: a's three windows get 0 and b's one gets
        // 1. The first window shows which file came first.
        assertEquals(lWindows.get(0).get(1).equals("1,1") ? List.of("0", "0", "0", "1") : List.of("1", "0", "0", "0"), lLabels);

        // reused, and rebuilt with overwrite; without labels only the feature windows
        Files.delete(Path.of(windowed.getFirst(), "0.csv"));
        assertEquals(3, fileNames(Dl4jUtilz.createTimeSeriesWindowingDirectorySeq2Classes(features.toString(), labels.toString(), 3, true).getFirst()).size());
        assertEquals(4, fileNames(Dl4jUtilz.createTimeSeriesWindowingDirectorySeq2Classes(features.toString(), labels.toString(), 3, true, true).getFirst()).size());
        // An empty label path gives an empty label side in the result. With the flag false, the
        // expected first window has five lines starting with h1,h2, so the header counts as an
        // ordinary row.
        final TwoValuesBox<String, String> noLabels = Dl4jUtilz.createTimeSeriesWindowingDirectorySeq2Classes(features.toString(), "", 5, false);
        assertEquals("", noLabels.getSecond());
        assertEquals(List.of("h1,h2", "1,1", "2,2", "3,3", "4,4"), Files.readAllLines(Path.of(noLabels.getFirst(), "0.csv")).size() == 5
                ? Files.readAllLines(Path.of(noLabels.getFirst(), "0.csv")) : Files.readAllLines(Path.of(noLabels.getFirst(), "1.csv")));
    }

    static <T> List<T> concat(List<T> a, List<T> b)
    {
        return Stream.concat(a.stream(), b.stream()).collect(Collectors.toList());
    }

    /** 4 sequences of 5 time steps with columns value, category (0..2), value. */
    static Path sequences(Path dir) throws Exception
    {
        // Row t of sequence s holds s + 0.1 t, t % 3 and s * t; e.g. s = 1, t = 2 gives 1.2, 2, 2.
        // The class label is s % 2, which is also the last of the five per-step labels in
        // seqlabels.
        for (int s = 0; s < 4; s++)
        {
            final List<String> lLines = new ArrayList<>();
            for (int t = 0; t < 5; t++)
                lLines.add((s + t * 0.1) + "," + (t % 3) + "," + (s * t));
            write(dir.resolve("features/" + s + ".csv"), lLines.toArray(new String[0]));
            write(dir.resolve("labels/" + s + ".csv"), String.valueOf(s % 2));
            write(dir.resolve("seqlabels/" + s + ".csv"), "0", "1", "1", "0", String.valueOf(s % 2));
        }
        return dir;
    }

    @Test
    void timeSeriesIteratorsYieldDataSetsOfTheRightShapes(@TempDir Path dir) throws Exception
    {
        sequences(dir);
        // sequence to class, the category column one-hot: 3 one-hot columns and 2 value columns
        final DataSetIterator oneHot = Dl4jUtilz.createTimeSeriesDataSetIteratorSeq2Classes(sequenceReader(dir.resolve("features"), 4),
                recordReader(dir.resolve("labels"), 4), 3, false, 2, new HashMap<>(Map.of(1, 3))).getFirst();
        // The arguments ask for batches of 3, classification into 2 classes, and column 1 spread
        // over 3 categories.
        assertEquals(5, oneHot.inputColumns());
        assertEquals(2, oneHot.totalOutcomes());
        final DataSet first = oneHot.next();
        // Shapes are mini-batch, columns, time steps: 3 sequences of 5 columns over 5 steps. The
        // labels have one row of 2 class columns per sequence, not per step.
        assertArrayEquals(new long[] {3, 5, 5}, first.getFeatures().shape());
        assertArrayEquals(new long[] {3, 2}, first.getLabels().shape());
        // time step 2 of sequence 1: category 2, values 1.2 and 2
        assertArrayEquals(new double[] {0, 0, 1, 1.2, 2}, first.getFeatures().get(org.nd4j.linalg.indexing.NDArrayIndex.point(1), org.nd4j.linalg.indexing.NDArrayIndex.all(), org.nd4j.linalg.indexing.NDArrayIndex.point(2)).toDoubleVector(), 1e-6);
        // 4 sequences in batches of 3 leave a last batch of 1.
        assertEquals(1, oneHot.next().getFeatures().size(0));
        assertFalse(oneHot.hasNext());

        // regression without one-hot columns
        final DataSetIterator regression = Dl4jUtilz.createTimeSeriesDataSetIteratorSeq2Classes(sequenceReader(dir.resolve("features"), 4),
                recordReader(dir.resolve("labels"), 4), 4, true, 0, null).getFirst();
        final DataSet all = regression.next();
        // With the fourth argument true, no classes and no one-hot map, all 4 sequences fit one
        // batch of 4. The 3 raw columns stay, and each sequence gets a single label value.
        assertArrayEquals(new long[] {4, 3, 5}, all.getFeatures().shape());
        assertArrayEquals(new long[] {4, 1}, all.getLabels().shape());

        // sequence to sequence, classification and regression
        final DataSet seqClasses = Dl4jUtilz.createTimeSeriesDataSetIteratorSeq2Seq(sequenceReader(dir.resolve("features"), 4), sequenceReader(dir.resolve("seqlabels"), 4), 4, false, 2, null).getFirst().next();
        assertArrayEquals(new long[] {4, 2, 5}, seqClasses.getLabels().shape());
        // As regression the labels are one value per step, while the one-hot map still widens the
        // features to 5 columns.
        final DataSet seqValues = Dl4jUtilz.createTimeSeriesDataSetIteratorSeq2Seq(sequenceReader(dir.resolve("features"), 4), sequenceReader(dir.resolve("seqlabels"), 4), 4, true, 0, new HashMap<>(Map.of(1, 3))).getFirst().next();
        assertArrayEquals(new long[] {4, 5, 5}, seqValues.getFeatures().shape());
        assertArrayEquals(new long[] {4, 1, 5}, seqValues.getLabels().shape());
    }

    @Test
    void readAheadIsNotLostNorPreprocessedTwice(@TempDir Path dir) throws Exception
    {
        sequences(dir);
        final DataSetIterator plain = Dl4jUtilz.createTimeSeriesDataSetIteratorSeq2Classes(sequenceReader(dir.resolve("features"), 4), recordReader(dir.resolve("labels"), 4), 2, false, 2, null).getFirst();
        final INDArray firstFeatures = plain.next().getFeatures().dup();

        final DataSetIterator iterator = Dl4jUtilz.createTimeSeriesDataSetIteratorSeq2Classes(sequenceReader(dir.resolve("features"), 4), recordReader(dir.resolve("labels"), 4), 2, false, 2, null).getFirst();
        // addi adds 100 in place, so a DataSet preprocessed twice would show +200 and fail the
        // comparison below.
        iterator.setPreProcessor(dataSet -> dataSet.getFeatures().addi(100));
        // Calling inputColumns before any next forces the read-ahead under test.
        assertEquals(3, iterator.inputColumns());
        assertEquals(2, iterator.totalOutcomes());
        // the DataSet read ahead comes first, preprocessed once
        assertEquals(firstFeatures.add(100), iterator.next().getFeatures());
        assertTrue(iterator.hasNext());
        iterator.next();
        assertFalse(iterator.hasNext());

        // After reset the first batch must come back again, shifted by 100 only once.
        iterator.reset();
        assertEquals(3, iterator.inputColumns());
        assertEquals(firstFeatures.add(100), iterator.next().getFeatures());

        // all 4 sequences in one mini-batch, read ahead by inputColumns()
        final DataSetIterator oneBatch = Dl4jUtilz.createTimeSeriesDataSetIteratorSeq2Classes(sequenceReader(dir.resolve("features"), 4), recordReader(dir.resolve("labels"), 4), 4, false, 2, null).getFirst();
        assertEquals(3, oneBatch.inputColumns());
        assertTrue(oneBatch.hasNext());
        assertEquals(4, oneBatch.next().getFeatures().size(0));
        assertFalse(oneBatch.hasNext());
    }

    @Test
    void updatersNormalizerAndScoreHelpers(@TempDir Path dir) throws Exception
    {
        for (Updater updater : Updater.values())
        {
            if (updater == Updater.CUSTOM)
            {
                // CUSTOM must throw UnsupportedOperationException rather than return an updater.
                assertThrows(UnsupportedOperationException.class, () -> Dl4jUtilz.createUpdaterWithLearningRate(updater, 0.5));
                continue;
            }
            final IUpdater iUpdater = Dl4jUtilz.createUpdaterWithLearningRate(updater, 0.5);
            // AdaDelta takes no learning rate and NONE stands for no update, so the test accepts
            // NaN or a NoOp for these two. Every other updater must report 0.5 at iteration 0,
            // epoch 0.
            if (updater == Updater.ADADELTA || updater == Updater.NONE)
                assertTrue(Double.isNaN(iUpdater.getLearningRate(0, 0)) || iUpdater instanceof NoOp, updater.toString());
            else
                assertEquals(0.5, iUpdater.getLearningRate(0, 0), 1e-12, updater.toString());
        }
        assertTrue(Dl4jUtilz.createUpdaterWithLearningRate(Updater.SGD, 0.1) instanceof Sgd);
        assertTrue(Dl4jUtilz.createUpdaterWithLearningRate(Updater.ADAM, 0.1) instanceof Adam);

        sequences(dir);
        final DataSetIterator iterator = Dl4jUtilz.createTimeSeriesDataSetIteratorSeq2Classes(sequenceReader(dir.resolve("features"), 4), recordReader(dir.resolve("labels"), 4), 3, false, 2, null).getFirst();
        // Batch size 3 over 4 sequences gives two DataSets, numbered from 0 in the text.
        final String strDataSets = Dl4jUtilz.dataSetIterator2String(iterator);
        assertTrue(strDataSets.startsWith("dataSet 0: ") && strDataSets.contains("\ndataSet 1: "));
        assertTrue(iterator.hasNext(), "reset afterwards");

        final NormalizerStandardize normalizer = new NormalizerStandardize();
        normalizer.fitLabel(true);
        // The labels 10, 20, 30 have mean 20, so the label 30 is stored as a positive standardized
        // value; de-normalizing it must give 30 back.
        normalizer.fit(new DataSet(Nd4j.create(new double[][] {{1}, {2}, {3}}), Nd4j.create(new double[][] {{10}, {20}, {30}})));
        final DataSet normalized = new DataSet(Nd4j.create(new double[][] {{2}}), Nd4j.create(new double[][] {{30}}));
        normalizer.transform(normalized);
        assertEquals(30, Dl4jUtilz.deNormalizeSingleDimensionLabel(normalized.getLabels().getDouble(0), normalizer), 1e-4);

        final INDArray scores = Nd4j.create(new double[] {0.1, 0.6, 0.05, 0.25});
        assertEquals(1, Dl4jUtilz.maxValueIndex(scores));
        // Sorted by score, descending: 0.6 at index 1, 0.25 at 3, 0.1 at 0, 0.05 at 2. Each box
        // holds the score first and the index second.
        assertEquals(List.of(1, 3, 0, 2), Dl4jUtilz.sortedValueScores2Indices(scores).stream().map(TwoValuesBox::getSecond).collect(Collectors.toList()));
        assertEquals(0.6, Dl4jUtilz.sortedValueScores2Indices(scores).get(0).getFirst(), 1e-6);
    }

    @Test
    void zeroMeanNormSubtractsEachColumnsMean(@TempDir Path dir) throws Exception
    {
        write(dir.resolve("a.csv"), "7,1,2,3,4,5,6", "7,3,2,5,0,5,0", "7,5,2,1,2,5,3");
        new ZeroMeanNorm(dir.toString() + "/");
        // The second column 1, 3, 5 has mean 3 and becomes -2, 0, 2, and constant columns become
        // 0.0. The first column, all 7, is expected as "0" without decimals, unlike the others.
        assertEquals(List.of("0,-2.0,0.0,0.0,2.0,0.0,3.0", "0,0.0,0.0,2.0,-2.0,0.0,-3.0", "0,2.0,0.0,-2.0,0.0,0.0,0.0"), Files.readAllLines(dir.resolve("a.csv")));
        // a folder path without a trailing separator
        final Path folder = dir.resolve("folder");
        write(folder.resolve("b.csv"), "7,1,2,3,4,5,6", "7,3,2,5,0,5,0", "7,5,2,1,2,5,3");
        // Without a trailing separator the file must still be found inside the folder; a
        // folderb.csv beside it would mean the folder path and file name were joined directly.
        new ZeroMeanNorm(folder.toString());
        assertEquals(Files.readAllLines(dir.resolve("a.csv")), Files.readAllLines(folder.resolve("b.csv")));
        assertFalse(Files.exists(dir.resolve("folderb.csv")));
    }

    @Test
    void constantScoreCalculatorReturnsItsConstant()
    {
        final ConstantScoreCalculator<org.deeplearning4j.nn.api.Model> calculator = new ConstantScoreCalculator<>(0.75);
        // The constant comes back for any model, null included, and the score is not one to
        // minimize.
        assertEquals(0.75, calculator.calculateScore(null));
        assertFalse(calculator.minimizeScore());
    }
}
