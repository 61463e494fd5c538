/*
 * Encodes an SFTP file-read request (type 5): type, request id, handle as a binary string, 64-bit
 * offset and 32-bit length, in that order. The order is the wire layout, so reordering the writes
 * changes the message. Decoding is a no-op and decryptMessage returns null.
 */
package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger64;

public class SshFxpReadFile extends SSHMessage
{
  private static final int SSH_FXP_READ = 5;

  private UnsignedInteger32 mRequestID;
  private byte [] mFileHandle;
  /**
   * Unsigned 64-bit start position, allowing offsets beyond the int range.
   */
  private UnsignedInteger64 mFileOffset;
  /**
   * Maximum number of bytes asked for in this one request.
   */
  private UnsignedInteger32 mFileLengthToRead;

  public SshFxpReadFile(UnsignedInteger32 pReqID, byte [] pHandle, UnsignedInteger64 pOffset, UnsignedInteger32 pLen)
  {
    super(SSH_FXP_READ);
    mRequestID = pReqID; 
    mFileHandle = pHandle;
    mFileOffset = pOffset;
    mFileLengthToRead = pLen;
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

    baw.write(SSH_FXP_READ);
    baw.writeUINT32(mRequestID);
    baw.writeBinaryString(mFileHandle);
    baw.writeUINT64(mFileOffset);
    baw.writeUINT32(mFileLengthToRead);

    return baw;
  }
}
