package oracle.xdo.template.fo.xml2xsd;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

import oracle.xdo.common.util.XDOVector;

/**
 * The DataModel class is responsible to provide the tree model 
 * <strong>Note:</strong> attributes are not processed.
 */
public class DataModel 
{

  private ItemStack mStack     = new ItemStack();
  private ItemData[] mAllItems;
  /**
   * The model root.
   */
  private ItemData mRoot      = new ItemData("", "", "", null);
    
  /**
   * Default constructor.
   */
  public DataModel() 
  {
  }
  
  /**
   * Gets or creates the item.
   * This does maintain the parent-child relationship.
   * @param nsUri
   * @param localName
   * @param qName
   * @param parent
   */
  public ItemData getOrCreate(String nsUri, String localName, String qName, ItemData parent) 
  {
    ItemData item = null;
    if( parent == null ) {
      // root or top level item
      item = mRoot.getChild(qName);
      if( item == null ) {
        item = new ItemData(nsUri, localName, qName, mRoot);
        mRoot.addChild(item);
      }
    } else {
      item = parent.getChild(qName);
      if( item == null ) {
        item = new ItemData(nsUri, localName, qName, parent);
        parent.addChild(item);
      }
    }
    return item;
  }
  
  public void pushItem(ItemData item){
      mStack.push(item);
  }
  public void popItem(ItemData item){
      mStack.pop(item);
  }
  public ItemData getCurrentItem(){
      return mStack.getCurrentItem();
  }
  
  /**
   * getAllItems returns the array of ItemData[] which contains unique dxml elements.
   * @return ItemData[].
   */
  public ItemData[] getAllItems() 
  {
    // The array is cached on the first call, so items added later are not reflected in it.
    if( mAllItems != null )
      return mAllItems;
    XDOVector allItems = new XDOVector(100);
    // The root is the first element, followed by its descendants in depth-first order.
    allItems.addElement(mRoot);
    mRoot.getAllChildren(allItems);

    int i=0;
    mAllItems = new ItemData[allItems.size()];
    for( Enumeration enm = allItems.elements(); enm.hasMoreElements(); ) {
      mAllItems[i++] = (ItemData)enm.nextElement();
    }
    return mAllItems;    
  }
  
  /**
   * Gets the root item.
   */
  public ItemData getRootItem() 
  {
    return mRoot;
  }
  
  /**
   * Prints the xpath structure to the outputstream.
   * <p>
   * Do not close the outputstream.
   * @param out
   */
  public void printXPath(PrintStream out) 
  {
      
    ItemData[] items = getAllItems();
    // This sorts the cached array in place by XPath, which changes the order seen by later
    // getAllItems callers.
    Arrays.sort(items);
    out.println("There are "+items.length+" items.");
    for( int i=0; i<items.length; i++ ) {
      // The root is skipped because its XPath is "/" and it stands for no element.
      if( !items[i].isRoot() )
        out.println(items[i].getXPath()+" ["+items[i].getUsageCount()+"]");
    }
    return;
  }

  /**
   * Finds for the local name with the current items.
   * <p>This method will not cross boundary.
   * @param items
   * @param localName
   */
  protected ItemData[] find(ItemData[] items, String localName) 
  {
    ArrayList<ItemData> arr = new ArrayList<ItemData>();
    for( int i=0; i<items.length; i++ ) {
      if( items[i].getLocalName().equals(localName) ) {
        arr.add(items[i]);
      }
    }
    return arr.toArray(new ItemData[arr.size()]);
  }
    
} // end of class DataModel
