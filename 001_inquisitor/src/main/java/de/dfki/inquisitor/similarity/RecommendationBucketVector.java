package de.dfki.inquisitor.similarity;

import de.dfki.inquisitor.text.StringUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Converts a vector (array) whose items can have different ranges to item indices x their buckets.
 * In particular, the buckets are things that are out-of-the-box searchable/queryable in Solr/Elasticsearch.
 * The users of the class need to define that the stretch of the granularity is. The granularities are 
 * associated with the neighbouring buckets in order to be able to (in good time) find similar vectors w.r.t. the
 * vector item value.
 * 
 */
public class RecommendationBucketVector {
  
  /**
   * Bucket settings for one vector index: each granularity maps to how many neighbour buckets are
   * emitted on each side.
   */
  public static class VectorItemConfig
  {
    /**
     * A config stored under this index is the fallback for every index without its own config. A
     * config made with the no-arg constructor already has index -1, so it becomes that fallback.
     */
    public static final int ALL = -1;
    
    /**
     * A HashMap, so the order in which granularities produce tokens does not follow the order of
     * the add calls.
     */
    public HashMap<Float, Integer> granularity2neighbourCount = new HashMap<>();
    
    public int vectorIndex = -1;
    public boolean ignoreIndex = false;
    
    public boolean percentageGran = false;
    /**
     * Used only when percentageGran is set.
     */
    public float valueRange = 0;
    
    public VectorItemConfig()
    {
      
    }
    
    public VectorItemConfig(int vectorIndex)
    {
      this.vectorIndex = vectorIndex;
    }
    
    public VectorItemConfig(int vectorIndex, boolean ignoreIndex )
    {
      this.ignoreIndex = ignoreIndex;
      this.vectorIndex = vectorIndex;
    }
    
    /**
     * 
     * @param granularity e.g., 0.1
     * @param neighbourCount 
     * @return 
     */
    public VectorItemConfig add(float granularity, int neighbourCount)
    {
      // Adding the same granularity again replaces its neighbour count.
      granularity2neighbourCount.put(granularity, neighbourCount);
      return this;
    }
    
    /**
     * By default, the granularities are absolute
     * @return 
     */
    public VectorItemConfig setAbsoluteGranularity()
    {
      percentageGran = false;
      return this;
    }
    
    /**
     * If an index is set to ignore, the index will not be converted
     * @param ignoreIndex
     * @return 
     */
    public VectorItemConfig setIgnore(boolean ignoreIndex)
    {
      this.ignoreIndex = ignoreIndex;
      return this;
    }
    
    /**
     * The granularity values are percentage w.r.t. the value range.
     * @param valueRange 
     * @return 
     */
    public VectorItemConfig setPercentageGranularity(float valueRange)
    {
      // With granularity 0.1 and valueRange 1, one step is 0.1% of 1, i.e. 1 in the value scaled
      // by 1000.
      this.valueRange = valueRange;
      percentageGran = true;
      return this;
    }
    
    
    @Override
    public String toString()
    {
      return "VectorItemIndex "+vectorIndex
              +((percentageGran)? "p("+valueRange+")" : "g")
              +((ignoreIndex)? ": ignore: "+ignoreIndex : granularity2neighbourCount);
    }
  }

    public static void main(String[] args) throws Exception
    {
      System.out.println("percentage granularity: ");
      
      
      RecommendationBucketVector.VectorItemConfig[] vectorItemConfigs = 
      {
        new RecommendationBucketVector.VectorItemConfig(0).add(0.1f, 10).add(1, 3).setPercentageGranularity(1),
        new RecommendationBucketVector.VectorItemConfig(1).add(0.1f, 5).setPercentageGranularity(1),
        new RecommendationBucketVector.VectorItemConfig(2).setIgnore(true),
        new RecommendationBucketVector.VectorItemConfig(VectorItemConfig.ALL).add(0.1f, 3).setPercentageGranularity(1)
      };
      
      
      RecommendationBucketVector bucketVector = new RecommendationBucketVector().setConfig(vectorItemConfigs);
        
      List<String> converted =  bucketVector.convertVector(0.62395, 0.23, 0.3, 0.23, 0.128);
      
      System.out.println(converted);
      System.out.println(bucketVector.convertVector2String(0.62395, 0.23));
      
      
      System.out.println("absolute granularity: ");
      //absolute granularity
      RecommendationBucketVector.VectorItemConfig[] vectorItemConfigs2 = 
      {
        new RecommendationBucketVector.VectorItemConfig(RecommendationBucketVector.VectorItemConfig.ALL).add(1, 3).add(5, 3)
      };
      
      
      bucketVector = new RecommendationBucketVector().setConfig(vectorItemConfigs2);
        
      converted =  bucketVector.convertVector(62, 23);
      
      System.out.println(converted);
      System.out.println(bucketVector.convertVector2String(62, 23));
    }
    
  
  /**
   * Keyed by vector index; a later config with the same index replaces the earlier one.
   */
  protected HashMap<Integer, VectorItemConfig> m_hsVectorIndex2ItemConfig = new HashMap<>();

