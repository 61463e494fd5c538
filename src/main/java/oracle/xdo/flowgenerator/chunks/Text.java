/*
 * Holds one run of text with its optional font. The text string is serialized first, followed by
 * the font data that FontChunk reads and writes, so readData and writeData must keep the same
 * order.
 */
package oracle.xdo.flowgenerator.chunks;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.xdo.common.io.tree.LeafDataFactory;
import oracle.xdo.common.io.tree.LeafNode;
import oracle.xdo.flowgenerator.Font;

/**
 * A run of text in one font. A null font means the paragraph's default.
 */
public class Text extends FontChunk {

    private String mText = "";

    public Text() {
        mType = TEXT;
    }

    public Text(String text, Font font) {
        mType = TEXT;
        mText = text;
        mFont = font;
    }

    public String getText() {
        return mText;
    }

    public void readData(DataInput in,
                         LeafDataFactory ldFac) throws IOException {
        mText = LeafNode.readString(in, ldFac);
        // The superclass data follows the string in the stream, mirroring writeData; changing the
        // order in only one of the two methods would misread every later field.
        super.readData(in, ldFac);
    }

    public void writeData(DataOutput out,
                          LeafDataFactory ldFac) throws IOException {
        LeafNode.writeString(mText, out, ldFac);
        super.writeData(out, ldFac);
    }
}
