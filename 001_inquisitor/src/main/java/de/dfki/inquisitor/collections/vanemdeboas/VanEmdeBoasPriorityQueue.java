/*
 * Keeps entities in a priority queue where the lowest weight comes out first. Each weight maps to
 * the descending index m_iMaxWeight - weight. That index keys both a per-index LinkedList of
 * entities in m_lEntities and an entry in a van Emde Boas heap. offer appends the entity to that
 * index's list and inserts the index into the heap. poll, pollRaw and peek use the heap's maximum
 * index, which is the lowest weight, and take the first entity of its list, so entities of equal
 * weight leave in insertion order.
 */
package de.dfki.inquisitor.collections.vanemdeboas;

import de.dfki.inquisitor.collections.FastReadArrayList;

import java.util.AbstractQueue;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class VanEmdeBoasPriorityQueue<T> extends AbstractQueue<VEBWeightedEntity<T>>
{

	//----------------------------------------------------------------------------------------------
	public static void main(String[] args)
	{
		// Sample run over weights 0 .. 999: prints "0", then "167", then "500", since lower
		// weights leave first.
		VanEmdeBoasPriorityQueue<String> q = new VanEmdeBoasPriorityQueue<>(0,1000);
		q.offer(0, "0");
		System.out.println(q.pollRaw());
		q.offer(167, "167");
		q.offer(500, "500");
		System.out.println(q.pollRaw());
		String nextVal = q.pollRaw();
		while(nextVal!=null)
		{
			System.out.println(nextVal);
			nextVal = q.pollRaw();
		}
	}


	/**
	 * Highest weight, start + length - 1; weight w sits at index m_iMaxWeight - w, which lies in 0
	 * .. length - 1 for w in start .. m_iMaxWeight.
	 */
	protected int m_iMaxWeight;
	protected int m_iSize = 0;

	/**
	 * Indexed by reversed weight; each slot stays null until its first offer and then holds that
	 * weight's entities in arrival order.
	 */
	protected FastReadArrayList<List<T>> m_lEntities = new FastReadArrayList<>();
	protected VanEmdeBoasHeap m_vanEmdeBoasHeap;

	//----------------------------------------------------------------------------------------------
	public VanEmdeBoasPriorityQueue(
			final int start,
			final int length)
	{
		// The heap holds the indices 0 .. length - 1, whatever the start: weights are stored in
		// reverse as m_iMaxWeight - weight, so the heap's maximum index is the lowest weight. For
		// start 0 and length 1000, weight 0 maps to index 999.
		m_vanEmdeBoasHeap = new VanEmdeBoasHeap(0, length);
		m_iMaxWeight = start + length - 1;
	}

	@Override
	public Iterator<VEBWeightedEntity<T>> iterator()
	{
		LinkedList<VEBWeightedEntity<T>> lEntities = new LinkedList<>();

		// Index 0 holds the highest weight, so iteration runs from the highest weight to the
		// lowest, the reverse of poll's order. It runs over a snapshot, so removing through it
		// throws UnsupportedOperationException.
		for(int i = 0; i < m_lEntities.size(); i++)
		{
			List<T> lEntities4Weight = m_lEntities.get(i);
			
			if (lEntities4Weight != null)
			{
				for(T entity4weight : lEntities4Weight)
					lEntities.add(new VEBWeightedEntity<T>(m_iMaxWeight - i, entity4weight));
			}
		}
		return Collections.unmodifiableList(lEntities).iterator();
	}
	
	@Override
	public boolean offer(final VEBWeightedEntity<T> weightedEntity)
	{
		return offer(weightedEntity.weight, weightedEntity.entity);
	}

	//----------------------------------------------------------------------------------------------
	public boolean offer(
			final int weight, 
			final T entity)
	{
		try
		{
			// For start 0 and length 1000, weight 167 gives index 999 - 167 = 832.
			int iWeightDesc = m_iMaxWeight - weight;
			
			// Makes index iWeightDesc exist before get and setQuick use it.
			m_lEntities.grow(iWeightDesc + 1);

			List<T> lEntities4Weight = m_lEntities.get(iWeightDesc);
			
			if (lEntities4Weight == null)
			{
				lEntities4Weight = new LinkedList<>();
				m_lEntities.setQuick(iWeightDesc, lEntities4Weight);
			}
			lEntities4Weight.add(entity);
			
			// Called on every offer, even when the list already held entities of this weight.
			m_vanEmdeBoasHeap.insert(iWeightDesc);
			
			m_iSize++;
			
			return true;
		}
		catch(Exception e)
		{
			// Any exception from the list or heap is wrapped and rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	//----------------------------------------------------------------------------------------------
	@Override
	public VEBWeightedEntity<T> peek()
	{
		try
		{
			// Any exception, such as one from an empty queue, makes peek return null, which
			// AbstractQueue.element turns into NoSuchElementException.
			int iEntityIndex = m_vanEmdeBoasHeap.findMax();

			List<T> lEntities4Weight = m_lEntities.get(iEntityIndex);
			T firstEntity4Weight = lEntities4Weight.get(0);
			
			return new VEBWeightedEntity<T>(m_iMaxWeight - iEntityIndex, firstEntity4Weight);
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	//----------------------------------------------------------------------------------------------
	public T peekRaw()
	{
		try
		{
			int iEntityIndex = m_vanEmdeBoasHeap.findMax();

			List<T> lEntities4Weight = m_lEntities.get(iEntityIndex);
			return lEntities4Weight.get(0);
		}
		catch(Exception e)
		{
			return null;
		}
	}


	//----------------------------------------------------------------------------------------------
	@Override
	public VEBWeightedEntity<T> poll()
	{
		try
		{
			// Each poll removes one heap entry and the head of that index's list together,
			// mirroring offer's one add and one insert.
			int iEntityIndex = m_vanEmdeBoasHeap.extractMax();

			List<T> lEntities4Weight = m_lEntities.get(iEntityIndex);

			T firstEntity4Weight = lEntities4Weight.get(0);
			lEntities4Weight.remove(0);

			m_iSize--;

			return new VEBWeightedEntity<T>(m_iMaxWeight - iEntityIndex, firstEntity4Weight);
		}
		catch(Exception e)
		{
			return null;
		}
	}

	//----------------------------------------------------------------------------------------------
	public T pollRaw()
	{
		int iEntityIndex;
		try
		{
			iEntityIndex = m_vanEmdeBoasHeap.extractMax();
		}
		catch(Exception e)
		{
			return null;
		}

		// Unlike poll, only the heap call is guarded, so a failure reading the list propagates to
		// the caller.
		List<T> lEntities4Weight = m_lEntities.get(iEntityIndex);
		T firstEntity4Weight = lEntities4Weight.get(0);
		lEntities4Weight.remove(0);

		m_iSize--;

		return firstEntity4Weight;
	}
	
	//----------------------------------------------------------------------------------------------
	@Override
	public int size()
	{
		// Counts entities, not distinct weights.
		return m_iSize;
	}
}
