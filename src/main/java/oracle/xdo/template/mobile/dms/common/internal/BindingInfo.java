/*
 * Holds one binding of a view field: the select string it binds to, its index in the field view
 * (-1 until setViewFieldIndex is called), and an optional SortInfo. Sort settings arrive as the
 * strings "ascending" or "descending" plus a level; any other string yields no SortInfo. The sort
 * getters return null or 0 when there is no SortInfo, so callers can ask for them without a null
 * check.
 */
package oracle.xdo.template.mobile.dms.common.internal;

import oracle.xdo.template.mobile.dms.common.IData;

public class BindingInfo implements IData
{
    int mViewFieldIndex = -1;

    SortInfo mSortInfo = null;

    String mBindingSelect = null;

    public BindingInfo(String fieldSelect)
    {
        mBindingSelect = fieldSelect;
    }

    /**
     * A null sortOrder leaves mSortInfo at its null default, and an unknown string sets it to
     * null, so both mean no sort.
     */
    public BindingInfo(String fieldSelect, String sortOrder, int sortLevel)
    {
        mBindingSelect = fieldSelect;

        if ( sortOrder != null)
        {
            if ( "descending".equals(sortOrder))
            {
                mSortInfo = new SortInfo(SORT_ORDER.DESCENDING, sortLevel);
            }
            else if ( "ascending".equals(sortOrder))
            {
                mSortInfo = new SortInfo(SORT_ORDER.ASCENDING, sortLevel);
            }
            else  mSortInfo = null;
        }
    }

    /**
     * Unlike the constructor, this also clears an existing sort when sortOrder is null or
     * unrecognized, for example "asc".
     */
    public void setSortInfo(String sortOrder, int sortLevel)
    {
        if ( "descending".equals(sortOrder))
        {
            mSortInfo = new SortInfo(SORT_ORDER.DESCENDING, sortLevel);
        }
        else if ( "ascending".equals(sortOrder))
        {
            mSortInfo = new SortInfo(SORT_ORDER.ASCENDING, sortLevel);
        }
        else  mSortInfo = null;
    }

    public int getViewFieldIndex()
    {
        return mViewFieldIndex;
    }


    public void setViewFieldIndex(final int index)
    {
        mViewFieldIndex = index;
    }

    public String getBindingSelect()
    {
        return mBindingSelect;
    }

    public SortInfo getSortInfo()
    {
        return mSortInfo;
    }

    public void setSortInfo(SortInfo sInfo)
    {
        mSortInfo = sInfo;
    }

    public SORT_ORDER getSortOrder()
    {
        return mSortInfo != null ? mSortInfo.getSortOrder() : null;
    }

    /**
     * Returns 0 when there is no SortInfo, so callers cannot tell "no sort" from a priority of 0
     * without calling hasSort.
     */
    public int getSortPriority()
    {
        return mSortInfo != null ? mSortInfo.getSortPriority() : 0;
    }

    public boolean hasSort()
    {
        boolean hS = false;
        if ( mSortInfo != null) hS = mSortInfo.hasSort();

        return hS;
    }

    @Override
    public String toString() {
        String retStr = "";

        retStr += "Index: "+ mViewFieldIndex + ", ID: "+mBindingSelect+"_";
        if ( mSortInfo != null)
        {
            retStr += mSortInfo.getSortOrder() +"_"+mSortInfo.getSortPriority();
        }

        retStr += "_END; ";

        return retStr;
    }
}
