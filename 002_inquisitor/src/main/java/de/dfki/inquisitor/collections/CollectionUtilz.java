/*
 * Static helpers for collections, arrays and maps; no state is shared between calls. They cover
 * counting and selecting items, padding collections to a size, numeric accumulation into maps,
 * converting collections or comma-separated strings into primitive arrays or retyped collections,
 * factories for prefilled collections, and lookups of last, minimum, maximum or top entries. Many
 * methods build on others here. The parse methods feed StringUtils.parseCommaSeparatedStrings
 * output into the convert methods, and histogram and bulk updates go through add2ExistingValOrPut.
 * setGrowing pads through addMultipleTimesUntilMaxIndex, and the min/max number lookups run
 * convertValuesToDouble first. Reflection and parse failures reach the caller as unchecked
 * exceptions.
 */
package de.dfki.inquisitor.collections;

import de.dfki.inquisitor.comparables.EntryComparator;
import de.dfki.inquisitor.text.DateParser;
import de.dfki.inquisitor.text.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.PriorityQueue;
import java.util.Set;

public class CollectionUtilz {

	/**
	 * Counts entries whose value equals object2count by calling equals on each stored value, so a
	 * null value in the map throws NullPointerException; keys are ignored.
	 */
	public static <T> long countValueObject(final T object2count, final Map<? extends Object, T> map) {
		return map.entrySet().stream().filter(x -> x.getValue().equals(object2count)).count();
	}

	/**
	 * A null element makes equals throw; a null object2count matches nothing and yields 0.
	 */
	public static <T> long countObject(final T object2count, final Collection<T> collection) {
		return collection.stream().filter(x -> x.equals(object2count)).count();
	}

	/**
	 * Keeps an item only if its index is not in the skip set and, when a select set is given, is
	 * in it, so skip wins over select. Example: list [a,b,c], select {0,2}, skip {2} gives [a].
	 */
	public static <T> List<T> selectOrSkipItems(final List<T> list2selectFrom, final Set<Integer> itemIndices2select,
			final Set<Integer> itemIndices2skip) {
		// Even with no filtering the result is a new list, so callers may modify it without
		// touching the input.
		if ((itemIndices2skip == null || itemIndices2skip.isEmpty())
				&& (itemIndices2select == null || itemIndices2select.isEmpty())) {
			return new ArrayList<>(list2selectFrom);
		}
		final LinkedList<T> selectedItems = new LinkedList<>();
		// Starts at -1 because the index is incremented before use, making the first item index 0.
		int iCurrentIndex = -1;
		for (final T item : list2selectFrom) {
			iCurrentIndex++;
			if (itemIndices2skip != null && itemIndices2skip.contains(iCurrentIndex)
					|| itemIndices2select != null && !itemIndices2select.contains(iCurrentIndex)) {
				continue;
			}
			selectedItems.add(item);
		}
		return selectedItems;
	}

	/**
	 * Keeps indices 0, n, 2n and so on. Example: seven items with n = 3 keep indices 0, 3 and 6;
	 * the capacity 7/3+1 = 3 fits exactly.
	 */
	public static <T> List<T> selectEveryNthItem(final List<T> sequence, final int n) {
		// Values of 1 or less, including 0 which would divide by zero below, return the input list
		// itself rather than a copy.
		if (n <= 1) {
			return sequence;
		}
		final ArrayList<T> result = new ArrayList<>(sequence.size() / n + 1);
		int i = 0;
		for (final T item : sequence) {
			if (i % n == 0) {
				result.add(item);
			}
			i++;
		}
		return result;
	}

