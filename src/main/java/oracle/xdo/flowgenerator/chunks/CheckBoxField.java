/*
 * Check-box form field chunk holding a field name, its initial checked state and an optional font,
 * serialized as a string, a boolean, then a presence flag and the font.
 */
package oracle.xdo.flowgenerator.chunks;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.xdo.common.io.tree.LeafDataFactory;
import oracle.xdo.common.io.tree.LeafNode;
import oracle.xdo.flowgenerator.Font;

public class CheckBoxField extends Chunk {

    private String mFieldName = "";
    private boolean mChecked = false;
    private Font mFont;


    public CheckBoxField() {
       mType = CHECKBOX;
    }


    public CheckBoxField(String fieldName, boolean checked, Font font) {
        mType = CHECKBOX;
        mFieldName = fieldName;
        mChecked = checked;
        mFont = font;
    }


    public String getFieldName() {
        return mFieldName;
    }

    /**
     * Returns the checked state given at construction or read from the stream.
     */
    public boolean getDefaultValue() {
        return mChecked;
    }

    public Font getFont() {
        return mFont;
    }

    public void readData(DataInput in,
                         LeafDataFactory ldFac) throws IOException {

        mFieldName = LeafNode.readString(in, ldFac);
        mChecked = in.readBoolean();
        // Any nonzero flag means a font follows; writeData writes 1 before a font and 0 for none,
        // and font bytes are read only in the first case.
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
        out.writeBoolean(mChecked);
        if (mFont == null) {
            out.writeShort(0);
        } else {
            out.writeShort(1);
            mFont.writeData(out, ldFac);
        }
    }
}
