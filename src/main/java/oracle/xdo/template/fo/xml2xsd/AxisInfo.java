package oracle.xdo.template.fo.xml2xsd;

import oracle.xdo.common.util.XDOVector;

//please look xpath grammar
// When an axis is found, record that. Name token needs to be proceeded.
class AxisInfo
{
    ItemData    mRoot;
    ItemData    mCurr;
    int         mKind;
    String      mTestNode1, mTestNode2;
    ItemData    mNewItem;
    int         mPrevKind; //pass previous axis token type
    /**
     * The test node is a star when the axis token is followed by "*", and the real name arrives
     * later through setTestNode2.
     */
    public AxisInfo(ItemData root, ItemData currNode, int kind, String testNode1, int prevKind){
        mCurr           = currNode;
        mKind           = kind;
        mTestNode1      = testNode1;
        mRoot           = root;    
        mPrevKind       = prevKind;
    }
    
    // Default axis is child. Here we verify whether node test1 is "*"
    public boolean isTestNode1Star(){
        return "*".equals(mTestNode1);
    }
    
    /**
     * A star test stays incomplete until the second name test is set, and process returns null
     * until then.
     */
    public boolean isComplete(){
        return (!isTestNode1Star() || mTestNode2!=null);
    }
    public void setTestNode2(String test2){
        mTestNode2 = test2;
    }
    
    /**
     * Gives the name to search for, which is the second name when the first test is "*".
     */
    public String getTestNode(){
        if(isTestNode1Star())
            return mTestNode2;
        else
            return mTestNode1;
    }
    
    /*
     * 1. Prepare search item entity
     * 2. Depending on the axis kind and the previous axis token, we filter out the result
     */
    public String[] process(){
        // The result stays null when the test is incomplete, when nothing matches, or when no
        // match passes the axis filter.
        String[] resultItems = null;
        if(isComplete()){
            String          rpath;
            XDOVector       arrItems;       // XDOVector<ItemData>
            XDOVector       arrPath;        // XDOVector<String>
            String          testNode = getTestNode();
            arrItems = new XDOVector();
            arrPath     = new XDOVector();
            int[]           pInfo   = new int[2];
            
            // Search from root
            mRoot.search(testNode, true, arrItems);
            
            if(arrItems.size()>0){
                for(int i=0; i<arrItems.size(); i++) {
                    ItemData  item = (ItemData)arrItems.elementAt(i);
                    // An item used only once is accepted by its absolute XPath when the previous
                    // token kind is 7, without any relative-path filtering.
                    if( mPrevKind==7 && (mKind==51 || mKind==45) && item.getUsageCount()==1 ){
                        rpath= item.getXPath();
                        arrPath.addElement(rpath);
                        // When several items match, mNewItem keeps the last accepted one.
                        mNewItem = item;
                    }else {
                        switch( mKind ){
                        case 45:
                            // pInfo[0] is the number of "../" steps back and pInfo[1] is the
                            // number of slashes going down. Both are -1 for a descendant or the
                            // context itself, and the path is null when no relationship is found.
                            rpath = item.getRelativePath(mCurr, true, pInfo);
                            int starAllowance = isTestNode1Star()?1:0;
                            // Accept only when going back by at least one level (pInfo[0]) and
                            // going down no further than the star allows (pInfo[1])
                            if (rpath!=null && pInfo[0]!=0 && pInfo[1] <= starAllowance) {
                                arrPath.addElement(rpath);
                                mNewItem = item;
                            }
                            break;
                        case 51:
                            rpath = item.getRelativePath(mCurr, true, pInfo);
                            starAllowance = isTestNode1Star()?1:0;
                            // Unlike kind 45, kind 51 also accepts descendants and the context
                            // itself, because pInfo[0] is not checked.
                            if (rpath!=null && pInfo[1] <= starAllowance) {
                                arrPath.addElement(rpath);
                                mNewItem = item;
                            }
                            break;
                        default:
                            // For any other kind nothing is collected, so the result stays null.
                            resultItems = null;
                            break;
                        }
                    }
                }
                if (arrPath.size()>0) {
                    resultItems = (String[])arrPath.toArray( new String[arrPath.size()] );
                }
            }
        }
        return resultItems;
    }
    
    public ItemData getItem(){
        return mNewItem;
    }
    
}