	/**
	 * Adds object2add times2add times. When the optional flag is true, each insert is a fresh
	 * object from the class's no-arg constructor instead of the same reference. Reflection
	 * failures, or a null object2add with the flag set, are rethrown wrapped in RuntimeException.
	 */
	public static <T> Collection<T> addMultipleTimes(final T object2add, final int times2add,
			final Collection<T> collection2fill, final boolean... newInstanceOfObject2addClassEveryInsert) {
		try {
			for (int i = 0; i < times2add; i++) {
				if (newInstanceOfObject2addClassEveryInsert.length > 0 && newInstanceOfObject2addClassEveryInsert[0]) {
					collection2fill.add((T) object2add.getClass().newInstance());
				} else {
					collection2fill.add(object2add);
				}
			}
			return collection2fill;
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Appends until the collection's size reaches finalSize; a collection already that large is
	 * returned unchanged. The same flag and exception wrapping apply as in addMultipleTimes.
	 */
	public static <T> Collection<T> addMultipleTimesUntilSize(final T object2add, final int finalSize,
			final Collection<T> collection2append, final boolean... newEmptyInstanceOfObject2addClassEveryInsert) {
		try {
			while (collection2append.size() < finalSize) {
				if (newEmptyInstanceOfObject2addClassEveryInsert.length > 0
						&& newEmptyInstanceOfObject2addClassEveryInsert[0]) {
					collection2append.add((T) object2add.getClass().newInstance());
				} else {
					collection2append.add(object2add);
				}
			}
			return collection2append;
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Converts an index into a size: finalMaxIndex 4 means the collection grows to 5 elements, so
	 * index 4 becomes valid.
	 */
	public static <T> Collection<T> addMultipleTimesUntilMaxIndex(final T object2add, final int finalMaxIndex,
			final Collection<T> collection2append, final boolean... newInstanceOfObject2addClassEveryInsert) {
		return addMultipleTimesUntilSize(object2add, finalMaxIndex + 1, collection2append,
				newInstanceOfObject2addClassEveryInsert);
	}

	/**
	 * A PriorityQueue's own toString shows heap order, not sorted order. The elements are
	 * therefore copied to a list and sorted before printing, and they must be mutually Comparable.
	 * The queue itself is not changed.
	 */
	public static String sortedToString(final PriorityQueue pqQueue, final boolean... descending) {
		final ArrayList lSorted = new ArrayList(pqQueue);
		if (descending != null && descending.length > 0 && descending[0]) {
			Collections.sort(lSorted, Collections.reverseOrder());
		} else {
			Collections.sort(lSorted);
		}
		return lSorted.toString();
	}

	/**
	 * Increments the count for key by one, inserting 1 for a new key, and returns the new count.
	 */
	public static <T> Integer addKey2Histogram(final T key, final HashMap<T, Integer> hashMapHistogram) {
		return add2ExistingValOrPut(key, hashMapHistogram, 1);
	}

	/**
	 * Merges every entry of values2addOrSet into hashMap2insertIn: existing keys are summed, new
	 * keys are inserted as given.
	 */
	public static <T, K extends Number> void addAll2ExistingValOrPut(final Map<T, K> hashMap2insertIn,
			final Map<T, K> values2addOrSet) {
		for (final Entry<T, K> value2Insert : values2addOrSet.entrySet()) {
			CollectionUtilz.add2ExistingValOrPut(value2Insert.getKey(), hashMap2insertIn, value2Insert.getValue());
		}
	}

	/**
	 * The runtime type of the value already stored picks the arithmetic, and the result is boxed
	 * back to that type. Example: stored Integer 3 plus 2 stores and returns 5.
	 */
	public static <T, K extends Number> K add2ExistingValOrPut(final T key, final Map<T, K> hashMap,
			final K value2addOrSet) {
		final K value = hashMap.get(key);
		// An absent key, or one mapped to null, takes value2addOrSet as is.
		if (value == null) {
			hashMap.put(key, value2addOrSet);
			return value2addOrSet;
		}
		if (value instanceof Double) {
			final K result = (K) Double.valueOf(value2addOrSet.doubleValue() + value.doubleValue());
			hashMap.put(key, result);
			return result;
		} else if (value instanceof Float) {
			final K result = (K) Float.valueOf(value2addOrSet.floatValue() + value.floatValue());
			hashMap.put(key, result);
			return result;
		} else if (value instanceof Integer) {
			final K result = (K) Integer.valueOf(value2addOrSet.intValue() + value.intValue());
			hashMap.put(key, result);
			return result;
		} else if (value instanceof Long) {
			final K result = (K) Long.valueOf(value2addOrSet.longValue() + value.longValue());
			hashMap.put(key, result);
			return result;
		} else if (value instanceof Short) {
			// Short and Byte sums are narrowed by cast, so they wrap: Short 32767 plus 1 becomes
			// -32768.
			final K result = (K) Short.valueOf((short) (value2addOrSet.shortValue() + value.shortValue()));
			hashMap.put(key, result);
			return result;
		} else if (value instanceof Byte) {
			final K result = (K) Byte.valueOf((byte) (value2addOrSet.byteValue() + value.byteValue()));
			hashMap.put(key, result);
			return result;
		}
		// Other Number types such as BigDecimal are neither summed nor stored; the existing value
		// is returned unchanged.
		return value;
	}

	/**
	 * Numbers convert through doubleValue; anything else is parsed from its toString, so a
	 * non-numeric string throws NumberFormatException and a null element throws
	 * NullPointerException.
	 */
	public static double[] convertToSimpleDouble(final Collection<? extends Object> col) {
		final double[] simple = new double[col.size()];
		int i = 0;
		for (final Object val : col) {
			if (val instanceof Number) {
				simple[i++] = ((Number) val).doubleValue();
			} else {
				simple[i++] = Double.valueOf(val.toString());
			}
		}
		return simple;
	}

	public static double[][] convertToSimpleDouble2D(final Collection<? extends Collection<? extends Object>> col) {
		// Row width comes from the first inner collection; an empty outer collection throws
		// NoSuchElementException here. Shorter later rows leave trailing zeros, and longer ones
		// overrun the row.
		final double[][] simple = new double[col.size()][col.iterator().next().size()];
		int i = 0;
		for (final Collection<? extends Object> subCol : col) {
			int z = 0;
			for (final Object val : subCol) {
				if (val instanceof Number) {
					simple[i][z++] = ((Number) val).doubleValue();
				} else {
					// Unlike the one-dimensional converters, the strings "true" and "false" are
					// accepted here and map to 1 and 0.
					if ("false".equals(val.toString())) {
						simple[i][z++] = 0d;
					} else if ("true".equals(val.toString())) {
						simple[i][z++] = 1d;
					} else {
						simple[i][z++] = Double.valueOf(val.toString());
					}
				}
			}
			i++;
		}
		return simple;
	}

	public static double[][][] convertToSimpleDouble3D(
			final Collection<? extends Collection<? extends Collection<? extends Object>>> col) {
		// The second and third dimensions come from the first inner collection and its first
		// element, so all nested collections are expected to share those sizes.
		final double[][][] simple = new double[col.size()][col.iterator().next().size()][col.iterator().next()
				.iterator().next().size()];
		int x = 0;
		for (final Collection<? extends Collection<? extends Object>> subCol_outer : col) {
			int i = 0;
			for (final Collection<? extends Object> subCol : subCol_outer) {
				int z = 0;
				for (final Object val : subCol) {
					if (val instanceof Number) {
						simple[x][i][z++] = ((Number) val).doubleValue();
					} else {
						if ("false".equals(val.toString())) {
							simple[x][i][z++] = 0d;
						} else if ("true".equals(val.toString())) {
							simple[x][i][z++] = 1d;
						} else {
							simple[x][i][z++] = Double.valueOf(val.toString());
						}
					}
				}
				i++;
			}
			x++;
		}
		return simple;
	}

	public static float[] convertToSimpleFloat(final Collection<? extends Object> col) {
		final float[] simple = new float[col.size()];
		int i = 0;
		for (final Object val : col) {
			if (val instanceof Number) {
				simple[i++] = ((Number) val).floatValue();
			} else {
				simple[i++] = Float.valueOf(val.toString());
			}
		}
		return simple;
	}

	/**
	 * Numbers are truncated by intValue, so 2.9 becomes 2, but the string "2.9" fails Integer
	 * parsing with NumberFormatException.
	 */
	public static int[] convertToSimpleInteger(final Collection<? extends Object> col) {
		final int[] simple = new int[col.size()];
		int i = 0;
		for (final Object val : col) {
			if (val instanceof Number) {
				simple[i++] = ((Number) val).intValue();
			} else {
				simple[i++] = Integer.valueOf(val.toString());
			}
		}
		return simple;
	}

	public static long[] convertToSimpleLong(final Collection<? extends Object> col) {
		final long[] simple = new long[col.size()];
		int i = 0;
		for (final Object val : col) {
			if (val instanceof Number) {
				simple[i++] = ((Number) val).longValue();
			} else {
				simple[i++] = Long.valueOf(val.toString());
			}
		}
		return simple;
	}

	public static short[] convertToSimpleShort(final Collection<? extends Object> col) {
		final short[] simple = new short[col.size()];
		int i = 0;
		for (final Object val : col) {
			if (val instanceof Number) {
				simple[i++] = ((Number) val).shortValue();
			} else {
				simple[i++] = Short.valueOf(val.toString());
			}
		}
		return simple;
	}

	/**
	 * Each element becomes its toString; a null element throws NullPointerException.
	 */
	public static String[] convertToSimpleSString(final Collection<? extends Object> col) {
		final String[] simple = new String[col.size()];
		int i = 0;
		for (final Object val : col) {
			simple[i++] = val.toString();
		}
		return simple;
	}

	/**
	 * Splits the string with StringUtils.parseCommaSeparatedStrings and converts each piece, so
	 * the parse rules of convertToSimpleDouble apply per item.
	 */
	public static double[] parseToSimpleDouble(final String commaSeparatedString) {
		return convertToSimpleDouble(Arrays.asList(StringUtils.parseCommaSeparatedStrings(commaSeparatedString)));
	}

	public static String[] parseToSimpleString(final String commaSeparatedString) {
		return StringUtils.parseCommaSeparatedStrings(commaSeparatedString);
	}

	public static float[] parseToSimpleFloat(final String commaSeparatedString) {
		return convertToSimpleFloat(Arrays.asList(StringUtils.parseCommaSeparatedStrings(commaSeparatedString)));
	}

	public static int[] parseToSimpleInteger(final String commaSeparatedString) {
		return convertToSimpleInteger(Arrays.asList(StringUtils.parseCommaSeparatedStrings(commaSeparatedString)));
	}

	public static long[] parseToSimpleLong(final String commaSeparatedString) {
		return convertToSimpleLong(Arrays.asList(StringUtils.parseCommaSeparatedStrings(commaSeparatedString)));
	}

	public static short[] parseToSimpleShort(final String commaSeparatedString) {
		return convertToSimpleShort(Arrays.asList(StringUtils.parseCommaSeparatedStrings(commaSeparatedString)));
	}

	/**
	 * warning: if not returnListObject, we loose List-attributes (order==true,
	 * repetitive==false)
	 */
	public static Collection<Date> convertValuesToDate(final Collection<? extends Object> collection,
			final boolean... returnListObject) {
		try {
			Collection<Date> colValuesNew;
			// With the flag absent or false, a new instance of the input's own class is attempted
			// so the output keeps its kind, for example HashSet in and HashSet out.
			if (returnListObject == null || returnListObject.length == 0 || returnListObject[0] == false) {
				try {
					colValuesNew = collection.getClass().newInstance();
				} catch (final Exception e) {
					// Classes without an accessible no-arg constructor, such as the list behind
					// Arrays.asList, fall back to an ArrayList.
					colValuesNew = new ArrayList<Date>(collection.size());
				}
			} else {
				colValuesNew = new ArrayList<Date>(collection.size());
			}
			for (final Object entry : collection) {
				if (entry == null) {
					colValuesNew.add(null);
				} else if (entry instanceof Date) {
					colValuesNew.add((Date) entry);
				} else {
					// Non-Date values are parsed from their string form by DateParser; any failure
					// is wrapped by the outer catch into RuntimeException.
					colValuesNew.add(DateParser.parseDateString(entry.toString()));
				}
			}
			return colValuesNew;
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * warning: if not returnListObject, we loose List-attributes (order==true,
	 * repetitive==false)
	 */
	public static Collection<Double> convertValuesToDouble(final Collection<? extends Object> collection,
			final boolean... returnListObject) {
		try {
			Collection<Double> colValuesNew;
			if (returnListObject == null || returnListObject.length == 0 || returnListObject[0] == false) {
				try {
					// Same choice of target collection as convertValuesToDate; with a set as
					// target, values equal after conversion collapse into one.
					colValuesNew = collection.getClass().newInstance();
				} catch (final Exception e) {
					colValuesNew = new ArrayList<Double>(collection.size());
				}
			} else {
				colValuesNew = new ArrayList<Double>(collection.size());
			}
			for (final Object entry : collection) {
				if (entry == null) {
					colValuesNew.add(null);
				} else if (entry instanceof Double) {
					colValuesNew.add((Double) entry);
				} else if (entry instanceof Number) {
					colValuesNew.add(((Number) entry).doubleValue());
				} else {
					colValuesNew.add(Double.valueOf(entry.toString()));
				}
			}
			return colValuesNew;
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * warning: if not returnListObject, we loose List-attributes (order==true,
	 * repetitive==false)
	 */
	public static Collection<Float> convertValuesToFloat(final Collection<? extends Object> collection,
			final boolean... returnListObject) {
		try {
			Collection<Float> colValuesNew;
			if (returnListObject == null || returnListObject.length == 0 || returnListObject[0] == false) {
				try {
					// Target chosen as in convertValuesToDouble; only the element conversion
					// differs.
					colValuesNew = collection.getClass().newInstance();
				} catch (final Exception e) {
					colValuesNew = new ArrayList<Float>(collection.size());
				}
			} else {
				colValuesNew = new ArrayList<Float>(collection.size());
			}
			for (final Object entry : collection) {
				if (entry == null) {
					colValuesNew.add(null);
				} else if (entry instanceof Float) {
					colValuesNew.add((Float) entry);
				} else if (entry instanceof Number) {
					colValuesNew.add(((Number) entry).floatValue());
				} else {
					colValuesNew.add(Float.valueOf(entry.toString()));
				}
			}
			return colValuesNew;
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * warning: if not returnListObject, we loose List-attributes (order==true,
	 * repetitive==false)
	 */
	public static Collection<Integer> convertValuesToInteger(final Collection<? extends Object> collection,
			final boolean... returnListObject) {
		try {
			Collection<Integer> colValuesNew;
			if (returnListObject == null || returnListObject.length == 0 || returnListObject[0] == false) {
				try {
					// Target chosen as in convertValuesToDouble; Number values are truncated by
					// intValue.
					colValuesNew = collection.getClass().newInstance();
				} catch (final Exception e) {
					colValuesNew = new ArrayList<Integer>(collection.size());
				}
			} else {
				colValuesNew = new ArrayList<Integer>(collection.size());
			}
			for (final Object entry : collection) {
				if (entry == null) {
					colValuesNew.add(null);
				} else if (entry instanceof Integer) {
					colValuesNew.add((Integer) entry);
				} else if (entry instanceof Number) {
					colValuesNew.add(((Number) entry).intValue());
				} else {
					colValuesNew.add(Integer.valueOf(entry.toString()));
				}
			}
			return colValuesNew;
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * warning: if not returnListObject, we loose List-attributes (order==true,
	 * repetitive==false)
	 */
	public static Collection<Long> convertValuesToLong(final Collection<? extends Object> collection,
			final boolean... returnListObject) {
		try {
			Collection<Long> colValuesNew;
			if (returnListObject == null || returnListObject.length == 0 || returnListObject[0] == false) {
				try {
					// Target chosen as in convertValuesToDouble; Number values convert through
					// longValue.
					colValuesNew = collection.getClass().newInstance();
				} catch (final Exception e) {
					colValuesNew = new ArrayList<Long>(collection.size());
				}
			} else {
				colValuesNew = new ArrayList<Long>(collection.size());
			}
			for (final Object entry : collection) {
				if (entry == null) {
					colValuesNew.add(null);
				} else if (entry instanceof Long) {
					colValuesNew.add((Long) entry);
				} else if (entry instanceof Number) {
					colValuesNew.add(((Number) entry).longValue());
				} else {
					colValuesNew.add(Long.valueOf(entry.toString()));
				}
			}
			return colValuesNew;
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * warning: if not returnListObject, we loose List-attributes (order==true,
	 * repetitive==false)
	 */
	public static Collection<String> convertValuesToString(final Collection<? extends Object> collection,
			final boolean... returnListObject) {
		try {
			Collection<String> colValuesNew;
			if (returnListObject == null || returnListObject.length == 0 || returnListObject[0] == false) {
				try {
					// Target chosen as in convertValuesToDouble; nulls are kept as null rather
					// than becoming the string "null".
					colValuesNew = collection.getClass().newInstance();
				} catch (final Exception e) {
					colValuesNew = new ArrayList<String>(collection.size());
				}
			} else {
				colValuesNew = new ArrayList<String>(collection.size());
			}
			for (final Object entry : collection) {
				if (entry == null) {
					colValuesNew.add(null);
				} else {
					colValuesNew.add(entry.toString());
				}
			}
			return colValuesNew;
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

	@SafeVarargs
	public static <T> T[] createArray(final T... values) {
		// Returns the varargs array itself, so writes to it are seen by any caller holding that
		// array.
		return values;
	}

	@SafeVarargs
	public static <T> ArrayList<T> createArrayList(final T... values) {
		final ArrayList<T> lNew = new ArrayList<>(values.length);
		for (final T value : values) {
			lNew.add(value);
		}
		return lNew;
	}

	/**
	 * Pads with nulls until index exists, then overwrites that slot. Example: a list of size 1 and
	 * index 3 gets three nulls, then index 3 is set; lower slots already present are untouched.
	 */
	public static <T> List<T> setGrowing(final int index, final T value, final List<T> list4valueSet) {
		CollectionUtilz.addMultipleTimesUntilMaxIndex(null, index, list4valueSet, false);
		list4valueSet.set(index, value);
		return list4valueSet;
	}

	/**
	 * Filling with nulls makes size equal to the requested count, so set(i) works for every i
	 * below size; capacity alone would not allow that.
	 */
	public static <T> ArrayList<T> createSizedArrayList(final int size) {
		final ArrayList<T> lNew = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			lNew.add(null);
		}
		return lNew;
	}

	/**
	 * NOTE: looses varargs if nested array(s)!
	 */
	@SafeVarargs
	public static <T, K> HashMap<T, K> createHashMap(final Object... keysAndValues) {
		final HashMap<T, K> hsNew = new HashMap();
		boolean bEven = true;
		Object key = null;
		// Arguments alternate key, value. With an odd count the last key is dropped, and a
		// repeated key keeps its last value.
		for (final Object value : keysAndValues) {
			if (bEven) {
				key = value;
				bEven = false;
			} else {
				hsNew.put((T) key, (K) value);
				bEven = true;
			}
		}
		return hsNew;
	}

	@SafeVarargs
	public static <T, K> HashMap<T, K> createHashMap(final Object[]... values) {
		final HashMap<T, K> hsNew = new HashMap();
		for (final Object[] value : values) {
			// Each array contributes its first two elements as key and value; further elements are
			// ignored, and fewer than two throws ArrayIndexOutOfBoundsException.
			hsNew.put((T) value[0], (K) value[1]);
		}
		return hsNew;
	}

	@SafeVarargs
	public static <T> HashSet<T> createHashSet(final T... values) {
		// Duplicate values collapse into one entry.
		final HashSet<T> hsNew = new HashSet<>();
		for (final T value : values) {
			hsNew.add(value);
		}
		return hsNew;
	}

	@SafeVarargs
	public static <T> LinkedHashSet<T> createLinkedHashSet(final T... values) {
		// Keeps the order of first insertion; later duplicates change nothing.
		final LinkedHashSet<T> hsNew = new LinkedHashSet<>();
		for (final T value : values) {
			hsNew.add(value);
		}
		return hsNew;
	}

	@SafeVarargs
	public static <T> LinkedList<T> createLinkedList(final T... values) {
		final LinkedList<T> llNew = new LinkedList<>();
		for (final T value : values) {
			llNew.add(value);
		}
		return llNew;
	}

	public static <T, K> HashMap<T, K> createSingleEntryHashMap(final T key, final K value) {
		final HashMap<T, K> hsNew = new HashMap<>();
		hsNew.put(key, value);
		return hsNew;
	}

	/**
	 * Returns a view backed by the list, not a copy. Example: size 5 and count 2 give subList(3,
	 * 5). A count larger than the size throws IndexOutOfBoundsException.
	 */
	public static <T> List<T> getLastN(final List<T> list, final int lastValsCount) {
		return list.subList(list.size() - lastValsCount, list.size());
	}

	/**
	 * Arrays.asList wraps the varargs array, so the returned view writes through to that array.
	 */
	public static <T> List<T> getLastN(final int lastValsCount, final T... list) {
		return getLastN(Arrays.asList(list), lastValsCount);
	}

	/**
	 * The last lastValsCount items, or all of them when the list is shorter, as a view backed by the
	 * list.
	 */
	public static <T> List<T> getLastNOrLess(final List<T> list, final int lastValsCount) {
		return getLastN(list, Math.min(lastValsCount, list.size()));
	}

	/**
	 * An empty list throws IndexOutOfBoundsException from get(-1).
	 */
	public static <T> T getLast(final List<T> list) {
		return list.get(list.size() - 1);
	}

	public static <T> T getLast1(final T... list) {
		return getLast(Arrays.asList(list));
	}

	/**
	 * Returns null for an empty map. The comparison is strict, so among equal keys the first seen
	 * in the map's iteration order wins; the first entry is compared with itself, which changes
	 * nothing.
	 */
	public static <T extends Comparable<T>, K> Entry<T, K> getMaxKeyEntry(final HashMap<T, K> hashMap) {
		Entry<T, K> max = null;
		for (final Entry<T, K> entry : hashMap.entrySet()) {
			if (max == null) {
				max = entry;
			}
			if (max.getKey().compareTo(entry.getKey()) < 0) {
				max = entry;
			}
		}
		return max;
	}

	public static <T extends Comparable<T>, K> LinkedHashMap<T, K> getTopNKeyEntries(final int topN, final HashMap<T, K> hashMap,
			final boolean reverseOrder) {
		// Passes false to getTopNEntries; getTopNValueEntries below passes true. The flag goes to
		// EntryComparator.compareValues.
		return getTopNEntries(topN, hashMap, reverseOrder, false);
	}

	public static <T extends Comparable<T>, K> LinkedHashMap<T, K> getTopNValueEntries(final int topN, final HashMap<T, K> hashMap,
			final boolean reverseOrder) {
		return getTopNEntries(topN, hashMap, reverseOrder, true);
	}

	/**
	 * Queues every entry under EntryComparator, reversed on request, then polls up to topN of
	 * them; the LinkedHashMap keeps the poll order.
	 */
	protected static <T extends Comparable<T>, K> LinkedHashMap<T, K> getTopNEntries(final int topN, final HashMap<T, K> hashMap,
			final boolean reverseOrder, final boolean compareValues) {
		final LinkedHashMap<T, K> hsMaxEntries = new LinkedHashMap<>(topN);
		PriorityQueue<Map.Entry<T, K>> sortedEntries;
		if (reverseOrder) {
			// PriorityQueue rejects an initial capacity below 1, so an empty map still gets
			// capacity 1.
			sortedEntries = new PriorityQueue<>(Math.max(1, hashMap.size()),
					new EntryComparator().compareValues(compareValues).reversed());
		} else {
			sortedEntries = new PriorityQueue<>(Math.max(1, hashMap.size()), new EntryComparator().compareValues(compareValues));
		}
		sortedEntries.addAll(hashMap.entrySet());
		Entry<T, K> currentMaxEntry;
		for (int i = 0; i < topN; i++) {
			currentMaxEntry = sortedEntries.poll();
			// Fewer entries than topN end the loop early; the result then holds every entry.
			if (currentMaxEntry == null) {
				break;
			}
			hsMaxEntries.put(currentMaxEntry.getKey(), currentMaxEntry.getValue());
		}
		return hsMaxEntries;
	}

	/**
	 * Returns null for an empty map; among equal values the first seen wins.
	 */
	public static <T, K extends Comparable<K>> Entry<T, K> getMaxValueEntry(final Map<T, K> hashMap) {
		Entry<T, K> max = null;
		for (final Entry<T, K> entry : hashMap.entrySet()) {
			if (max == null) {
				max = entry;
			}
			if (max.getValue().compareTo(entry.getValue()) < 0) {
				max = entry;
			}
		}
		return max;
	}

	/**
	 * Same scan as getMaxKeyEntry with the comparison flipped; returns null for an empty map.
	 */
	public static <T extends Comparable<T>, K> Entry<T, K> getMinKeyEntry(final HashMap<T, K> hashMap) {
		Entry<T, K> min = null;
		for (final Entry<T, K> entry : hashMap.entrySet()) {
			if (min == null) {
				min = entry;
			}
			if (min.getKey().compareTo(entry.getKey()) > 0) {
				min = entry;
			}
		}
		return min;
	}

	public static <T, K extends Comparable<K>> Entry<T, K> getMinValueEntry(final HashMap<T, K> hashMap) {
		Entry<T, K> min = null;
		for (final Entry<T, K> entry : hashMap.entrySet()) {
			if (min == null) {
				min = entry;
			}
			if (min.getValue().compareTo(entry.getValue()) > 0) {
				min = entry;
			}
		}
		return min;
	}

	/**
	 * Converts values to Double first, so strings and other Numbers compare numerically. An empty
	 * collection throws NoSuchElementException, and a null element fails during comparison.
	 */
	public static <T> Double getMinNumberEntry(final Collection<T> collection) {
		return Collections.min(convertValuesToDouble(collection));
	}

	public static <T> Double getMaxNumberEntry(final Collection<T> collection) {
		return Collections.max(convertValuesToDouble(collection));
	}

	/**
	 * A key mapped to null counts as missing and yields the default.
	 */
	public static <T, K> K getOrDefault(final T key, final HashMap<T, K> hashMap, final K defaultIfNoEntry) {
		K value = hashMap.get(key);
		if (value == null) {
			value = defaultIfNoEntry;
		}
		return value;
	}

	/**
	 * Inserts the given default object itself, so later changes to it show in the map. A key
	 * mapped to null is overwritten.
	 */
	public static <T, K> K getOrInsert(final T key, final HashMap<T, K> hashMap, final K default2InsertIfNoEntry) {
		K value = hashMap.get(key);
		if (value == null) {
			value = default2InsertIfNoEntry;
			hashMap.put(key, value);
		}
		return value;
	}

	public static boolean notNullOrEmpty(final Collection<? extends Object> col) {
		if (col == null) {
			return false;
		} else if (col.size() == 0) {
			return false;
		}
		return true;
	}

	public static boolean notNullOrEmpty(final int[] items) {
		if (items == null) {
			return false;
		} else if (items.length == 0) {
			return false;
		}
		return true;
	}

	public static boolean notNullOrEmpty(final long[] items) {
		if (items == null) {
			return false;
		} else if (items.length == 0) {
			return false;
		}
		return true;
	}

	public static boolean notNullOrEmpty(final float[] items) {
		if (items == null) {
			return false;
		} else if (items.length == 0) {
			return false;
		}
		return true;
	}

	public static boolean notNullOrEmpty(final double[] items) {
		if (items == null) {
			return false;
		} else if (items.length == 0) {
			return false;
		}
		return true;
	}

	public static <T> boolean notNullOrEmpty(final T[] items) {
		if (items == null) {
			return false;
		} else if (items.length == 0) {
			return false;
		}
		return true;
	}

	public static boolean nullOrEmpty(final Collection<? extends Object> col) {
		if (col == null) {
			return true;
		} else if (col.size() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * With no arguments the varargs array is empty, so the call returns true.
	 */
	public static <T> boolean nullOrEmpty(final T... items) {
		if (items == null) {
			return true;
		} else if (items.length == 0) {
			return true;
		}
		return false;
	}

	/**
	 * A null or empty map sums to 0; every value is added as a double.
	 */
	public static double sumValues(final HashMap<? extends Object, ? extends Number> hsOneHotInputColumn2NumClasses) {
		if (hsOneHotInputColumn2NumClasses == null) {
			return 0d;
		}
		double dSum = 0d;
		for (final Number val : hsOneHotInputColumn2NumClasses.values()) {
			dSum += val.doubleValue();
		}
		return dSum;
	}
}
