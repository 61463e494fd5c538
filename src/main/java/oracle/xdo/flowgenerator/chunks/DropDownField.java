/*
 * Drop-down form field chunk with a field name, its list of choices, a default value and an
 * optional font. It is streamed as the name, the string array, the int default, then a presence
 * flag and the font.
 */
package oracle.xdo.flowgenerator.chunks;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

import oracle.xdo.common.io.tree.LeafDataFactory;
import oracle.xdo.common.io.tree.LeafNode;
import oracle.xdo.flowgenerator.Font;

public class DropDownField extends Chunk {

    private String mFieldName = "";
    /**
     * Null until set by the four-argument constructor or readData; the no-argument constructor
     * leaves it null.
     */
    private String mListItems[];
    private int mDefaultValue = 0;
    private Font mFont;


    public DropDownField() {
       mType = DROPDOWN;
    }


    public DropDownField(String fieldName, Vector listItems,
                         int defaultValue, Font font) {
        mType = DROPDOWN;
        mFieldName = fieldName;
        // Copies the vector into a new String array, so later changes to the vector do not reach
        // this field; a non-String element raises ArrayStoreException and a null vector a
        // NullPointerException.
        mListItems = (String[])listItems.toArray(new String[listItems.size()]);
        mDefaultValue = defaultValue;
        mFont = font;
    }


    public String getFieldName() {
        return mFieldName;
    }

    public String[] getListItems() {
        return mListItems;
    }

    public int getDefaultValue() {
        return mDefaultValue;
    }

    public Font getFont() {
        return mFont;
    }

    public void readData(DataInput in,
                         LeafDataFactory ldFac) throws IOException {

        mFieldName = LeafNode.readString(in, ldFac);
        mListItems = LeafNode.readStringArray(in, ldFac);
        mDefaultValue = in.readInt();
        // A nonzero flag means font data follows, matching the 1 that writeData writes before a
        // font.
        if (in.readShort() != 0) {
            mFont = new Font();
            mFont.readData(in, ldFac);
        } else {
            mFont = null;
        }
    }

    public void writeData(DataOutput out,
                          LeafDataFactory ldFac) throws IOException {

        LeafNode.writeString(mFieldName, out, ldFac);
        LeafNode.writeStringArray(mListItems, out, ldFac);
        out.writeInt(mDefaultValue);
        if (mFont == null) {
            out.writeShort(0);
        } else {
            out.writeShort(1);
            mFont.writeData(out, ldFac);
        }
    }
}
