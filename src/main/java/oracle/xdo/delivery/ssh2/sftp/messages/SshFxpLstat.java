/*
 * Builds the SFTP lstat request, which asks for a path's attributes without following a final
 * symbolic link. It is outgoing only: the parsing methods read nothing.
 */
package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

public class SshFxpLstat extends SSHMessage{
  private static final int SSH_MSG_FXP_LSTAT = 7;
    private UnsignedInteger32 mRequestID ;
    private String mAbsolutePath;
    private UnsignedInteger32 mFlags;

    public SshFxpLstat(UnsignedInteger32 pReqID, String pPath,UnsignedInteger32 pStatFlags) {
        super(SSH_MSG_FXP_LSTAT);
        mRequestID=pReqID;
        mAbsolutePath=pPath;
        mFlags=pStatFlags;

    }

     public void constructMessage(ByteArrayReader pBar)throws Exception{
         //do nothing
     }


    public SSHMessage decryptMessage(ByteArrayReader pBar) {
     //do nothing
     return null;
    }


   /**
    * Writes the type byte, the uint32 request id, and the path as a length-prefixed string; the
    * stored flags are not part of the bytes written.
    */
   public ByteArrayWriter constructByteArray() throws Exception {
        ByteArrayWriter baw=new ByteArrayWriter();
        baw.write(SSH_MSG_FXP_LSTAT);
        baw.writeUINT32(mRequestID);
        baw.writeString(mAbsolutePath);
        return baw;
        }





}
