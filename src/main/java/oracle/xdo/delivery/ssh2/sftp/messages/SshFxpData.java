/*
 * Holds an SFTP SSH_FXP_DATA reply. The constructor parses the request id and the data bytes from
 * a reader, getData hands the bytes to the caller, and constructByteArray writes them back in the
 * same order after the type byte.
 */
package oracle.xdo.delivery.ssh2.sftp.messages;

import java.io.IOException;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.SSHMessageException;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * The data a read request returns.
 */
public class SshFxpData extends SSHMessage
{
  private static final int SSH_FXP_DATA = 103;

  private UnsignedInteger32 mRequestID;
  private byte[] mData;

  public SshFxpData(ByteArrayReader pBar) throws SSHMessageException
  {
    super(SSH_FXP_DATA);
    try
    {
      // The reader must already be past the type byte. The id comes first, then the
      // length-prefixed data, and any IOException is rethrown as an SSHMessageException.
      mRequestID = pBar.readUINT32();
      mData = pBar.readBinaryString();
    }
    catch (IOException e)
    {
      throw new SSHMessageException("Error in decrypting message");
    }
  }

  public SSHMessage decryptMessage(ByteArrayReader pBar)
  {
    return null;
  }

  public ByteArrayWriter constructByteArray() throws Exception
  {
    ByteArrayWriter baw = new ByteArrayWriter();
    baw.write(SSH_FXP_DATA);
    baw.writeUINT32(mRequestID);
    baw.writeBinaryString(mData);
    return baw;
  }

  public byte[] getData()
  {
    return mData;
  }
}
