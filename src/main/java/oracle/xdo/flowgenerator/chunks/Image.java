/*
 * Image chunk whose picture comes either from a URI or from bytes held in memory, with a target
 * size, alternate text, optional vertical alignment, optional border and an ID. Each of the two
 * full constructors sets one source and leaves the other null. readData and writeData stream the
 * fields in one fixed order: URI, a byte count and the bytes, width, height, alt text, a flagged
 * alignment, a flagged border and the ID last.
 */
package oracle.xdo.flowgenerator.chunks;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.xdo.common.io.tree.LeafDataFactory;
import oracle.xdo.common.io.tree.LeafNode;
import oracle.xdo.flowgenerator.FlowGenBorder;
import oracle.xdo.flowgenerator.VerticalAlign;

/**
 * The class represents an image in a flow.
 */
public class Image extends Chunk {

    public static final String RCS_ID  = "$Header: xdo/src/oracle/xdo/flowgenerator/chunks/Image.java /main/11 2013/03/22 14:00:39 devthree Exp $";

    private String mURI = null;
    private byte[] mData = null;
    /**
     * Both dimensions start at -1, and the no-argument constructor keeps that until readData
     * overwrites them.
     */
    private float mWidth = -1.0f;
    private float mHeight = -1.0f;
    private String mAltStr = null;
    private VerticalAlign mVAlign = null;
    private FlowGenBorder mBorder = null;
    private String mID;

    public Image(String uri, float width, float height,
                 String alt,  VerticalAlign valign, FlowGenBorder border) {
        mType = IMAGE;
        mURI = uri;
        mData = null;
        mWidth = width;
        mHeight = height;
        mAltStr = alt;
        mVAlign = valign;
        mBorder = border;
    }

    public Image(byte [] data, float width, float height,
                 String alt, VerticalAlign valign, FlowGenBorder border) {
        mType = IMAGE;
        mURI = null;
        mData = data;
        mWidth = width;
        mHeight = height;
        mAltStr = alt;
        mVAlign = valign;
        mBorder = border;
    }

    public Image() {
       mType = IMAGE;
    }

    public String getURI() {
        return mURI;
    }

    public byte[] getData() {
        return mData;
    }

    /**
     * @return the alternate string of the image
     */
    public String getAlt() {
        return mAltStr;
    }

    public float getDestinationWidth() {
        return mWidth;
    }

    public float getDestinationHeight() {
        return mHeight;
    }

    public VerticalAlign getVerticalAlign() {
        return mVAlign;
    }

    public FlowGenBorder getBorder() {
        return mBorder;
    }

    public void setID(String id) {
        // Compares references, not string contents, so a different String object with the same
        // text still counts as a change; the node is marked dirty only when the chunk is attached
        // to one.
        if(mID != id) {
            if(mLNode!=null)
                mLNode.setDirty();
            mID = id;
        }
    }

    public String getID() {
        return mID;
    }

    public void readData(DataInput in,
                         LeafDataFactory ldFac) throws IOException {
        mURI = LeafNode.readString(in, ldFac);

        // Any negative count means no data, and writeData writes -1 for a null array; a count of
        // zero gives an empty array rather than null, so null and empty stay distinct across a
        // round trip.
        int arrSz = in.readInt();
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
        mAltStr = LeafNode.readString(in, ldFac);

        // Each optional part is preceded by a short flag: writeData writes 1 and then the part, or
        // 0 alone; the reader treats any nonzero flag as present and sets the field to null
        // otherwise.
        if (in.readShort() != 0) {
            mVAlign = new VerticalAlign();
            mVAlign.readData(in, ldFac);
        } else {
            mVAlign = null;
        }

        if (in.readShort() != 0) {
            mBorder = new FlowGenBorder();
            mBorder.readData(in, ldFac);
        } else {
            mBorder = null;
        }

        mID = LeafNode.readString(in, ldFac);
    }

    public void writeData(DataOutput out,
                          LeafDataFactory ldFac) throws IOException {
        LeafNode.writeString(mURI, out, ldFac);
        if (mData == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(mData.length);
            for (int i = 0; i < mData.length; ++i) {
                out.writeByte(mData[i]);
            }
        }

        out.writeFloat(mWidth);
        out.writeFloat(mHeight);
        LeafNode.writeString(mAltStr, out, ldFac);

        if (mVAlign == null) {
            out.writeShort(0);
        } else {
            out.writeShort(1);
            mVAlign.writeData(out, ldFac);
        }

        if (mBorder == null) {
            out.writeShort(0);
        } else {
            out.writeShort(1);
            mBorder.writeData(out, ldFac);
        }

        LeafNode.writeString(mID, out, ldFac);
    }
}
