/*
 * Tests the two fold creators and the per-class string index mapper. The fold creators yield pairs
 * whose first value is the training list and whose second is the test list, cut into consecutive
 * test blocks of equal size. A remainder that fills no block is either added to every training set
 * or left out. The mapper hands out indices from 0 upward, separately for each class name, and
 * round-trips through a JSON file.
 */
package de.dfki.inquisitor.ml;

import static org.junit.jupiter.api.Assertions.*;

import de.dfki.inquisitor.TestOutput;
import de.dfki.inquisitor.collections.TwoValuesBox;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SetCreatorsTest
{
    @Test
    void mainsPrintTheFolds() throws Exception
    {
        // Both mains must print the same folds, so one loop checks both.
        for (TestOutput.Main main : List.<TestOutput.Main>of(() -> NFoldCrossValSetCreator.main(new String[0]), () -> TrainTestSetCreator.main(new String[0])))
        {
            final String strOutput = TestOutput.stdOut(main);
            assertTrue(strOutput.startsWith("TrainSet: [1, 2, 3, 4, 5, 6, 7, 8, 9]\nTestSet: [0]\n"), strOutput);
            // The test set [6] still trains on 7, 8 and 9, which the end of the output lists as
            // the remainder that fills no test block.
            assertTrue(strOutput.contains("TrainSet: [0, 1, 2, 3, 4, 5, 7, 8, 9]\nTestSet: [6]\n"));
            assertTrue(strOutput.endsWith("Modulo:[7, 8, 9]\n"));
        }
    }

    @Test
    void remainderGoesToEveryTrainingSetOrNowhere()
    {
        final List<TwoValuesBox<List<String>, List<String>>> lWithModulo = new ArrayList<>();
        new NFoldCrossValSetCreator<String>().setDataCollection("a", "b", "c", "d", "e").setFoldNumber(2).forEach(lWithModulo::add);
        // Five items in two folds give blocks of two, a-b and c-d, and the leftover e joins both
        // training sets.
        assertEquals(List.of(new TwoValuesBox<>(List.of("c", "d", "e"), List.of("a", "b")), new TwoValuesBox<>(List.of("a", "b", "e"), List.of("c", "d"))), lWithModulo);

        final List<TwoValuesBox<List<String>, List<String>>> lWithout = new ArrayList<>();
        new TrainTestSetCreator<String>().setDataCollection(List.of("a", "b", "c", "d", "e")).setFoldNumber(2).setModulo2AllTrainSets(false).forEach(lWithout::add);
        // With setModulo2AllTrainSets(false) the leftover e is in no pair at all.
        assertEquals(List.of(new TwoValuesBox<>(List.of("c", "d"), List.of("a", "b")), new TwoValuesBox<>(List.of("a", "b"), List.of("c", "d"))), lWithout);
        // Two items divide evenly into two folds, so the remainder is empty.
        assertEquals(List.of(), new TrainTestSetCreator<String>().setDataCollection("a", "b").setFoldNumber(2).getModulo());
    }

    @Test
    void stringClass2IndexMapperPersistsAndLoads(@TempDir Path dir) throws Exception
    {
        assertEquals("0\n1\n2\n0\n1\n2\n", TestOutput.stdOut(() -> StringClass2IndexMapper.main(new String[0])));

        final StringClass2IndexMapper mapper = new StringClass2IndexMapper();
        // Each class numbers its values on its own from 0, so "size" starts again at 0 after
        // "color" used 0 and 1.
        assertEquals(0, mapper.forClass("color").getIndex("red"));
        assertEquals(1, mapper.forClass("color").getIndex("blue"));
        assertEquals(0, mapper.forClass("size").getIndex("xl"));
        assertEquals("blue", mapper.forClass("color").getClassValue(1));
        // An index that was never handed out gives null.
        assertNull(mapper.forClass("color").getClassValue(2));

        final String strFile = dir.resolve("mapper.json").toString();
        mapper.persist(strFile);
        final StringClass2IndexMapper loaded = new StringClass2IndexMapper().load(strFile, false);
        assertEquals(mapper, loaded);
        assertEquals(1, loaded.forClass("color").getIndex("blue"));

        final String strMissing = dir.resolve("missing.json").toString();
        // A missing file raises unless the second argument is true, which yields an empty mapper
        // instead.
        assertThrows(Exception.class, () -> new StringClass2IndexMapper().load(strMissing, false));
        assertEquals(new StringClass2IndexMapper(), new StringClass2IndexMapper().load(strMissing, true));
    }
}
