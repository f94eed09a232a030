package de.dfki.inquisitor.collections.vanemdeboas;

import java.util.NoSuchElementException;

/**
 * A max-heap of integer keys from the range start .. start + length - 1, on a van Emde Boas tree:
 * insert and extractMax take O(log log length). A key may be inserted several times; it is then
 * extracted as often.
 */
public class VanEmdeBoasHeap
{
    /**
     * A van Emde Boas tree over 0 .. u - 1, u a power of 2. The minimum is kept here only, not in a
     * cluster; -1 marks an empty tree.
     */
    protected static class Node
    {
        protected final Node[] clusters;
        protected final int lowerBits;
        protected int max = -1;
        protected int min = -1;
        protected Node summary;
        protected final int universe;

        protected Node(int universe)
        {
            this.universe = universe;
            // universe is a power of 2, so its trailing zeros are its bit count. For example, 16
            // gives 4 bits: 2 low bits and 2 high bits.
            final int bits = Integer.numberOfTrailingZeros(universe);
            lowerBits = bits / 2;
            // One cluster per value of the high bits. For example, universe 8 gives 4 clusters of
            // universe 2. A universe of 2 keeps its keys in min and max alone.
            clusters = universe > 2 ? new Node[1 << (bits - lowerBits)] : null;
        }

        protected void delete(int x)
        {
            // The tree holds a single key, which must be x.
            if (min == max)
            {
                min = max = -1;
                return;
            }
            // Two keys in a universe of 2: the other key remains.
            if (universe == 2)
            {
                min = max = (x == 0) ? 1 : 0;
                return;
            }
            if (x == min)
            {
                // the next minimum comes up out of its cluster
                final int firstCluster = summary.min;
                // The old minimum lives in no cluster. Its successor becomes the minimum and is
                // removed from its cluster in its place.
                x = index(firstCluster, clusters[firstCluster].min);
                min = x;
            }
            final int high = x >>> lowerBits;
            clusters[high].delete(low(x));
            if (clusters[high].min == -1)
            {
                summary.delete(high);
                // With the cluster emptied, the maximum moves to the top non-empty cluster, or
                // falls back to min when none is left.
                if (x == max)
                    max = summary.min == -1 ? min : index(summary.max, clusters[summary.max].max);
            }
            else if (x == max)
            {
                max = index(high, clusters[high].max);
            }
        }

        protected int index(int high, int low)
        {
            return (high << lowerBits) | low;
        }

        protected void insert(int x)
        {
            if (min == -1)
            {
                min = max = x;
                return;
            }
            if (x < min)
            {
                final int oldMin = min;
                min = x;
                // The old minimum goes down into a cluster, since the minimum itself is stored
                // only at this level.
                x = oldMin;
            }
            if (universe > 2)
            {
                final int high = x >>> lowerBits;
                // Clusters and the summary are created on first use, so empty parts of the
                // universe take no memory.
                if (clusters[high] == null)
                    clusters[high] = new Node(1 << lowerBits);
                if (clusters[high].min == -1)
                {
                    if (summary == null)
                        summary = new Node(clusters.length);
                    summary.insert(high);
                    // An empty cluster takes x directly as its minimum in O(1). Only the summary
                    // insert recurses, which keeps the cost O(log log u).
                    clusters[high].min = clusters[high].max = low(x);
                }
                else
                {
                    clusters[high].insert(low(x));
                }
            }
            if (x > max)
                max = x;
        }

        protected int low(int x)
        {
            return x & ((1 << lowerBits) - 1);
        }
    }

    /** How often each key is held, by key - start. */
    protected final int[] m_iaCounts;
    protected final int m_iStart;
    protected final Node m_tree;

    public VanEmdeBoasHeap(int start, int length)
    {
        m_iStart = start;
        m_iaCounts = new int[length];
        // the smallest power of 2 that covers length, at least 2
        m_tree = new Node(Integer.highestOneBit(Math.max(1, length - 1)) << 1);
    }

    /**
     * Removes one occurrence of the largest key and returns it.
     *
     * @throws NoSuchElementException if the heap is empty
     */
    public int extractMax()
    {
        final int iMax = findMax() - m_iStart;
        // The tree holds each key once. Only the last occurrence removes it.
        if (--m_iaCounts[iMax] == 0)
            m_tree.delete(iMax);
        return iMax + m_iStart;
    }

    /**
     * @throws NoSuchElementException if the heap is empty
     */
    public int findMax()
    {
        if (m_tree.max == -1)
            throw new NoSuchElementException("The heap is empty.");
        return m_tree.max + m_iStart;
    }

    /**
     * @throws IllegalArgumentException if the key lies outside the heap's range
     */
    public void insert(int key)
    {
        final int iKey = key - m_iStart;
        if (iKey < 0 || iKey >= m_iaCounts.length)
            throw new IllegalArgumentException("Key " + key + " lies outside " + m_iStart + " .. " + (m_iStart + m_iaCounts.length - 1));
        // Only the first occurrence enters the tree. Later ones only raise the count.
        if (m_iaCounts[iKey]++ == 0)
            m_tree.insert(iKey);
    }
}
