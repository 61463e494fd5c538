/*
 * Annotation chunk holding an author identifier, the comment text and an optional font. readData
 * and writeData stream the two strings first, then a short flag of 1 or 0 telling whether font
 * data follows, so both methods must keep that order.
 */
package oracle.xdo.flowgenerator.chunks;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.xdo.common.io.tree.LeafDataFactory;
import oracle.xdo.common.io.tree.LeafNode;
import oracle.xdo.flowgenerator.Font;

public class Comment extends Chunk {

       public static final String RCS_ID  = "$Header: xdo/src/oracle/xdo/flowgenerator/chunks/Comment.java /main/5 2010/08/27 10:37:01 devtwo Exp $";

       private String mAuthorID = "";
       private String mComment = "";
       private Font mFont;


       /**
        * Starts with empty strings and no font; readData replaces all three.
        */
       public Comment() {
           mType = COMMENT;
       }


       public Comment(String authorID, String comment, Font font) {
           mType = COMMENT;
           mAuthorID = authorID;
           mComment = comment;
           mFont = font;
       }


       public String getAuthorID() {
           return mAuthorID;
       }

       public String getComment() {
           return mComment;
       }

       public Font getFont() {
           return mFont;
       }

       public void readData(DataInput in,
                            LeafDataFactory ldFac) throws IOException {

           mAuthorID = LeafNode.readString(in, ldFac);
           mComment = LeafNode.readString(in, ldFac);
           // Any nonzero flag is taken as a font being present; zero sets mFont to null rather
           // than keeping an earlier font.
           if (in.readShort() != 0) {
               mFont = new Font();
               mFont.readData(in, ldFac);
           } else {
               mFont = null;
           }
       }

       public void writeData(DataOutput out,
                             LeafDataFactory ldFac) throws IOException {

           LeafNode.writeString(mAuthorID, out, ldFac);
           LeafNode.writeString(mComment, out, ldFac);
           // A missing font costs only the two-byte flag in the stream.
           if (mFont == null) {
               out.writeShort(0);
           } else {
               out.writeShort(1);
               mFont.writeData(out, ldFac);
           }
       }
}
