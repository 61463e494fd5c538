/*
 * Holds page settings for the next rendered block, a master page name and a break-before flag,
 * which the generator clears after each paragraph or list.
 */
package oracle.xdo.flowgenerator.odt;

public class PageStatus {
    private String mMasterPageName = null;
    boolean mBreakBefore = false;
    
    public void clear(){
        mMasterPageName = null;
        mBreakBefore = false;
    }
    
    /**
     * Setting a master page name also resets any pending break-before flag.
     */
    public void setMasterPageName(String masterPageName){
        mMasterPageName = masterPageName;
        mBreakBefore = false;
    }
    
    public String getMasterPageName(){
        return mMasterPageName;
    }
    
    public void setBreakBefore(boolean breakBefore){
        mBreakBefore = breakBefore;
    }
    
    public boolean getBreakBefore(){
        return mBreakBefore;
    }
}
