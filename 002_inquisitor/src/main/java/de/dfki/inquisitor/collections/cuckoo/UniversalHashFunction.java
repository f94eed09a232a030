/*
 * Yields a randomly chosen HashFunction from a family, given a bucket count.
 */
package de.dfki.inquisitor.collections.cuckoo;

public interface UniversalHashFunction<T>
{
   String __PARANAMER_DATA = "randomHashFunction int buckets \n" + 
   						"";
   
   public HashFunction<T> randomHashFunction(int buckets);
}
