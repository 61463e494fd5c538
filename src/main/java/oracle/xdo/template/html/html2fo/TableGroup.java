package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo.common.log.Logger;

/** HTML2FO - TableGroup
 *
 * abstract
 */
public abstract class TableGroup extends TableObject implements TableSection
{
    /**
     * align and valign on a row group are stored as cell attributes so that they reach every row
     * and cell below it.
     */
    public TableGroup(String name, Hashtable attrs, StyleSheetManager ssm)
    {
        super(name, attrs, ssm);

        // defined as HTML attributes
        if (attrs.containsKey("align"))
            setCellAttribute("text-align", (String) attrs.get("align"));
        if (attrs.containsKey("valign"))
            setCellAttribute("vertical-align", (String) attrs.get("valign"));
    }

    /**
     * Column data taken from colgroup; it stays null until Table calls setColumnAttributes and is
     * handed to every row as is.
     */
    private Vector<Hashtable> mCols = null;

    // this method is called from Table to set column information from <colgroup>
    public void setColumnAttributes(Vector<Hashtable> cols) {
        mCols = cols;
    }

    /**
     * Inherited cell attributes are merged with this group's own attributes, which take
     * precedence, before rendering.
     */
    protected String toString(Hashtable cellAttrs) {
        Hashtable attrs = new Hashtable(cellAttrs);
        attrs.putAll(mAttrs);
        return super.toString(attrs);
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        // inheriting row/cell attributes to <tr> elements
        for (int i = 0; i < mContents.size(); i++)
        {
            Object obj = mContents.elementAt(i);
            if (obj instanceof TableObject) // rows under <tbody>, <thead>, and <tfoot>
            {
                // Each row gets a fresh copy so that border keys added for one row do not leak
                // into the next.
                Hashtable cellattrs = new Hashtable(mCellAttrs);
                if (obj instanceof TR) {
                    TR row = (TR) obj;
                    row.setBorder(mBorderWidth, mBorderStyle, mBorderColor);
                    // Only the group's first and last rows lie on the table's top and bottom edges.
                    row.setFrameFlag(mFrameFlag, mTop && i == 0, mBottom && i + 1 == mContents.size());

                    // When a grid (rules) is specified, send border infomation
                    // to TR, so that TD's can get it.
                    if ((mRulesFlag & 0x100) > 0 && mBorderWidth > 0) {
                        if (i == 0) {
                            cellattrs.put("border-top-width", mBorderWidth + "pt");
                            cellattrs.put("border-top-style", mBorderStyle);
                            cellattrs.put("border-top-color", mBorderColor);
                        }
                        else if (i + 1 == mContents.size()) {
                            cellattrs.put("border-bottom-width", mBorderWidth + "pt");
                            cellattrs.put("border-bottom-style", mBorderStyle);
                            cellattrs.put("border-bottom-color", mBorderColor);
                        }
                        // mRulesFlag is set to zero; should be applied only to the first row or last row
                        // To avoid doble border at the row between two TBODY...
                        mRulesFlag = 0;
                    }

                    // sending hints for border:
                    row.setRulesFlag(mRulesFlag);

                    row.setColumnAttributes(mCols);
                }
                // Non-TR table objects are still rendered, but with the group's cell attributes
                // only.
                buf.append(((TableObject) obj).toString(cellattrs));
            }
            else
            {
                // this should not happen!!!
                Logger.log("Element <" + ((FormattingObject) obj).getName() + "> should not exist under <" + getName() + "> " +
                    "and is not converted to FO", Logger.ERROR);
            }
        }
        return buf.toString();
    }

    private int mFrameFlag = 0;
    private boolean mTop = false;
    private boolean mBottom = false;
    private int mRulesFlag = 0;
    private double mBorderWidth = 0;
    private String mBorderStyle = null;
    private String mBorderColor = null;

    public void setFrameFlag(int flag, boolean top, boolean bottom) {
        // Only the low 16 bits of the frame flag are kept.
        mFrameFlag = (flag & 0x0FFFF);
        mTop = top;
        mBottom = bottom;
    }

    public void setRulesFlag(int flag) {
        // Only the low 12 bits of the rules flag are kept, so 0x100 survives the mask.
        mRulesFlag = (flag & 0x00FFF);
    }

    public void setBorder(double width, String style, String color) {
        mBorderWidth = width;
        mBorderStyle = style;
        mBorderColor = color;
    }

    /**
     * Threads the column-width state through each TR in order and returns the state after the last
     * row, ready for the next section.
     */
    public Vector<Hashtable> getColumnWidths(Vector<Hashtable> lastSection) {
        // this method must return updated lastSection

        Vector<Hashtable> sectionData = new Vector<Hashtable>(lastSection);
        for (int i = 0; i < mContents.size(); i++) {
            Object obj = mContents.elementAt(i);
            if (obj instanceof TR) {
                TR row = (TR) obj;
                sectionData = row.getColumnWidths(sectionData);
            }
        }

        return sectionData;
    }
}
