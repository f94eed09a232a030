/*
 * Pairs a payload with an integer weight; the priority queue returns these from poll, peek and its
 * iterator.
 */
package de.dfki.inquisitor.collections.vanemdeboas;

public class VEBWeightedEntity<T>
{
	public T entity;
	public int weight;

	// ----------------------------------------------------------------------------------------
	public VEBWeightedEntity(final int weight, final T entity)
	{
		this.weight = weight;
		this.entity = entity;
	}
}
