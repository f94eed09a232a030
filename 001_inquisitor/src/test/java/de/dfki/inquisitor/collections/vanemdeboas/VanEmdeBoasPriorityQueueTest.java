/*
 * Checks the weight-ordered queue. Polling yields the lowest weight first, and equal weights in
 * the order they were offered. Iteration walks down from the highest weight. Peek and poll answer
 * null once the queue is empty. The constructor's first argument shifts the accepted weight range,
 * and out-of-range offers throw.
 */
package de.dfki.inquisitor.collections.vanemdeboas;

import static org.junit.jupiter.api.Assertions.*;

import de.dfki.inquisitor.TestOutput;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

class VanEmdeBoasPriorityQueueTest
{
    @Test
    void mainPollsLowestWeightsFirst() throws Exception
    {
        // The demo main prints three polled weights in ascending order, one per line.
        assertEquals("0\n167\n500\n", TestOutput.stdOut(() -> VanEmdeBoasPriorityQueue.main(new String[0])));
    }

    @Test
    void lowestWeightFirstEqualWeightsInInsertionOrder()
    {
        final VanEmdeBoasPriorityQueue<String> queue = new VanEmdeBoasPriorityQueue<>(0, 1000);
        queue.offer(500, "500a");
        queue.offer(3, "3");
        queue.offer(new VEBWeightedEntity<>(500, "500b"));
        queue.offer(999, "999");
        queue.offer(0, "0");

        assertEquals(5, queue.size());
        assertEquals("0", queue.peekRaw());
        assertEquals(0, queue.peek().weight);
        final List<String> lIterated = new ArrayList<>();
        queue.forEach(entity -> lIterated.add(entity.weight + ":" + entity.entity));
        // Iteration goes from the highest weight to the lowest, yet the two weight-500 entries
        // still come in the order they were offered.
        assertEquals(List.of("999:999", "500:500a", "500:500b", "3:3", "0:0"), lIterated);
        // the iterator runs over a copy, so removing through it fails instead of changing nothing
        assertThrows(UnsupportedOperationException.class, () -> queue.removeIf(entity -> entity.weight == 3));
        assertEquals(5, queue.size());

        assertEquals("0", queue.pollRaw());
        final VEBWeightedEntity<String> polled = queue.poll();
        assertEquals(3, polled.weight);
        assertEquals("3", polled.entity);
        assertEquals("500a", queue.pollRaw());
        assertEquals("500b", queue.pollRaw());
        assertEquals("999", queue.pollRaw());
        assertEquals(0, queue.size());
        assertNull(queue.poll());
        assertNull(queue.pollRaw());
        assertNull(queue.peek());
        assertNull(queue.peekRaw());
    }

    @Test
    void anyStartAndWeightsOutsideTheRange()
    {
        // The range starts at -20 and spans 50 weights, so -20 to 29 are accepted. The 300 seeded
        // draws stay inside it and repeat many weights.
        final VanEmdeBoasPriorityQueue<Integer> queue = new VanEmdeBoasPriorityQueue<>(-20, 50);
        final Random random = new Random(1);
        final List<Integer> lWeights = new ArrayList<>();
        for (int i = 0; i < 300; i++)
        {
            final int iWeight = -20 + random.nextInt(50);
            lWeights.add(iWeight);
            queue.offer(iWeight, iWeight);
        }
        // Both ends of the range are offered explicitly, so the boundaries are exercised whatever
        // the draws hit.
        queue.offer(-20, -20);
        queue.offer(29, 29);
        lWeights.add(-20);
        lWeights.add(29);
        // Each entry's value is its own weight, so the sorted list equals the poll order without
        // caring how duplicates tie.
        lWeights.sort(null);
        final List<Integer> lPolled = new ArrayList<>();
        for (Integer weight = queue.pollRaw(); weight != null; weight = queue.pollRaw())
            lPolled.add(weight);
        assertEquals(lWeights, lPolled);

        // 30 is one past the last weight and -21 one below the start; neither offer adds an entry.
        assertThrows(RuntimeException.class, () -> queue.offer(30, 30));
        assertThrows(RuntimeException.class, () -> queue.offer(-21, -21));
        assertEquals(0, queue.size());

        // Start 1000 with 10 weights accepts 1000 to 1009.
        final VanEmdeBoasPriorityQueue<String> shifted = new VanEmdeBoasPriorityQueue<>(1000, 10);
        shifted.offer(1009, "last");
        shifted.offer(1000, "first");
        assertEquals("first", shifted.pollRaw());
        assertEquals("last", shifted.pollRaw());
    }
}
