package oracle.xdo.template.fo.xml2xsd;

/**
 * The data items an XSL construct works on while OptimizeXSL walks a stylesheet: the items of
 * the enclosing template, for-each or for-each-group (kind 1, 2 or 4), and the context around it.
 */
public class XSLContext
{
    /**
     * The context of the enclosing construct; null at the top.
     */
    XSLContext  mParent;
    ItemData[]  mItems;
    int         mKind;

    public XSLContext(XSLContext parent, ItemData[] items, int kind){
        mParent = parent;
        // A null set becomes empty, so the other methods never meet null.
        mItems  = (items==null) ? new ItemData[0] : items;
        mKind   = kind;
    }

    /**
     * The first item, or null when the context reaches none.
     */
    public ItemData getCurrentItem(){
        // Only the first of several items; callers that need all use getCurrentItems.
        return (mItems.length>0) ? mItems[0] : null;
    }

    public ItemData[] getCurrentItems(){
        return mItems;
    }

    public String toString(){
        StringBuilder sb = new StringBuilder(64);
        sb.append("kind=").append(mKind).append(" items={");
        for(int i=0; i<mItems.length; i++){
            if(i>0)
                sb.append(", ");
            sb.append(mItems[i].getXPath());
        }
        sb.append('}');
        return sb.toString();
    }
}
