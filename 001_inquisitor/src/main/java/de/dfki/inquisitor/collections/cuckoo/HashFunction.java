package de.dfki.inquisitor.collections.cuckoo;

//--------------------------------------------------------------------------------------------------
/**
 * This interface has to be implemented by hash functions used in a Cuckoo hash map.
 * 
 * @param <T>
 *            Type of the objects, which have to be hashed.
 */
public interface HashFunction<T>
{
	// ----------------------------------------------------------------------------------------------
	/**
	 * This function calculates the hash value for given object <tt>v</tt> with
	 * this hash function.
	 * 
	 * @param v
	 *            {@link Object} The object, its hash value has to be calculated.
	 * @return <tt>int</tt> The calculated hash value.
	 */
	public int hash(T v);
}
