package oracle.xdo.delivery.ssh2.transport.messages;

import java.io.IOException;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.SSHMessageException;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;

/**
 * SSH_MSG_IGNORE: data the receiver drops.
 */
public class SshMsgIgnore extends SSHMessage
{
  private static final int SSH_MSG_IGNORE = 2;

  private String mData;

  public SshMsgIgnore(ByteArrayReader pBar) throws SSHMessageException
  {
    super(SSH_MSG_IGNORE);
    if (decryptMessage(pBar) == null)
    {
      throw new SSHMessageException("Error in decrypting message");
    }
  }

  public SSHMessage decryptMessage(ByteArrayReader pBar)
  {
    try
    {
      mData = pBar.readString();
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
    baw.write(SSH_MSG_IGNORE);
    baw.writeString(mData);
    return baw;
  }

  public String getData()
  {
    return mData;
  }
}
