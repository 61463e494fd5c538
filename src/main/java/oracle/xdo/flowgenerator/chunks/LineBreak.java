/*
 * Chunk with no data of its own: its meaning lies wholly in its LINEBREAK type, so readData and
 * writeData read and write no bytes at all.
 */
package oracle.xdo.flowgenerator.chunks;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.xdo.common.io.tree.LeafDataFactory;

public class LineBreak extends Chunk {

       public static final String RCS_ID  = "$Header: xdo/src/oracle/xdo/flowgenerator/chunks/LineBreak.java /main/5 2010/08/27 10:37:01 devtwo Exp $";

       public LineBreak() {
           mType = LINEBREAK;
       }

       public void readData(DataInput in,
                            LeafDataFactory ldFac) throws IOException {
       }

       public void writeData(DataOutput out,
                             LeafDataFactory ldFac) throws IOException {
       }
}
