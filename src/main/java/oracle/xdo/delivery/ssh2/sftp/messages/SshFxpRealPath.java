/*
 * Encodes an SFTP real-path request (type 16) as type, request id and the path to resolve, written
 * as a string. Like the other request classes here, it only produces bytes: constructMessage is
 * empty and decryptMessage returns null.
 */
package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

public class SshFxpRealPath extends SSHMessage
{
  private static final int SSH_FXP_REALPATH = 16;
  private UnsignedInteger32 mRequestID;
  private String mRelativePath;

  public SshFxpRealPath(UnsignedInteger32 pReqID, String pPath)
  {
    super(SSH_FXP_REALPATH);

    mRequestID = pReqID; 
    mRelativePath = pPath;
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

    baw.write(SSH_FXP_REALPATH);
    baw.writeUINT32(mRequestID);
    baw.writeString(mRelativePath);

    return baw;
  }
}
