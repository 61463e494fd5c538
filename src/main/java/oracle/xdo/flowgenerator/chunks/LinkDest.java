/*
 * Link target chunk naming a link ID and whether it marks the START or END of the destination,
 * streamed as the ID string followed by the type as an int.
 */
package oracle.xdo.flowgenerator.chunks;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.xdo.common.io.tree.LeafDataFactory;
import oracle.xdo.common.io.tree.LeafNode;

public class LinkDest extends Chunk {

       public static final String RCS_ID  = "$Header: xdo/src/oracle/xdo/flowgenerator/chunks/LinkDest.java /main/5 2010/08/27 10:37:01 devtwo Exp $";

       public static final int START = 0;
       public static final int END = 1;

       private String mLinkID;
       /**
        * Holds START or END; the no-argument constructor leaves it 0, which equals START, and the
        * ID null until readData fills them.
        */
       private int mLinkType;

       public LinkDest() {
           mType = LINKDEST;
       }

       public LinkDest(String linkID, int linkType) {
           mType = LINKDEST;
           mLinkID = linkID;
           mLinkType = linkType;
       }

       public String getLinkID() {
           return mLinkID;
       }

       public int getLinkType() {
           return mLinkType;
       }

       public void readData(DataInput in,
                            LeafDataFactory ldFac) throws IOException {
           mLinkID = LeafNode.readString(in, ldFac);
           mLinkType = in.readInt();
       }

       public void writeData(DataOutput out,
                             LeafDataFactory ldFac) throws IOException {
           LeafNode.writeString(mLinkID, out, ldFac);
           out.writeInt(mLinkType);
       }
}
