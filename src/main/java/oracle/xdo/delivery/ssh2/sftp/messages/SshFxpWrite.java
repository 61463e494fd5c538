/*
 * Builds the SFTP SSH_FXP_WRITE request. The constructor keeps the request id, handle, offset and
 * a data chunk, and constructByteArray writes the type byte, id, handle string, 64-bit offset and
 * the length-prefixed data.
 */
package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger64;

/**
 * Writes data into an open file at an offset.
 */
public class SshFxpWrite extends SSHMessage
{
  private static final int SSH_FXP_WRITE = 6;

  private UnsignedInteger32 mRequestID;
  private byte[] mFileHandle;
  private UnsignedInteger64 mFileOffset;
  private byte[] mData;
  private int mLength;

  public SshFxpWrite(UnsignedInteger32 pReqID, byte[] pHandle, UnsignedInteger64 pOffset, byte[] pData, int pLength)
  {
    super(SSH_FXP_WRITE);
    mRequestID = pReqID;
    mFileHandle = pHandle;
    mFileOffset = pOffset;
    mData = pData;
    mLength = pLength;
  }

  public SSHMessage decryptMessage(ByteArrayReader pBar)
  {
    return null;
  }

  public ByteArrayWriter constructByteArray() throws Exception
  {
    ByteArrayWriter baw = new ByteArrayWriter();

    baw.write(SSH_FXP_WRITE);
    baw.writeUINT32(mRequestID);
    baw.writeBinaryString(mFileHandle);
    baw.writeUINT64(mFileOffset);
    // mLength is the length prefix of the data string, and only the first mLength bytes of mData
    // are sent, so pLength must not exceed pData.length. For example, a 32768-byte buffer that
    // holds 1000 bytes sends the length 1000 followed by those 1000 bytes.
    baw.writeInt(mLength);
    baw.write(mData, 0, mLength);

    return baw;
  }
}
