package oracle.xdo.flowgenerator.chunks;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.xdo.common.io.tree.LeafDataFactory;
import oracle.xdo.common.io.tree.LeafNode;

/**
 * Start or end of a link to a URI. The content between the START and the END chunk is the link.
 */
public class LinkURI extends Chunk {

       /**
        * Values of mLinkType. The ODT renderer closes any open link at each LinkURI and opens a
        * new one only on START.
        */
       public static final int START = 0;
       public static final int END = 1;

       private String mURI;
       private int mLinkType;

       public LinkURI() {
           mType = LINKURI;
       }

       public LinkURI(String target, int linkType) {
           mType = LINKURI;
           mURI = target;
           mLinkType = linkType;
       }

       public String getURI() {
           return mURI;
       }

       /**
        * @return START or END
        */
       public int getLinkType() {
           return mLinkType;
       }

       public void readData(DataInput in,
                            LeafDataFactory ldFac) throws IOException {
           // The field order must match writeData: the URI string, then the type as an int.
           mURI = LeafNode.readString(in, ldFac);
           mLinkType = in.readInt();
       }

       public void writeData(DataOutput out,
                             LeafDataFactory ldFac) throws IOException {
           LeafNode.writeString(mURI, out, ldFac);
           out.writeInt(mLinkType);
       }
}
