/*
 * Encodes an SFTP open-directory request (type 11) as type, request id and path string. The class
 * only encodes: constructMessage reads nothing and decryptMessage returns null. The server's
 * handle reply is what a directory-read request carries.
 */
package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

public class SshFxpOpenDir extends SSHMessage
{
  /**
   * Type code written first by constructByteArray.
   */
  private static final int SSH_MSG_FXP_OPEN_DIR = 11;

  private UnsignedInteger32 mRequestID;
  private String mAbsolutePath;

  public SshFxpOpenDir(UnsignedInteger32 pReqID, String pPath)
  {
    super(SSH_MSG_FXP_OPEN_DIR);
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

    baw.write(SSH_MSG_FXP_OPEN_DIR);
    baw.writeUINT32(mRequestID);
    baw.writeString(mAbsolutePath);

    return baw;
  }
}
