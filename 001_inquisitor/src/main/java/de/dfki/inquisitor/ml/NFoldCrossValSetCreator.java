/*
 * Splits a list into train/test pairs for n-fold cross-validation and hands them out through an
 * iterator. Each fold takes the next contiguous block of size/folds elements as its test set and
 * the rest of the evenly divisible prefix as its training set. The size % folds elements left over
 * are never tested and, by default, join every training set through getModulo. setDataCollection
 * must be called before iterating, because the iterator reads the list size when it is created.
 * With 10 items and 7 folds the block size is 1: fold 0 tests item 0 and trains on items 1 to 6
 * plus the getModulo elements.
 */
package de.dfki.inquisitor.ml;

import de.dfki.inquisitor.collections.CollectionUtilz;
import de.dfki.inquisitor.collections.TwoValuesBox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;


public class NFoldCrossValSetCreator<T> implements Iterable<TwoValuesBox<List<T>, List<T>>>
{
    /**
     * Indexed copy of the data; next() reads it with get(i), so it is kept as an ArrayList.
     */
    protected List<T> m_lWholeSet2Split;
    
    /**
     * Zero folds makes the iterator constructor throw ArithmeticException; more folds than
     * elements gives a block size of 0 and empty test sets.
     */
    protected int m_iFolds=10;

    /**
     * When false, the leftover elements appear in no set at all.
     */
    protected boolean m_bModulo2training=true;
    
    public NFoldCrossValSetCreator()
    {}
    
    
    /**
     * Non-static, so on each next() it reads the outer list, fold count and flag as they are at
     * that moment.
     */
    public class NFoldCrossValSetCreatorIterator implements Iterator<TwoValuesBox<List<T>, List<T>>>
    {
        protected int m_iFoldIndex=0;
        protected int m_iSubSetSize;
        
        public NFoldCrossValSetCreatorIterator()
        {
            // Integer division fixes the block size once. A later setFoldNumber changes how many
            // folds hasNext allows, but not this size.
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
            
            // The test block is [start, end); for example, fold 2 with block size 1 covers index 2
            // only.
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
            
            
            if(m_bModulo2training)
                llNextSubSet4Training.addAll(getModulo());
                        
            // next() doesn't check hasNext. Past the last fold the block lies beyond the loop
            // bound, so the test list comes back empty.
            ++m_iFoldIndex;
                        
            return new TwoValuesBox<>(llNextSubSet4Training, llNextSubSet4Testing);
        }
    }
    
    /**
     * The size % folds leftover, taken from CollectionUtilz.getLastNOrLess; it is empty when the
     * size divides evenly.
     */
    public List<T> getModulo()
    {
        return CollectionUtilz.getLastNOrLess(m_lWholeSet2Split, m_lWholeSet2Split.size()%m_iFolds);
    }
    

    public static void main(String []args)
    {
        List<String> lList = new LinkedList<>();
        
        for(int i=0; i<10; ++i)
            lList.add(Integer.valueOf(i).toString());
        
        NFoldCrossValSetCreator<String> setCreator = new NFoldCrossValSetCreator<String>()
                .setDataCollection(lList)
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
     * Each call starts a new pass from fold 0.
     */
    @Override
    public Iterator<TwoValuesBox<List<T>, List<T>>> iterator()
    {
        return new NFoldCrossValSetCreatorIterator();
    }
    
    
    
    
    
    /**
     * Copies the collection, so later changes to the argument don't reach the splitter.
     */
    public NFoldCrossValSetCreator<T> setDataCollection(Collection<T> cWholeSet2Split)
    {
        this.m_lWholeSet2Split = new ArrayList<>(cWholeSet2Split);
        return this;
    }
    
    public NFoldCrossValSetCreator<T> setDataCollection(T... wholeSet2Split)
    {
        this.m_lWholeSet2Split = new ArrayList<>(wholeSet2Split.length);
        
        for(T val : wholeSet2Split)
            this.m_lWholeSet2Split.add(val);
        
        return this;
    }
    
    
    
    public NFoldCrossValSetCreator<T> setFoldNumber(int ifolds)
    {
        this.m_iFolds=ifolds;
        return this;
    }
    
    public NFoldCrossValSetCreator<T> setModulo2AllTrainSets(boolean modulo2training)
    {
        this.m_bModulo2training=modulo2training;
        return this;
    }
    
    
}
