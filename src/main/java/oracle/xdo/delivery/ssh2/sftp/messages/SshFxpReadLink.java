/*
 * Encodes an SFTP read-link request (type 19) as type, request id and the link path as a string.
 * It never decodes: constructMessage is empty and decryptMessage returns null. The path is sent as
 * given, without normalising.
 */
package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

public class SshFxpReadLink extends SSHMessage
{
  private static final int SSH_FXP_READLINK = 19;
  private UnsignedInteger32 mRequestID;
  private String mAbsolutePath;

  public SshFxpReadLink(UnsignedInteger32 pReqID, String pPath)
  {
    super(SSH_FXP_READLINK);

    mRequestID = pReqID; 
    mAbsolutePath = pPath;
  }
  
  public void constructMessage(ByteArrayReader pBar) throws Exception
  {
  }
  
  public SSHMessage decryptMessage(ByteArrayReader pBar)
  {
  	return null;
  }
  
  public ByteArrayWriter constructByteArray() throws Exception
  {
    ByteArrayWriter baw = new ByteArrayWriter();

    baw.write(SSH_FXP_READLINK);
    baw.writeUINT32(mRequestID);
    baw.writeString(mAbsolutePath);

    return baw;
  }
}
