package oracle.xdo.template.fo.xml2xsd;

import java.util.Enumeration;

import oracle.xdo.common.util.HashTable;
import oracle.xdo.common.util.XDOVector;

/**
 * The ItemData class is responsible to store the element properties
 * <ol>
 *  <li> If we find the element from the  DATA XML then create the ItemData with required parameters.
 * </ol>
 *
 */
public class ItemData implements Comparable
{

  private String  mQualifiedName;
  private String  mNsUri;
  private String  mQName;
  private String  mLocalName;
  private Class   mType       = String.class;
  private HashTable mChildren = new HashTable();
  private int     mUsageCount = 0;
  private String  mXPath;
  private ItemData mParent;
  /**
   * The depth below the root: the root is 0, its children are 1, and so on. getParent(int) and
   * getRelativePath depend on it.
   */
  private int      mParentCount = 0; // number of parents, root=0, up=1, etc.
  
  public ItemData(String nsUri, String localName, String qName, ItemData parent) 
  {
      mParent         = parent;
      mQualifiedName  = Utils.getQualifiedName(nsUri, localName);
      if(nsUri!=null && nsUri.length()>0)
          mNsUri      = nsUri;
      else
          mNsUri      = null;
      mLocalName      = localName;
      mQName         = qName;
      // The XPath is fixed at construction, so it must match the parent chain given here.
      mXPath          = getXPath(parent, qName);
      if(parent!=null)
          mParentCount    = parent.mParentCount + 1 ;
  }
  
  /**
   * Verifies whether it's the root item.
   */
  public boolean isRoot()
  {
    return (mParent==null);
  }
  
  /**
   * Adds the child item to the current itemData object.
   * @param item
   */
  public void addChild(ItemData item) 
  {
    // The first child stored under a qName wins. A later item with the same qName is silently
    // dropped.
    if( mChildren.get(item.mQName) == null ) {
      mChildren.put(item.mQName, item);
    }
  }
  
  
  public int countParent(){
      return mParentCount;
  }
  /**
   * Return the relative path of path to this
   * When !allowAncestor, then allowAncestor==false->allowSibling(no "../")
   * info[2], getBackBy and countSlash;
   * @param context
   * @param allowAncestor assume ancestor allowed (depth search)
   * @param info hold result (can be null)
   */
  public String getRelativePath(final ItemData context, boolean allowAncestor, int[] info)
  {
      // Returns null when no relationship is found. For example, with W at /R/S1/W and context C
      // at /R/S2/C, the result is "../../S1/W" with info {2, 1}.
      String returnPath = null;
      // When the context is the root, the absolute path is returned and info is left untouched.
      if(context.isRoot()){
          return getXPath();
      }
      if(info!=null){
          info[1] = -1; info[0] = -1; // assuming couldn't happen, then -1
      }
      if(this==context ){
          returnPath = ".";
          return returnPath;
      }
      
      String  contextXPath = context.getXPath();
      // The trailing "/" in the prefix check prevents "/a/bc" from being treated as a descendant
      // of "/a/b". In this branch info stays -1.
      if( mXPath.startsWith(contextXPath+"/")){
          // this is a descendant of the context
          returnPath =  "."+mXPath.substring(contextXPath.length());
          return returnPath;
      }
      // Without info the ancestor search is never done, even when allowAncestor is true.
      if(!allowAncestor || info==null){
          return null;
      }
      // search the lower count of shared parent
      /*
       *  R -- S1 -- W
       *    -- S2 -- C
       * For example search W off C and C off W. We need to search for <= min( S1.countparent(), C.countparent() )
       * It is lower count of shared parent and then we could make the back correctly.
       * 
       */        
      
      int contextPCount = context.countParent();
      int mePCount      = countParent();
      // Both nodes are lifted to the same depth first, so the pairwise walk upward can meet at the
      // common ancestor.
      int minPCount     = (contextPCount>mePCount?mePCount:contextPCount);
      
      ItemData      ctxP = context.getParent(minPCount);
      ItemData      meP  = getParent(minPCount);
      
      // now search the lowest parent one. However, always stop at root.
      while(ctxP!=null && meP!=null && ctxP!=meP ){
          ctxP = ctxP.getParent();
          meP  = meP.getParent();
          minPCount--;
      }
      if(ctxP==meP && ctxP!=null){// find parent
          String backBy           = "";
          // backByCount is the number of levels from the context up to the shared ancestor.
          int            backByCount = contextPCount - minPCount;
          if(info!=null){
              info[0] = backByCount;
          }
          for(int k=0; k<backByCount; k++){
              backBy+="../";
          }
          // Then you don't need to substring(...,ctxP.getXPath().toLength()) cause it definitely is a parent path
          if(mXPath.length()>ctxP.getXPath().length()){
              // The +1 skips the slash after the ancestor path. If the ancestor were the root with
              // XPath "", this would cut the first character.
              String   ss = mXPath.substring(ctxP.getXPath().length()+1);
              if(info!=null){
                  info[1] = countChar(ss, '/');
              }
              return backBy+ss;
          }else{
              if(info!=null){
                  info[1] = 0;
              }
              if(backBy.endsWith("/")){
                  backBy = backBy.substring(0, backBy.length()-1);
              }
              return backBy;
          }
      }else{
          return null;
      }
  }
    