  public RecommendationBucketVector()
  {

  }
  
  public boolean skipNegativeNeighbours = false;
  
  /**
   * An item's position in the list is its vector index, and the tokens of all items are
   * concatenated in that order.
   */
  public List<String> convertVector(List vector) throws Exception
  {
    LinkedList<String> lConvertedVector = new LinkedList<>();
    
    int i = 0;
    for(Object vectorItem : vector)
    {
      lConvertedVector.addAll(convertVectorItem(vectorItem, i++));
    }
    
    return lConvertedVector;
  }
  
  public List<String> convertVector(Object... vector) throws Exception
  {
    return convertVector(Arrays.asList(vector));
  }
  
  public String convertVector2String(List vector) throws Exception
  {
    StringBuilder strbVectorAsString = new StringBuilder();
    
    List<String> lVector = convertVector(vector);
    
    for(String strItem : lVector)
    {
      strbVectorAsString.append(strItem).append(' ');
    }
    
    return StringUtils.removeLastChars(1, strbVectorAsString).toString();
  }
  
  public String convertVector2String(Object... vector) throws Exception
  {
    StringBuilder strbVectorAsString = new StringBuilder();
    
    List<String> lVector = convertVector(vector);
    
    for(String strItem : lVector)
    {
      strbVectorAsString.append(strItem).append(' ');
    }
    
    return StringUtils.removeLastChars(1, strbVectorAsString).toString();
  }
  
