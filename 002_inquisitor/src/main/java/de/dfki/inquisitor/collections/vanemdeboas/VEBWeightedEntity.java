package de.dfki.inquisitor.collections.vanemdeboas;

/**
 * Container class for scored elements of the VanEmdeBoasPriorityQueue.
 *
 * @param <T> the element type
 */
public class VEBWeightedEntity<T>
{
    public final static String __PARANAMER_DATA = "<init> int,T weight,entity \n";

    /**
     * Public and mutable, so a caller can change the weight after the entity was offered without
     * the queue noticing.
     */
    public int weight;
    public T entity;

    public VEBWeightedEntity(int weight, T entity)
    {
        this.weight = weight;
        this.entity = entity;
    }
}
