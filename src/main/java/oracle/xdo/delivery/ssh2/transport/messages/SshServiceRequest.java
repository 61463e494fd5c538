package oracle.xdo.delivery.ssh2.transport.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;

/**
 * SSH_MSG_SERVICE_REQUEST for a service such as "ssh-userauth".
 */
public class SshServiceRequest extends SSHMessage
{
  private static final int SSH_MSG_SERVICE_REQUEST = 5;

  private String mServiceName;

  public SshServiceRequest(String pServiceName)
  {
    super(SSH_MSG_SERVICE_REQUEST);
    mServiceName = pServiceName;
  }

  public SSHMessage decryptMessage(ByteArrayReader pBar)
  {
    return null;
  }

  public ByteArrayWriter constructByteArray() throws Exception
  {
    ByteArrayWriter baw = new ByteArrayWriter();
    baw.write(SSH_MSG_SERVICE_REQUEST);
    baw.writeString(mServiceName);
    return baw;
  }
}
