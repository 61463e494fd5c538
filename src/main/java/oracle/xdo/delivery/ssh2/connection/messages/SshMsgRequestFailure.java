/*
 * Models the global request failure reply, which is only its type byte with no payload.
 */
package oracle.xdo.delivery.ssh2.connection.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;

public class SshMsgRequestFailure extends SSHMessage
{
  //  byte      SSH_MSG_REQUEST_FAILURE

  protected static final int SSH_MSG_REQUEST_FAILURE = 82;

  public SshMsgRequestFailure()
  {
    super( SSH_MSG_REQUEST_FAILURE);
  }
  /**
   * The reader is ignored because there are no fields to read after the type byte.
   */
  public SshMsgRequestFailure( ByteArrayReader bar)
  {
    super( SSH_MSG_REQUEST_FAILURE);
  }

  /**
   * Returns this without reading, for the same reason.
   */
  public SSHMessage decryptMessage( ByteArrayReader pBar)
  {
    return this;
  }

  public ByteArrayWriter constructByteArray() throws Exception
  {
    ByteArrayWriter baw = new ByteArrayWriter();
    baw.write( SSH_MSG_REQUEST_FAILURE);

    return baw;
  }

}
