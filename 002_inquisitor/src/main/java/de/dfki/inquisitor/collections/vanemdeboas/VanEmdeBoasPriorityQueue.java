package de.dfki.inquisitor.collections.vanemdeboas;

import de.dfki.inquisitor.collections.FastReadArrayList;

import java.util.AbstractQueue;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Implementation of a priority queue that can handle arbitrary objects. In case of equal weight entries the first inserted entry has priority.
 * For elements with equal weigths the one inserted first will appear first in the iterator. This list wraps an van Emde Boas integer heap that maps keys
 * to lists containing the entities. The supported key range must be specified on construction.
 */
public class VanEmdeBoasPriorityQueue<T> extends AbstractQueue<VEBWeightedEntity<T>>
{
    public final static String __PARANAMER_DATA = "<init> int,int start,length \n" + "main java.lang.String args \n"
                                                   + "offer int,T weight,entity \n"
                                                   + "offer de.dfki.inquisitor.collections.vanemdeboas.VEBWeightedEntity weightedEntity \n";

    public static void main(String[] args)
    {
        VanEmdeBoasPriorityQueue<String> queue = new VanEmdeBoasPriorityQueue<>(0, 1000);

        queue.offer(0, "0");

        System.out.println(queue.pollRaw());

        queue.offer(167, "167");

        queue.offer(500, "500");

        System.out.println(queue.pollRaw());

        for (String nextVal = queue.pollRaw(); nextVal != null; nextVal = queue.pollRaw())
        {
            System.out.println(nextVal);
        }

    }

    protected VanEmdeBoasHeap m_vanEmdeBoasHeap;
    protected FastReadArrayList<List<T>> m_lEntities;
    protected int m_iSize;
    protected int m_iMaxWeight;

    /**
     * Constructor for objects of class VanEmdeBoasPriorityQueue
     *
     * @param start  - the range start for this priority queue
     * @param length - the length of the range
     */
    public VanEmdeBoasPriorityQueue(int start, int length)
    {
        m_iSize = 0;
        m_lEntities = new FastReadArrayList<List<T>>();
        // The heap holds the indices 0 .. length - 1, whatever the start.
        m_vanEmdeBoasHeap = new VanEmdeBoasHeap(0, length);
        // Highest weight the range allows; every stored index is this value minus the weight.
        m_iMaxWeight = start + length - 1;
    }

    /**
     * Iterates over a snapshot, so it cannot remove; removing through it throws
     * UnsupportedOperationException.
     */
    @Override
    public Iterator<VEBWeightedEntity<T>> iterator()
    {
        final LinkedList<VEBWeightedEntity<T>> lEntities = new LinkedList<VEBWeightedEntity<T>>();

        for (int i = 0; i < m_lEntities.size(); i++)
        {
            List<T> lEntities4Weight = m_lEntities.get(i);

            if (lEntities4Weight != null)
            {
                for (T entity4weight : lEntities4Weight)
                {
                    // Walks indices upward, which is the order of decreasing weight; within one
                    // weight, insertion order is kept.
                    lEntities.add(new VEBWeightedEntity<>(m_iMaxWeight - i, entity4weight));
                }
            }
        }

        return Collections.unmodifiableList(lEntities).iterator();
    }

    /**
     * Offers a single entity for a given weight.
     */
    public boolean offer(int weight, T entity)
    {
        try
        {
            // Weights are stored reversed, so the heap's maximum index is the lowest weight; with
            // start 0 and length 1000, weight 167 maps to index 832.
            final int iWeightDesc = m_iMaxWeight - weight;

            // Grows the list so the reversed index is valid; a weight above the maximum gives a
            // negative index and fails here.
            m_lEntities.grow(iWeightDesc + 1);

            List<T> lEntities4Weight = m_lEntities.get(iWeightDesc);

            if (lEntities4Weight == null)
            {
                lEntities4Weight = new LinkedList<>();
                // Lists are created lazily per weight and stay in place after they are emptied, so
                // later offers of that weight reuse them.
                m_lEntities.setQuick(iWeightDesc, lEntities4Weight);
            }

            lEntities4Weight.add(entity);
            // The heap is given the index once per offered entity, so each poll extracts one
            // occurrence for one list element.
            m_vanEmdeBoasHeap.insert(iWeightDesc);
            ++m_iSize;
        } catch (Exception e)
        {
            // Any failure, including an out-of-range weight, surfaces as an unchecked exception
            // rather than a false return.
            throw new RuntimeException(e);
        }

        return true;
    }

    @Override
    public boolean offer(final VEBWeightedEntity<T> weightedEntity)
    {
        return offer(weightedEntity.weight, weightedEntity.entity);
    }

    @Override
    public VEBWeightedEntity<T> peek()
    {
        try
        {
            final int iEntityIndex = m_vanEmdeBoasHeap.findMax();
            final List<T> lEntities4Weight = m_lEntities.get(iEntityIndex);
            final T firstEntity4Weight = lEntities4Weight.get(0);

            return new VEBWeightedEntity<>(m_iMaxWeight - iEntityIndex, firstEntity4Weight);
        }
        catch
                (Exception e)
        {
            // An empty heap or any other failure is reported as null, matching the Queue contract
            // for an empty peek.
            return null;
        }
    }

    /**
     * Instead of a weighted entity, this method only returns the entity.
     */
    public T peekRaw()
    {
        try
        {
            final int iEntityIndex = m_vanEmdeBoasHeap.findMax();
            final List<T> lEntities4Weight = m_lEntities.get(iEntityIndex);
            return lEntities4Weight.get(0);
        }
        catch
                (Exception e)
        {
            return null;
        }
    }

    @Override
    public VEBWeightedEntity<T> poll()
    {
        try
        {
            final int iEntityIndex = m_vanEmdeBoasHeap.extractMax();
            final List<T> lEntities4Weight = m_lEntities.get(iEntityIndex);
            final T firstEntity4Weight = lEntities4Weight.get(0);
            // Removes the oldest entity of that weight, so equal weights leave the queue in
            // insertion order.
            lEntities4Weight.remove(0);
            --m_iSize;

            return new VEBWeightedEntity<>(m_iMaxWeight - iEntityIndex, firstEntity4Weight);
        }
        catch
                (Exception e)
        {
            return null;
        }
    }

    /**
     * Instead of a weighted entity, this method only returns the entity.
     */
    public T pollRaw()
    {
        final int iEntityIndex;

        try
        {
            iEntityIndex = m_vanEmdeBoasHeap.extractMax();
        }
        catch (Exception e)
        {
            // Only the heap extraction is guarded here; a failure in the list lookup below is
            // thrown to the caller.
            return null;
        }

        final List<T> lEntities4Weight = m_lEntities.get(iEntityIndex);
        final T firstEntity4Weight = lEntities4Weight.get(0);
        lEntities4Weight.remove(0);
        --m_iSize;

        return firstEntity4Weight;
    }

    @Override
    public int size()
    {
        return m_iSize;
    }
}
