package oracle.xdo.flowgenerator.chunks;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.xdo.common.io.tree.LeafDataFactory;
import oracle.xdo.flowgenerator.Font;

/**
 * A chunk drawn in a font of its own. A null font means the paragraph's default; it is saved
 * as a flag, followed by the Font record when the flag is set.
 */
public abstract class FontChunk extends Chunk {

    protected Font mFont;

    public Font getFont() {
        return mFont;
    }

    public void readData(DataInput in,
                         LeafDataFactory ldFac) throws IOException {
        // Any non-zero flag means a Font record follows. writeData writes only 0 or 1.
        if (in.readShort() != 0) {
            mFont = new Font();
            mFont.readData(in, ldFac);
        } else {
            mFont = null;
        }
    }

    public void writeData(DataOutput out,
                          LeafDataFactory ldFac) throws IOException {
        // The flag comes first so that readData knows whether a Font record follows it.
        if (mFont == null) {
            out.writeShort(0);
        } else {
            out.writeShort(1);
            mFont.writeData(out, ldFac);
        }
    }
}
