/*
 * Encodes an SFTP directory-read request (type 12) as type, request id and the directory handle as
 * a length-prefixed binary string. The handle is the byte array from an earlier open-directory
 * reply. Nothing is decoded: decryptMessage returns null.
 */
package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

public class SshFxpReadDir extends SSHMessage
{
  private static final int SSH_FXP_READDIR = 12;

  private UnsignedInteger32 mRequestID;
  /**
   * Opaque handle bytes stored by reference and written unchanged.
   */
  private byte [] mFileHandle;

  public SshFxpReadDir(UnsignedInteger32 pReqID, byte [] pHandle)
  {
    super(SSH_FXP_READDIR);
    mRequestID = pReqID; 
    mFileHandle = pHandle;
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

    baw.write(SSH_FXP_READDIR);
    baw.writeUINT32(mRequestID);
    baw.writeBinaryString(mFileHandle);

    return baw;
  }
}
