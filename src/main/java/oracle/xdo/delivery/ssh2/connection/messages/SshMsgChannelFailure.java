/*
 * Models the channel failure reply, which carries only the recipient channel after its type byte.
 * The reader constructor throws SSHMessageException on a failed read, while decryptMessage logs
 * and returns null instead. constructByteArray writes the type byte, then the channel.
 */
package oracle.xdo.delivery.ssh2.connection.messages;

import java.io.IOException;

import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.SSHMessageException;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

public class SshMsgChannelFailure extends SSHMessage
{
  //  byte      SSH_MSG_CHANNEL_FAILURE
  //  uint32    recipient channel

  private static final byte SSH_MSG_CHANNEL_FAILURE = 100;
  private UnsignedInteger32 mRecipientChannel;

  public SshMsgChannelFailure()
  {
    super( SSH_MSG_CHANNEL_FAILURE);
  }

  public SshMsgChannelFailure( UnsignedInteger32 pChannel)
  {
    super( SSH_MSG_CHANNEL_FAILURE);
    mRecipientChannel = pChannel;
  }

  /**
   * Logs creation before reading, so the log entry appears even when the read then fails.
   */
  public SshMsgChannelFailure( ByteArrayReader pBar) throws SSHMessageException
  {
    super( SSH_MSG_CHANNEL_FAILURE);
    DeliveryUtil.log(this, "Creating SshMsgChannelFailure by decrypting",
		     1, null);
    try {
      mRecipientChannel = pBar.readUINT32();
    } catch (IOException ioe) {
      throw new SSHMessageException( "Error in decrypting message");
    }
  }

  public SSHMessage decryptMessage( ByteArrayReader pBar)
  {
    try {
      mRecipientChannel = pBar.readUINT32();
    } catch (IOException ioe) {
      DeliveryUtil.log( this, "Error in decrypting message", 
		      		1, null);
      return null;
    }
    return this;
  }

  /**
   * After the no-argument constructor, and with no successful decryptMessage, mRecipientChannel is
   * still null here.
   */
  public ByteArrayWriter constructByteArray() throws Exception
  {
    ByteArrayWriter baw = new ByteArrayWriter();

    baw.write( SSH_MSG_CHANNEL_FAILURE);
    baw.writeUINT32( mRecipientChannel);

    return baw;
  }
}
