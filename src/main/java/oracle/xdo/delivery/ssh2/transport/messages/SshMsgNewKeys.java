package oracle.xdo.delivery.ssh2.transport.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;

/**
 * SSH_MSG_NEWKEYS: from here on the sender uses the new keys.
 */
public class SshMsgNewKeys extends SSHMessage
{
  private static final int SSH_MSG_NEWKEYS = 21;

  public SshMsgNewKeys()
  {
    super(SSH_MSG_NEWKEYS);
  }

  public SSHMessage decryptMessage(ByteArrayReader pBar)
  {
    return this;
  }

  public ByteArrayWriter constructByteArray() throws Exception
  {
    ByteArrayWriter baw = new ByteArrayWriter();
    baw.write(SSH_MSG_NEWKEYS);
    return baw;
  }
}
