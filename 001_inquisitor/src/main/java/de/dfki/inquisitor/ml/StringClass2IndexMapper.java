/*
 * Gives string class values stable integer indices in first-seen order from 0, separately for each
 * named class. forClass creates a ClassValue2Index on first use, and getIndex on it assigns the
 * next free index to an unseen value, so lookups also grow the mapping. The whole set of indexers
 * can be written to and read back from a JSON file through FileUtilz's Gson helpers, so indices
 * can agree across runs.
 */
package de.dfki.inquisitor.ml;

import de.dfki.inquisitor.file.FileUtilz;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class StringClass2IndexMapper
{
    /**
     * Holds two views kept in step: a map from value to index, and a list whose position i holds
     * the value with index i. In this code indices are added only through getIndex and run
     * 0..size-1 without gaps.
     */
    public static class ClassValue2Index
    {
        protected ArrayList<String> m_alClassValueAtIndex = new ArrayList<>();
        protected HashMap<String, Integer> m_hsClassValue2Index = new HashMap<>();

        
        /**
         * Replaces both structures instead of emptying them, so maps handed out earlier by
         * getMappings keep their old contents.
         */
        public void clear()
        {
            this.m_hsClassValue2Index = new HashMap<>();
            this.m_alClassValueAtIndex = new ArrayList<>();
        }


        /**
         * Two indexers are equal when both the value map and the index order match.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            final ClassValue2Index other = (ClassValue2Index) obj;
            
            if(!this.m_hsClassValue2Index.equals(other.m_hsClassValue2Index))
                return false;
            if(!this.m_alClassValueAtIndex.equals(other.m_alClassValueAtIndex))
                return false;
            
            return true;
        }


        /**
         * Returns null for an index past the end; a negative index throws from ArrayList.get.
         */
        public String getClassValue(int index4ClassValue)
        {
            if(index4ClassValue>(this.m_alClassValueAtIndex.size()-1))
                return null;
            
            return this.m_alClassValueAtIndex.get(index4ClassValue);
        }
        
        /**
         * An unknown value gets index size(), the next free one, and is appended to the list at
         * that same position, which keeps both views aligned. So "eins", "einssdf" and "einshtfd"
         * get 0, 1 and 2, and later lookups return the same numbers.
         */
        public int getIndex(String classValue)
        {
            Integer iIndex4Value = this.m_hsClassValue2Index.get(classValue);
            if(iIndex4Value==null)
            {
                iIndex4Value = this.m_hsClassValue2Index.size();
                this.m_hsClassValue2Index.put(classValue, iIndex4Value);
                m_alClassValueAtIndex.add(classValue);
            }
            
            return iIndex4Value;
        }
        
        /**
         * Read-only view: writes throw UnsupportedOperationException, but values added later by
         * getIndex show through.
         */
        public Map<String,Integer> getMappings()
        {
            return Collections.unmodifiableMap(this.m_hsClassValue2Index);
        }
        
        public int size()
        {
            return valueCount();
        }
        
        /**
         * Prints only the value map; the list holds the same pairs.
         */
        @Override
        public String toString()
        {
            return this.m_hsClassValue2Index.toString();
        }
        
        public int valueCount()
        {
            return this.m_hsClassValue2Index.size();
        }
    }
    
    
    /**
     * Prints 0, 1, 2 and then 0, 1, 2 again, because repeated values keep their index.
     */
    public static void main(String [] args)
    {
        StringClass2IndexMapper bla = new StringClass2IndexMapper();
        
        System.out.println(bla.forClass("className").getIndex("eins"));
        System.out.println(bla.forClass("className").getIndex("einssdf"));
        System.out.println(bla.forClass("className").getIndex("einshtfd"));

        System.out.println(bla.forClass("className").getIndex("eins"));
        System.out.println(bla.forClass("className").getIndex("einssdf"));
        System.out.println(bla.forClass("className").getIndex("einshtfd"));
    }
    
    
    

    /**
     * Maps each class name to its value indexer; Gson serialises this field for persist and load.
     */
    protected HashMap<String, ClassValue2Index> m_hsClassName2ClassValueIndexer = new HashMap<>();


    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final StringClass2IndexMapper other = (StringClass2IndexMapper) obj;
        if (!this.m_hsClassName2ClassValueIndexer.equals(other.m_hsClassName2ClassValueIndexer))
            return false;
        return true;
    }
    
    /**
     * Lazily creates and stores an empty indexer, so calling this is enough to register a class
     * name.
     */
    public ClassValue2Index forClass(String className)
    {
        ClassValue2Index classValue2Index = this.m_hsClassName2ClassValueIndexer.get(className);
        
        if(classValue2Index==null)
        {
            classValue2Index =  new ClassValue2Index();
            this.m_hsClassName2ClassValueIndexer.put(className, classValue2Index);
        }
        
        return classValue2Index;
    }
    
    
    /**
     * Replaces this mapper's indexers with those read from the file and returns this for chaining.
     * With ignoreNonExisting set, any exception is swallowed, not only a missing file, and the
     * current state stays as it was.
     */
    public StringClass2IndexMapper load(String strFileName, boolean ignoreNonExisting) throws Exception
	{		
		try
		{
			StringClass2IndexMapper class2Index = FileUtilz.file2ObjectGSon(strFileName, StringClass2IndexMapper.class);
                        
			
			this.m_hsClassName2ClassValueIndexer = class2Index.m_hsClassName2ClassValueIndexer;
		}
		catch (Exception e)
		{
                    if(ignoreNonExisting!=true)
			throw e;
		}
		
		return this;
	}
	/**
	 * Writes this mapper as JSON; load reads the same layout back.
	 */
	public void persist(String strFileName) throws Exception
	{
		FileUtilz.object2FileGSon(this, strFileName);
	}

        
    /**
     * One line per class name: the name, a colon, then that indexer's value map.
     */
    @Override
    public String toString()
    {
        StringBuilder strbOutput = new StringBuilder();
        for(Map.Entry<String, ClassValue2Index> className2ValueIndexer : this.m_hsClassName2ClassValueIndexer.entrySet())
        {
            strbOutput.append(className2ValueIndexer.getKey()).append(":");
            strbOutput.append(className2ValueIndexer.getValue().toString()).append("\n");
        }
        
        return strbOutput.toString();
    }
    
    
    
    

	
	
	
	
}
