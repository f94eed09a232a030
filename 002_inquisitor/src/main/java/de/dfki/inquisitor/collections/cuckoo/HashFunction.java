/*
 * Contract for mapping an object of type T to an int hash.
 */
package de.dfki.inquisitor.collections.cuckoo;

public interface HashFunction<T>
{
   String __PARANAMER_DATA = "hash T obj \n" + 
   						"";

   public int hash(T obj);
}
