/*
 * Builds a shell channel request for sending: a type byte, the recipient channel, the constant
 * request name "shell" and a want-reply flag, written in that order by constructByteArray. It has
 * no parsing: decryptMessage returns null and constructMessage is empty.
 */
package oracle.xdo.delivery.ssh2.connection.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

public class SshShellRequest extends SSHMessage
{
//  byte      SSH_CHANNEL_REQUEST
//  uint32    recipient channel
//  string    "shell"
//  boolean   want reply

  private static final byte SSH_CHANNEL_REQUEST = 98;
  /**
   * Static, since every shell request carries the same name.
   */
  private static final String mRequestType = "shell";
  /**
   * Written with writeUINT32, unlike the int channel of the pty request.
   */
  private UnsignedInteger32 mReceivingChannel;
  private boolean mWantReply;

  public SshShellRequest( UnsignedInteger32 pRecvChannel,
                          boolean pWantReply)
  {
    super( SSH_CHANNEL_REQUEST);
    mReceivingChannel = pRecvChannel;
    mWantReply = pWantReply;
  }

  public void constructMessage( ByteArrayReader bar) throws Exception
  {
  }

  public SSHMessage decryptMessage( ByteArrayReader bar)
  {
    return null;
  }

  public ByteArrayWriter constructByteArray() throws Exception
  {
    ByteArrayWriter baw = new ByteArrayWriter();
    baw.write( SSH_CHANNEL_REQUEST);
    baw.writeUINT32( mReceivingChannel);
    baw.writeString( mRequestType);
    baw.writeBoolean( mWantReply);

    return baw;
  }
}
