/*
 * Base for every inline piece of a flow: each subclass sets mType to one of the constants below in
 * its constructors, and that type also yields the data type reported to the leaf-tree storage.
 */
package oracle.xdo.flowgenerator.chunks;

import oracle.xdo.common.io.tree.LeafData;
import oracle.xdo.common.io.tree.LeafNode;

public abstract class Chunk implements LeafData {

    public static final int TEXT = 0;
    public static final int PAGENUMBER = 1;
    public static final int LEADER = 2;
    public static final int LINKSRC = 3;
    public static final int LINKDEST = 4;
    public static final int LINKURI = 5;
    public static final int PAGEREF = 6;
    public static final int IMAGE = 7;
    public static final int TEXTFIELD = 8;
    public static final int TOTALNUMPAGES = 9;
    public static final int LINEBREAK = 10;
    public static final int COMMENT = 11;
    public static final int TAB = 12;
    public static final int EMBEDOBJECT = 13;
    public static final int DROPDOWN = 14;
    public static final int CHECKBOX = 15;
    public static final int FLASH = 16;
    public static final int SVG = 17;
    public static final int UNKNOWN = 255;

    /**
     * Link back to the tree node holding this chunk; transient, so Java serialization skips it,
     * and Image uses it to mark the node dirty after a change.
     */
    transient LeafNode mLNode;
    protected int mType;


    public int getType() {
        return mType;
    }

    /**
     * Offsets the chunk type by 1000, so an IMAGE chunk (7) reports 1007 and UNKNOWN (255) reports
     * 1255.
     */
    public int getDataType() {
        return 1000 + getType();
    }


    public void setNode(LeafNode node) {
        mLNode = node;
    }

    public LeafNode getNode() {
        return mLNode;
    }

}
