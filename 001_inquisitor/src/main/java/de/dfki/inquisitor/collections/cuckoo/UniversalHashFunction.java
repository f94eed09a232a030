package de.dfki.inquisitor.collections.cuckoo;

//--------------------------------------------------------------------------------------------------
/**
 * This interface has to be implemented by hash function generators, which 
 * create hash functions to be used in the Cuckoo hash map.
 * 
 * @param <T>
 *            Type of the objects, which have to be hashed.
 */
public interface UniversalHashFunction<T>
{
	// ----------------------------------------------------------------------------------------------
	/**
	 * This function creates a new random {@link HashFunction}. For a given
	 * random seed <tt>i</tt> it has to (more or less) deterministically create
	 * the same hash function by calling this function twice with the same <tt>i</tt>.
	 * 
	 * @param i
	 *            Random seed for the newly created hash function.
	 * @return {@link HashFunction} Newly created random hash function.
	 */
	public HashFunction<T> randomHashFunction(final int i);
}
