package oracle.xdo.delivery.ssh2.transport.messages;

import java.io.IOException;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.SSHMessageException;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;

/**
 * SSH_MSG_SERVICE_ACCEPT naming the service the server starts.
 */
public class SshMsgServiceAccept extends SSHMessage
{
  private static final int SSH_MSG_SERVICE_ACCEPT = 6;

  private String mServiceName;

  public SshMsgServiceAccept(ByteArrayReader pBar) throws SSHMessageException
  {
    super(SSH_MSG_SERVICE_ACCEPT);
    if (decryptMessage(pBar) == null)
    {
      throw new SSHMessageException("Error in decrypting message");
    }
  }

  public SSHMessage decryptMessage(ByteArrayReader pBar)
  {
    try
    {
      mServiceName = pBar.readString();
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
    baw.write(SSH_MSG_SERVICE_ACCEPT);
    baw.writeString(mServiceName);
    return baw;
  }

  public String getServiceName()
  {
    return mServiceName;
  }
}
