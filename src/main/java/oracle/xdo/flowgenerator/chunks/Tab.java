package oracle.xdo.flowgenerator.chunks;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.xdo.common.io.tree.LeafDataFactory;
import oracle.xdo.flowgenerator.Font;

/**
 * Tab stop: the text after it starts at the next tab position. A null font means the paragraph's default.
 */
public class Tab extends Chunk {

    private Font mFont;

    public Tab() {
        mType = TAB;
    }

    public Tab(Font font) {
        mType = TAB;
        mFont = font;
    }

    public Font getFont() {
        return mFont;
    }

    public void readData(DataInput in,
                         LeafDataFactory ldFac) throws IOException {
        if (in.readShort() != 0) {
            mFont = new Font();
            mFont.readData(in, ldFac);
        } else {
            mFont = null;
        }
    }

    public void writeData(DataOutput out,
                          LeafDataFactory ldFac) throws IOException {
        if (mFont == null) {
            out.writeShort(0);
        } else {
            out.writeShort(1);
            mFont.writeData(out, ldFac);
        }
    }
}
