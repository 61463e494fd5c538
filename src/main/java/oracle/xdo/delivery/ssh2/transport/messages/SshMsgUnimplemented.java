package oracle.xdo.delivery.ssh2.transport.messages;

import java.io.IOException;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.SSHMessageException;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;

/**
 * SSH_MSG_UNIMPLEMENTED: the sequence number of the packet the peer did not understand.
 */
public class SshMsgUnimplemented extends SSHMessage
{
  private static final int SSH_MSG_UNIMPLEMENTED = 3;

  private long mRejectedMsgNumber;

  public SshMsgUnimplemented(ByteArrayReader pBar) throws SSHMessageException
  {
    super(SSH_MSG_UNIMPLEMENTED);
    if (decryptMessage(pBar) == null)
    {
      throw new SSHMessageException("Error in decrypting message");
    }
  }

  public SSHMessage decryptMessage(ByteArrayReader pBar)
  {
    try
    {
      mRejectedMsgNumber = pBar.readInt();
    }
    catch (IOException e)
    {
      return null;
    }
    return this;
  }

  public ByteArrayWriter constructByteArray() throws Exception
  {
    ByteArrayWriter baw = new ByteArrayWriter();
    baw.write(SSH_MSG_UNIMPLEMENTED);
    baw.writeInt(mRejectedMsgNumber);
    return baw;
  }

  public long getRejectedMsgNumber()
  {
    return mRejectedMsgNumber;
  }
}
