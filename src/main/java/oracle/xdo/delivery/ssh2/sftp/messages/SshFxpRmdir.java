/*
 * Encodes an SFTP remove-directory request (type 15) as type, request id and the directory path.
 * It then appends an attributes block only when one is present. The class never decodes:
 * constructMessage is empty and decryptMessage returns null.
 */
package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.sftp.FileAttributes;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

public class SshFxpRmdir extends SSHMessage
{
  private static final int SSH_FXP_RMDIR = 15;

  private UnsignedInteger32 mRequestID;
  private String mAbsolutePath;
  private FileAttributes mFileAttributes;

  public SshFxpRmdir(UnsignedInteger32 pReqID, String pPath)
  {
    super(SSH_FXP_RMDIR);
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

    baw.write(SSH_FXP_RMDIR);
    baw.writeUINT32(mRequestID);
    baw.writeString(mAbsolutePath);

    // With attributes present, their bytes are wrapped as a length-prefixed binary string after
    // the path; otherwise the message ends at the path.
    if(mFileAttributes != null)
    {
      baw.writeBinaryString(mFileAttributes.toByteArray());
    }
    
    return baw;
  }
}
