package oracle.xdo.template.online.model.util;

import oracle.xdo.template.online.model.shared.XDOElement;

/**
 * Helper class to process tables: keeps the fo:table that the rows and columns of the table go
 * into.
 */
public class TableHelper extends NodeHelper {

    /** The fo:table being built. */
    protected XDOElement mTable = null;

    /**
     * Create a table helper with a result node factory
     * @param factory
     */
    public TableHelper(IResultNodeFactory factory) {
        super(factory);
        // mTable stays null when mFoNodeFactory is null, so getTable can return null.
        if (mFoNodeFactory != null)
            mTable = mFoNodeFactory.createElement("table");
    }

    public int getHelperType() {
        return 100;
    }

    public XDOElement getTable() {
        return mTable;
    }
}
