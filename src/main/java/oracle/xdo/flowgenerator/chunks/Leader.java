/*
 * Leader chunk described only by an int style, streamed as a single four-byte int.
 */
package oracle.xdo.flowgenerator.chunks;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.xdo.common.io.tree.LeafDataFactory;

public class Leader extends Chunk {

       public static final String RCS_ID  = "$Header: xdo/src/oracle/xdo/flowgenerator/chunks/Leader.java /main/5 2010/08/27 10:37:01 devtwo Exp $";

       /**
        * STYLE_DOTS equals the default int value, so the no-argument constructor yields this style
        * before readData runs.
        */
       public static final int STYLE_DOTS = 0;

       private int mStyle;

       public Leader() {
           mType = LEADER;
       }

       /**
        * The style is stored unchecked, so values other than STYLE_DOTS pass through unchanged.
        */
       public Leader(int style) {
           mType = LEADER;
           mStyle = style;
       }

       public int getStyle() {
           return mStyle;
       }

       public void readData(DataInput in,
                            LeafDataFactory ldFac) throws IOException {
           mStyle = in.readInt();
       }

       public void writeData(DataOutput out,
                             LeafDataFactory ldFac) throws IOException {
           out.writeInt(mStyle);
       }

}