  /**
   * 
   * @param vectorItem the actual vector item, e.g., the distance of 5 meter or angle of 60 degree 
   * @param itemConfig the configuration 
   * @return 
   */
  public List<String> convertVectorItem(Object vectorItem, VectorItemConfig itemConfig)
  {
    // The first token is the item's own bucket, e.g. "0v763" for 0.763 at index 0. Neighbour
    // tokens for each granularity follow.
    LinkedList<String> lConvertedItem = new LinkedList<>();
    
    if(itemConfig.ignoreIndex)
    {
      // Ignored items are passed through as text, without scaling or neighbours.
      lConvertedItem.add(vectorItem.toString());
      return lConvertedItem;
    }
    
    //might be an integer, thus using Number
    double dVectorItem;
    if(vectorItem instanceof Number)
    {
      dVectorItem = ((Number)vectorItem).doubleValue();
    }
    else
    {
      // Non-numeric items are parsed; text that is not a number throws NumberFormatException.
      dVectorItem = Double.valueOf(vectorItem.toString());
    }
    
    
    // Keeps three decimals as an integer: 0.62395 * 1000 = 623.95, which rounds to 624.
    long lVectorItem = Math.round(dVectorItem*1000);//to truncate it to 3 precisions
    
    
    //finding bucket item, e.g., 0v763
    lConvertedItem.add(itemConfig.vectorIndex+"v"+lVectorItem);
          
    //we need to find the neighbouring buckets via the granularities,
    //without adding the same neighbour twice in a row
          
          for(java.util.Map.Entry<Float,Integer> granularity2count : itemConfig.granularity2neighbourCount.entrySet())
          {
            float fGranularity = granularity2count.getKey();
            
            //fGranularity = 3 -> granularity, 3 -> count
            int iNeighbours = granularity2count.getValue();

            //multiply by 1000 for vector item -> see lvectoritem
            double dOffset;
            
            // The step is in the scaled unit. Percentage: 1000*0.1/100*1 = 1. Absolute:
            // granularity 5 gives 5000.
            if(itemConfig.percentageGran)
              dOffset = 1000.0*fGranularity/100.0*itemConfig.valueRange;
            else
              dOffset = 1000.0*fGranularity;
            
            
            
            
                // Dots are dropped from the granularity in the prefix: 0.1f gives "0p01v", 5.0
                // gives "0g5v".
                String strPrefix = itemConfig.vectorIndex+((itemConfig.percentageGran)?"p":"g")
                        +(""+fGranularity).replaceAll("\\.0+$", "").replaceAll("\\.", "")  //utilize dots for layer termination, thus, remove to avoid conflict
                        +"v";

            // Duplicates are only dropped against the previous token on the same side, which
            // happens when small steps round to the same value.
            String strLastLeft = "", strLastRight = "";
            //i = 0 refers to the current granularity value
            for(int i=0; i<=iNeighbours; i++)
            {
            // With value 62 (62000), granularity 1 and 3 neighbours, the order is 62000, 61000,
            // 63000, 60000, 64000, 59000, 65000, each with prefix "0g1v". At i = 0 the centre is
            // emitted again under the granularity prefix.
            long lLeftNeighbour = Math.round(lVectorItem-i*dOffset);
            // A negative neighbour throws unless skipNegativeNeighbours is set. When skipped, it
            // emits nothing and leaves strLastLeft unchanged.
            if(lLeftNeighbour<0)
            {
              if(!skipNegativeNeighbours)
                throw new RuntimeException("Generated left neighbour of vector index"+itemConfig.vectorIndex+" is negative: "
                      +lLeftNeighbour+" vector item: "+vectorItem+". You can also configure that negative values should be ignored.");
            }
            else
            {
              String strLeftNeighbour = strPrefix+lLeftNeighbour;
                if(!strLastLeft.equals(strLeftNeighbour))
                  lConvertedItem.add(strLeftNeighbour);
              
            strLastLeft = strLeftNeighbour;
            }
            
            if(i>0)//skip for 0, because the center is redundant
            {
              long lRightNeighbour = Math.round(lVectorItem+i*dOffset);
                if(lRightNeighbour<0)
                {
                  if(!skipNegativeNeighbours)
                throw new RuntimeException("Generated right neighbour of vector index"+itemConfig.vectorIndex+" is negative: "
                      +lRightNeighbour+" vector item: "+vectorItem+". You can also configure that negative values should be ignored.");
                }
                else
                {
                  String strRightNeighbour = strPrefix+lRightNeighbour;
                  if(!strLastRight.equals(strRightNeighbour))
                    lConvertedItem.add(strRightNeighbour);
              
            strLastRight = strRightNeighbour;
                }
            }
            }
          }
        
    
    return lConvertedItem;
  }
  
  /**
   * 
   * @param vectorItem the actual vector item, e.g., the distance of 5 meter or angle of 60 degree 
   * @param iVectorIndex the vector index (which item is that?)
   * @return 
   * @throws java.lang.Exception 
   */
  public List<String> convertVectorItem(Object vectorItem, int iVectorIndex) throws Exception
  {
    VectorItemConfig itemConfig = this.m_hsVectorIndex2ItemConfig.get(iVectorIndex);
    
    if(itemConfig==null)
      itemConfig = this.m_hsVectorIndex2ItemConfig.get(VectorItemConfig.ALL);
    
    if(itemConfig==null)
      throw new Exception("Found no vector item config for index "+iVectorIndex);
    
    // Writes the actual position into the config, including the shared ALL config, so the tokens
    // carry the real index. The config's vectorIndex afterwards holds the last index converted.
    itemConfig.vectorIndex = iVectorIndex;
    
    List<String> lConvertedItem = convertVectorItem(vectorItem, itemConfig);

    return lConvertedItem;
  }
  
  
  /**
   * 
   * @param vectorItemConfigs items
   * @return 
   */
  public RecommendationBucketVector setConfig(VectorItemConfig... vectorItemConfigs)
  {
    // Each config is keyed by its vectorIndex at call time.
    for(VectorItemConfig itemConfig : vectorItemConfigs)
    {
      this.m_hsVectorIndex2ItemConfig.put(itemConfig.vectorIndex, itemConfig);
    }
    
    return this;
  }
  
  
  /**
   * Default is false: We throw an exception if a neighbour is negative, instead of ignoring the neighbour
   * @param skipNegativeNeighbours
   * @return 
   */
  public RecommendationBucketVector skipNegativeNeighbours(boolean skipNegativeNeighbours)
  {
     this.skipNegativeNeighbours = skipNegativeNeighbours;
     
     return this;
  }
  
  
}
