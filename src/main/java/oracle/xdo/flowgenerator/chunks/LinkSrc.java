package oracle.xdo.flowgenerator.chunks;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.xdo.common.io.tree.LeafDataFactory;
import oracle.xdo.common.io.tree.LeafNode;

/**
 * Start or end of a link to a destination in the document, named by its link ID (see LinkDest). The content between the START and the END chunk is the link.
 */
public class LinkSrc extends Chunk {

       /**
        * Values of mLinkType. The ODT renderer closes any open link at each LinkSrc and opens a
        * new one only on START.
        */
       public static final int START = 0;
       public static final int END = 1;

       private String mLinkID;
       private int mLinkType;

       public LinkSrc() {
           mType = LINKSRC;
       }

       public LinkSrc(String target, int linkType) {
           mType = LINKSRC;
           mLinkID = target;
           mLinkType = linkType;
       }

       public String getLinkID() {
           return mLinkID;
       }

       /**
        * @return START or END
        */
       public int getLinkType() {
           return mLinkType;
       }

       public void readData(DataInput in,
                            LeafDataFactory ldFac) throws IOException {
           // The field order must match writeData: the ID string, then the type as an int.
           mLinkID = LeafNode.readString(in, ldFac);
           mLinkType = in.readInt();
       }

       public void writeData(DataOutput out,
                             LeafDataFactory ldFac) throws IOException {
           LeafNode.writeString(mLinkID, out, ldFac);
           out.writeInt(mLinkType);
       }
}
