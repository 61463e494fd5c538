package oracle.xdo.flowgenerator.chunks;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.xdo.common.io.tree.LeafDataFactory;
import oracle.xdo.common.io.tree.LeafNode;

/**
 * Flash content, given either by a URI or by inline bytes. The constructors set one and leave the
 * other null.
 */
public class FlashObject extends Chunk {

    private String mURI = null;
    private byte [] mData = null;
    private float mWidth = -1.0f;
    private float mHeight = -1.0f;

    public FlashObject() {
        mType = FLASH;
    }

    public FlashObject(String uri, float width, float height) {
        mType = FLASH;
        mURI = uri;
        mData = null;
        mWidth = width;
        mHeight = height;
    }


    public FlashObject(byte [] data, float width, float height) {
        mType = FLASH;
        mURI = null;
        mData = data;
        mWidth = width;
        mHeight = height;
    }

    public String getURI() {
        return mURI;
    }

    public byte[] getData() {
        return mData;
    }

    public float getDestinationWidth() {
        return mWidth;
    }

    public float getDestinationHeight() {
        return mHeight;
    }

    public void readData(DataInput in,
                         LeafDataFactory ldFac) throws IOException {
        mURI = LeafNode.readString(in, ldFac);

        // a negative length other than -2 marks absent data
        int arrSz = in.readShort();
        // -2 marks an array longer than a short can hold; its length follows as an int.
        if (arrSz == -2) {
            arrSz = in.readInt();
        }
        if (arrSz < 0) {
            mData = null;
        } else {
            mData = new byte[arrSz];

            for (int i = 0; i < mData.length; ++i) {
                mData[i] = in.readByte();
            }
        }

        mWidth = in.readFloat();
        mHeight = in.readFloat();
    }

    public void writeData(DataOutput out,
                          LeafDataFactory ldFac) throws IOException {
        LeafNode.writeString(mURI, out, ldFac);
        if (mData == null) {
            // -1 marks a null array, so an empty array, written as length 0, stays separate from
            // null.
            out.writeShort(-1);
        } else {
            // writeShort keeps only the low 16 bits, so an array longer than 32767 bytes is
            // written as the marker -2 followed by its length as an int.
            if (mData.length > Short.MAX_VALUE) {
                out.writeShort(-2);
                out.writeInt(mData.length);
            } else {
                out.writeShort(mData.length);
            }
            for (int i = 0; i < mData.length; ++i) {
                out.writeByte(mData[i]);
            }
        }

        out.writeFloat(mWidth);
        out.writeFloat(mHeight);
    }
}
