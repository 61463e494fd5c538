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
public class Text extends Chunk {

    private String mText = "";
    private Font mFont;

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

    public Font getFont() {
        return mFont;
    }

    public void readData(DataInput in,
                         LeafDataFactory ldFac) throws IOException {
        mText = LeafNode.readString(in, ldFac);
        if (in.readShort() != 0) {
            mFont = new Font();
            mFont.readData(in, ldFac);
        } else {
            mFont = null;
        }
    }

    public void writeData(DataOutput out,
                          LeafDataFactory ldFac) throws IOException {
        LeafNode.writeString(mText, out, ldFac);
        if (mFont == null) {
            out.writeShort(0);
        } else {
            out.writeShort(1);
            mFont.writeData(out, ldFac);
        }
    }
}
