/*
 * Encodes an SFTP rename request (type 18) as type, request id, old path and new path, written in
 * that order. The fields are set once in the constructor and read only by constructByteArray.
 * Decoding is not done: decryptMessage returns null.
 */
package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

public class SshFxpRename extends SSHMessage
{
  private static final int SSH_FXP_RENAME = 18;

  private UnsignedInteger32 mRequestID;
  private String mOldFilePath;
  private String mNewFilePath;
  private UnsignedInteger32 mRenameFlags;

  public SshFxpRename(UnsignedInteger32 pReqID, String pOldPath, String pNewPath, UnsignedInteger32 pFlags)
  {
    super(SSH_FXP_RENAME);
    mRequestID = pReqID; 
    mOldFilePath = pOldPath;
    mNewFilePath = pNewPath;
    mRenameFlags = pFlags;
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

    baw.write(SSH_FXP_RENAME);
    baw.writeUINT32(mRequestID);
    // Source path comes before destination; swapping these two writes would reverse the rename.
    baw.writeString(mOldFilePath);
    baw.writeString(mNewFilePath);
    
    return baw;
  }
}