  private static int countChar(String s, char ch){
      if(s==null)return 0;
      int count = 0;
      int found = 0;
      int from = 0;
      while((found=s.indexOf(ch, from))>=0){
          count++;
          from = found+1;
      }
      return count;
  }
  

  
  /**
   * Gets the child item associated with the qName.
   * @param qName
   */
  public ItemData getChild(String qName) 
  {
    return (ItemData)mChildren.get(qName);
  }

  /**
   * Gets the children  of the ItemData.
   * @return ItemData[]
   */
  public ItemData[] getChildren() 
  {
   ItemData[] arr = new ItemData[mChildren.size()];  
   int i=0;
   for( Enumeration enm = mChildren.values(); enm.hasMoreElements(); ) {
      arr[i++] = (ItemData)enm.nextElement();
    }
    return arr;
  }
  
  /**
   * Collects the children (and, if deep, the descendants) named qName into arr.
   */
  public void search(String qName, boolean deep, XDOVector arr) 
  {
    ItemData item = (ItemData)mChildren.get(qName);
    if( item != null ) {
      arr.addElement(item);
    }
    if( deep ) {
      for( Enumeration enm = mChildren.values(); enm.hasMoreElements(); ) {
        ItemData child = (ItemData)enm.nextElement();
        child.search(qName, deep, arr);
      }
    }
    return;
  }
  
  /**
   * Gets all children to arr, vector
   * @param arr
   */
  public void getAllChildren(XDOVector arr) 
  {
    for( Enumeration enm = mChildren.values(); enm.hasMoreElements(); ) {
      ItemData child = (ItemData)enm.nextElement();
      arr.addElement(child);
      child.getAllChildren(arr);
    }
  }
  
  public ItemData getParent(){
      return mParent;
  }
  /**
   * Walks up until depth is at most cnt. A negative cnt walks past the root and yields null.
   */
  public ItemData getParent(int cnt){
      ItemData p = this;
      while (p!=null && p.mParentCount>cnt){
          p = p.getParent();
      }
      return p;
  }
  public String getLocalName() 
  {
    return mLocalName;
  }  
  public String getQualifiedName() 
  {
    return mQualifiedName;
  }  
  public String getNamespaceURI() 
  {
    return mNsUri;
  }
  public Class getType() 
  {
    return mType;
  }
  /**
   * Returns the count as it was before the increment.
   */
  public int incUsageCount(){
      return mUsageCount++;
  }
  public int getUsageCount(){
      return mUsageCount;
  }
  
  public String getXPath(){
      return mXPath;
  }  
  public static String getXPath(ItemData parent, String qName) 
  {
    String xPath = null;
    if( parent!=null && !parent.isRoot() )
      xPath = parent.getXPath() + "/" + qName; 
    else
      xPath = "/" + qName;
    return xPath;
  }

  public int compareTo(Object arg0) 
  {
    try {
      // A non-ItemData argument sorts after this item, because -1 is returned.
      return mXPath.compareTo(((ItemData)arg0).mXPath);
    } catch( ClassCastException ex ) {
      return -1;
    }
  }

  public String getQName()
  {
      return mQName;
  }
} // end of class ItemData
