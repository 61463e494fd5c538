/*
 * Pairs a vertical alignment kind, one of the VALIGN_ constants, with an optional distance string,
 * and moves both through a binary stream as an int followed by a string.
 */
package oracle.xdo.flowgenerator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.xdo.common.io.tree.LeafDataFactory;
import oracle.xdo.common.io.tree.LeafNode;

public class VerticalAlign {

    public static final int VALIGN_INHERIT = 0x00;
    public static final int VALIGN_BASELINE = 0x01;
    public static final int VALIGN_MIDDLE = 0x02;
    public static final int VALIGN_SUB = 0x03;
    public static final int VALIGN_SUPER = 0x04;
    public static final int VALIGN_TEXT_TOP = 0x05;
    public static final int VALIGN_TEXT_BOTTOM = 0x06;
    public static final int VALIGN_DISTANCE = 0x07;
    public static final int VALIGN_TOP = 0x08;
    public static final int VALIGN_BOTTOM = 0x09;

    private int mType;
    private String mDistance;

    /**
     * Leaves the type at 0, which is VALIGN_INHERIT, and the distance null until readData fills
     * them.
     */
    public VerticalAlign() { }

    public VerticalAlign(int type, String distance) {
        mType = type;
        mDistance = distance;
    }

    public int getAlign() {
        return mType;
    }

    public String getDistance() {
        return mDistance;
    }


    public void readData(DataInput in,
                         LeafDataFactory ldFac) throws IOException {
        // Reads in the order writeData writes: the type first, then the distance.
        mType = in.readInt();
        mDistance = LeafNode.readString(in, ldFac);
    }

    public void writeData(DataOutput out,
                          LeafDataFactory ldFac) throws IOException {
        out.writeInt(mType);
        LeafNode.writeString(mDistance, out, ldFac);
    }

}
