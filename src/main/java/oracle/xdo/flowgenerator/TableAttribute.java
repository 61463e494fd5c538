/*
 * Holds the layout settings of one table in a flow: alignment, spacing, margins, writing
 * direction, layout mode, a summary, an optional width string and an ordered list of per-column
 * widths. Callers fill it through the setters, append one width per column in column order, and
 * read the total back through getTableWidth. readData and writeData move every field through a
 * binary stream in one fixed order, so the two must change together or streams already written
 * will be misread.
 */
package oracle.xdo.flowgenerator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

import oracle.xdo.common.io.tree.LeafDataFactory;
import oracle.xdo.common.io.tree.LeafNode;

public class TableAttribute {
    public static final String RCS_ID = "$Header: xdo/src/oracle/xdo/flowgenerator/TableAttribute.java /main/11 2016/10/04 11:09:46 devone Exp $";

    public static final int ALIGN_START = 0;
    public static final int ALIGN_END = 1;
    public static final int ALIGN_CENTER = 2;
    public static final int ALIGN_RIGHT = 3;

    /**
     * Holds one of the ALIGN_ constants; the setter does not check the range, so any int is stored
     * and written as given.
     */
    private int mAlignment = ALIGN_START;
    private float mSpaceBefore = 0;
    private float mSpaceAfter = 0;
    private float mStartMargin = 0;
    private float mEndMargin = 0;
    /**
     * Width as a string, kept apart from the numeric column widths and serialized last of all
     * fields.
     */
    private String width = null;
    /**
     * Entries are indexed by column position and grow only through setColumnWidth; getTableWidth
     * sums them.
     */
    private Vector mWidths = new Vector();  // width of each column

    private String mSummary = "";

    public static final int DIRECTION_LTR = 0;
    public static final int DIRECTION_RTL = 1;
    public static final int DIRECTION_AUTO = 2;
    private int mDirection = DIRECTION_AUTO;

    public static final short TABLE_LAYOUT_AUTO = 0;
    public static final short TABLE_LAYOUT_FIXED = 1;
    private short mTableLayout = TABLE_LAYOUT_AUTO;   // TABLE_LAYOUT_AUTO or TABLE_LAYOUT_FIXED
    /**
     * Stored as set and independent of the sum of the column widths; nothing here derives one from
     * the other.
     */
    private float mTableOriginalWidth = 0;


    public void setAlignment(int align) {
        mAlignment = align;
    }

    public int getAlignment() {
        return mAlignment;
    }

    public void setSpaceBefore(float space) {
        mSpaceBefore = space;
    }

    public float getSpaceBefore() {
        return mSpaceBefore;
    }

    public void setSpaceAfter(float space) {
        mSpaceAfter = space;
    }

    public float getSpaceAfter() {
        return mSpaceAfter;
    }




    public void setEndMargin(float margin)    {
        mEndMargin = margin;
    }

    public float getEndMargin()     {
        return mEndMargin;
    }

    public void setStartMargin(float margin)    {
        mStartMargin = margin;
    }

    public float getStartMargin()     {
        return mStartMargin;
    }

    /**
     * Appends rather than replaces, so each call adds a column; calling it twice for the same
     * column leaves an extra entry that both the total and the serialized vector include.
     */
    public void setColumnWidth(float width) {
        mWidths.addElement(new Float(width));
    }

    /**
     * The width of each column in this table.
     *
     * @return the Vector of widths. Each width is Float object.
     */
    public Vector getColumnWidths() {
        // Returns the field itself, not a copy, so changes made by the caller alter the column
        // widths and the value of getTableWidth.
        return mWidths;
    }

    public float getTableWidth() {
        // Sums every column width in order; with no columns the result is 0, and widths of 100 and
        // 50.5 give 150.5.
        int numColumns = mWidths.size();
        if (numColumns == 0)
            return 0;

        float tableWidth = 0;
        for (int i = 0; i < numColumns; i++) {
            Float w = (Float)mWidths.elementAt(i);
            tableWidth += w.floatValue();
        }

        return tableWidth;
    }

    public float getTableOriginalWidth() {
        return mTableOriginalWidth;
    }

    public void setTableOriginalWidth(float twidth) {
        mTableOriginalWidth = twidth;
    }


    public void setDirection(int direction)     {
        mDirection = direction;
    }

    public int getDirection()     {
        return mDirection;
    }

    /**
     * Set summary to this table.
     *
     * @param summary summary of the table
     */
    public void setSummary(String summary) {
        mSummary = summary;
    }

    /**
     * Retrieve summary associated with this table.
     *
     * @return summary of the summary associated with the table.
     */
    public String getSummary() {
        return mSummary;
    }


    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }


    public void setTableLayout(short tableLayout) {
        mTableLayout = tableLayout;
    }

    public short getTableLayout() {
        return mTableLayout;
    }



    public void readData(DataInput in,
                         LeafDataFactory ldFac) throws IOException {
        mAlignment = in.readInt();
        mSpaceBefore = in.readFloat();
        mSpaceAfter = in.readFloat();
        mStartMargin = in.readFloat();
        mEndMargin = in.readFloat();
        LeafNode.readVector(mWidths, in, ldFac, Float.class);
        mSummary = LeafNode.readString(in, ldFac);
        mDirection = in.readInt();

        // Layout mode and original width come after the direction, and the width string comes
        // last; writeData uses exactly this order.
        mTableLayout = in.readShort();
        mTableOriginalWidth = in.readFloat();
        width=LeafNode.readString(in, ldFac);
    }

    public void writeData(DataOutput out,
                          LeafDataFactory ldFac) throws IOException {
        out.writeInt(mAlignment);
        out.writeFloat(mSpaceBefore);
        out.writeFloat(mSpaceAfter);
        out.writeFloat(mStartMargin);
        out.writeFloat(mEndMargin);
        LeafNode.writeVector(mWidths, out, ldFac, Float.class);
        LeafNode.writeString(mSummary, out, ldFac);
        out.writeInt(mDirection);

        out.writeShort(mTableLayout);
        out.writeFloat(mTableOriginalWidth);
        LeafNode.writeString(width, out, ldFac);
    }
}
