/*
 * Holds one compiled piece of an expression: its text, an ordered list of components (nested
 * CompilerObj instances, tokens or other objects), optional matched items and optional predicates.
 * getItemData and getFirstToken descend only through the first component when it is itself a
 * CompilerObj, so both follow the leftmost chain of nesting.
 */
package oracle.xdo.template.fo.xml2xsd;

import oracle.xdo.common.util.XDOVector;
import oracle.xdo.template.rtf.xpath2.Token;

public class CompilerObj
{
    String   mStr;
    XDOVector  mComponents = new XDOVector(5);
    // search result is squeeze in here
    ItemData[] mItems;
    // Object: Expr2, Axis, A CompilerObj, A token, A String
    // let's not defined.
    Object[]   mPredicates;
    
    public CompilerObj(String str){
        super();
        mStr   = str;
    }
    
    public void setItemData(ItemData[] items){
        // Null or empty arrays are ignored, so any items set earlier stay in place.
        if(items!=null && items.length>0)
          mItems = items;
    }
    
    // process XPath may not known when setting it
    public ItemData[] getItemData(boolean deep){
      // With deep set and no items stored here, the lookup falls through to the first component if
      // it is a CompilerObj.
      ItemData[] result = mItems;
      if(result==null && deep){
          if(mComponents.size()>0){
              Object obj = mComponents.elementAt(0);
              if( obj instanceof CompilerObj )
                  return ((CompilerObj)obj).getItemData(deep);
          }
      }
      return result;
    }    
    
    public void setText(String str){
        mStr = str;
    }
    
    public XDOVector getComponents(){
        return mComponents;
    }
    
    public void addObj(Object obj){
        mComponents.addElement(obj);
    }
    
    public String toString(){
        return mStr;
    }
    
    public Token getFirstToken(){
        // Stays null when there are no components or the first one is neither a CompilerObj nor a
        // Token.
        Token tkn = null;
        if(mComponents.size()>0){
            Object obj = mComponents.elementAt(0);
            if( obj instanceof CompilerObj )
                return ((CompilerObj)obj).getFirstToken();
            else if( obj instanceof Token )
                tkn = (Token)obj;
        }
        return tkn;
    }

    public void setPredicates(Object[] pred) {
        mPredicates = pred;
    }

    public Object[] getPredicates() {
        return mPredicates;
    }
    
    public String getPredicateStr(){
        if(mPredicates != null && mPredicates.length>0){
            // For example, predicates "a" and "b" give "[a][b]"; the result is null when there are
            // none.
            StringBuilder sb = new StringBuilder(128);
            for(int i=0; i<mPredicates.length; i++){
                sb.append('[');
                sb.append(mPredicates[i].toString());
                sb.append(']');
            }
            return sb.toString();
        }
        return null;
        
    }
    
    
    
}
