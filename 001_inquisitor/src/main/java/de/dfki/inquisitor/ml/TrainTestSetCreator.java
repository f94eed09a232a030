/*
 * Produces n-fold cross-validation train/test pairs from a list through an iterator, splitting the
 * same way as NFoldCrossValSetCreator. Fold k tests the k-th contiguous block of size/folds
 * elements and trains on the rest of the evenly divisible prefix. The size % folds leftover is
 * never tested and is added to each training set unless setModulo2AllTrainSets(false) is called.
 * The data must be set before iterating, because the iterator measures it when built.
 */
package de.dfki.inquisitor.ml;

import de.dfki.inquisitor.collections.CollectionUtilz;
import de.dfki.inquisitor.collections.TwoValuesBox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;


public class TrainTestSetCreator<T> implements Iterable<TwoValuesBox<List<T>, List<T>>>
{
    /**
     * Zero folds makes the iterator's constructor divide by zero; folds above the list size give
     * empty test sets.
     */
    protected int m_iFolds=10;
    
    /**
     * Kept as an ArrayList copy, so the get(i) calls in next() take constant time.
     */
    protected List<T> m_lWholeSet2Split;
    
    

    protected boolean m_bModulo2training=true;
    
    public TrainTestSetCreator()
    {}

    /**
     * Non-static, so it works on this creator's current list, fold count and flag.
     */
    public class NFoldCrossValSetCreatorIterator implements Iterator<TwoValuesBox<List<T>, List<T>>>
    {
        protected int m_iFoldIndex=0;
        protected int m_iSubSetSize;
        
        public NFoldCrossValSetCreatorIterator()
        {
            // The block size is fixed here by integer division; for example, 10 elements and 7
            // folds give 1.
            m_iSubSetSize = m_lWholeSet2Split.size() / m_iFolds;
        }
        
        @Override
        public boolean hasNext()
        {
            if(m_iFoldIndex<m_iFolds)
                return true;
            
            return false;
        }

        @Override
        public TwoValuesBox<List<T>, List<T>> next()
        {
            LinkedList<T> llNextSubSet4Training = new LinkedList<>();
            LinkedList<T> llNextSubSet4Testing = new LinkedList<>();
            
            // Fold k's test block runs from k*size up to, but not including, (k+1)*size.
            int iStart4TestSet = m_iFoldIndex*m_iSubSetSize;
            int iEnd4TestSet = Math.min((m_iFoldIndex+1)*m_iSubSetSize, m_lWholeSet2Split.size());
            
            // the remainder that doesn't fill a whole fold is left out here, see getModulo()
            for(int i=0; i<m_lWholeSet2Split.size()-(m_lWholeSet2Split.size()%m_iFolds); ++i)
            {
                if(i>=iStart4TestSet && i<iEnd4TestSet)
                    llNextSubSet4Testing.add(m_lWholeSet2Split.get(i));
                else
                    llNextSubSet4Training.add(m_lWholeSet2Split.get(i));
            }
            
            
            // With the flag off, the leftover elements end up in no set at all.
            if(m_bModulo2training)
                llNextSubSet4Training.addAll(getModulo());
                        
            // Nothing stops calls past the last fold; there the test block lies beyond the loop
            // bound and comes back empty.
            ++m_iFoldIndex;
                        
            return new TwoValuesBox<>(llNextSubSet4Training, llNextSubSet4Testing);
        }
    }
    
    /**
     * The leftover of size % folds elements, from CollectionUtilz.getLastNOrLess; 10 elements and
     * 7 folds leave a count of 3.
     */
    public List<T> getModulo()
    {
        return CollectionUtilz.getLastNOrLess(m_lWholeSet2Split, m_lWholeSet2Split.size()%m_iFolds);
    }
    

    /**
     * Demo with ten items in seven folds: prints seven pairs, each testing one item, then
     * getModulo.
     */
    public static void main(String []args)
    {
        List<String> lList = new LinkedList<>();
        
        for(int i=0; i<10; ++i)
            lList.add(Integer.valueOf(i).toString());
        
        TrainTestSetCreator<String> setCreator = new TrainTestSetCreator<String>().setDataCollection(lList)
                .setFoldNumber(7);
        
        for(TwoValuesBox<List<String>, List<String>> train2testset : setCreator)
        {
            System.out.println("TrainSet: "+train2testset.getFirst());
            System.out.println("TestSet: "+train2testset.getSecond());
            System.out.println("");
        }
        
        System.out.println("Modulo:"+setCreator.getModulo());
    }
    
    /**
     * Returns a fresh iterator on each call, so each for-each loop starts at fold 0.
     */
    @Override
    public Iterator<TwoValuesBox<List<T>, List<T>>> iterator()
    {
        return new NFoldCrossValSetCreatorIterator();
    }
    
    
    
    public TrainTestSetCreator<T> setDataCollection(Collection<T> cWholeSet2Split)
    {
        this.m_lWholeSet2Split = new ArrayList<>(cWholeSet2Split);
        return this;
    }
    
    /**
     * The varargs form copies the elements into a new ArrayList in the given order.
     */
    public TrainTestSetCreator<T> setDataCollection(T... wholeSet2Split)
    {
        this.m_lWholeSet2Split = new ArrayList<>(wholeSet2Split.length);
        
        for(T val : wholeSet2Split)
            this.m_lWholeSet2Split.add(val);
        
        return this;
    }
    
    
    
    public TrainTestSetCreator<T> setFoldNumber(int ifolds)
    {
        this.m_iFolds=ifolds;
        return this;
    }
    
    public TrainTestSetCreator<T> setModulo2AllTrainSets(boolean modulo2training)
    {
        this.m_bModulo2training=modulo2training;
        return this;
    }
    
    
}
