package oracle.xdo.template.online.dms.common.internal;

import oracle.xdo.template.online.dms.common.IData;

/**
 * Helps in storing the Bindings Get/Set method values with Field index and
 * sorting the same.
 */
public class BindingInfo implements IData {
    /**
     * -1 marks a binding that has not yet been placed in the list of views; toString prints it as
     * is.
     */
    int mViewFieldIndex = -1;

    SortInfo mSortInfo = null;

    String mBindingSelect = null;

    /**
     * CTor
     * @param bindingSelect Binding select string.
     */
    public BindingInfo(String bindingSelect) {
        mBindingSelect = bindingSelect;
    }

    /**
     * @param bindingSelect  Binding select string.
     * @param bindingSortOrder Sort Order (Ascending or descending)
     * @param sortPriority     Sort priority.
     */
    public BindingInfo(String bindingSelect, String bindingSortOrder,
                       int sortPriority) {
        mBindingSelect = bindingSelect;

        // A null sort order leaves mSortInfo null, and so does any value other than exactly
        // "descending" or "ascending", since the match is case-sensitive.
        if (bindingSortOrder != null) {
            if ("descending".equals(bindingSortOrder)) {
                mSortInfo = new SortInfo(SORT_ORDER.DESCENDING, sortPriority);
            } else if ("ascending".equals(bindingSortOrder)) {
                mSortInfo = new SortInfo(SORT_ORDER.ASCENDING, sortPriority);
            } else {
                mSortInfo = null;
            }
        }
    }

    /**
     * @param bindingSortOrder Sort Order (Ascending or descending)
     * @param sortPriority Sort priority.
     */
    public void setSortInfo(String bindingSortOrder, int sortPriority) {

        // Unlike the constructor, a null or unknown order here clears any sort info that was
        // already set.
        if ("descending".equals(bindingSortOrder)) {
            mSortInfo = new SortInfo(SORT_ORDER.DESCENDING, sortPriority);
        } else if ("ascending".equals(bindingSortOrder)) {
            mSortInfo = new SortInfo(SORT_ORDER.ASCENDING, sortPriority);
        } else {
            mSortInfo = null;
        }


    }


    /**
     * Field index in list of views.
     * @return Returns the mViewFieldIndex.
     */
    public int getViewFieldIndex() {
        return mViewFieldIndex;
    }

    /**
     * @param viewFieldIndex The viewFieldIndex to set.
     */
    public void setViewFieldIndex(int viewFieldIndex) {
        mViewFieldIndex = viewFieldIndex;
    }

    /**
     * @return Returns the bindingSelect.
     */
    public String getBindingSelect() {
        return mBindingSelect;
    }


    public SortInfo getSortInfo() {
        return mSortInfo;
    }

    public void setSortInfo(SortInfo sortInfo) {
        mSortInfo = sortInfo;
    }


    public IData.SORT_ORDER getSortOrder() {
        return (mSortInfo != null) ? mSortInfo.getSortOrder() : null;
    }

    public int getSortPriority() {
        // Without sort info the priority reads as 0, so callers cannot tell "no sort" from
        // priority 0; check hasSort first.
        return (mSortInfo != null) ? mSortInfo.getSortPriority() : 0;
    }

    public boolean hasSort() {
        boolean hasSort = false;
        if (mSortInfo != null) {
            hasSort = mSortInfo.hasSort();
        }
        return hasSort;
    }

    @Override
    public String toString() {
        // Output looks like "Index: 2, ID: sel_DESCENDING_1_END; ", with the sort part left out
        // when there is no sort info.
        String retStr = "";
        retStr += "Index: " + mViewFieldIndex + ", ID: " + mBindingSelect + "_";
        if (mSortInfo != null) {
            retStr += mSortInfo.getSortOrder() + "_" + mSortInfo.getSortPriority();
        }
        return retStr + "_END; ";
    }

}
