/*
 * Models the channel end-of-file message, a type byte followed by one uint32 recipient channel. An
 * instance is built empty, from a channel number for sending, or from a ByteArrayReader for
 * receiving. constructByteArray writes the type byte and then the channel, in that order.
 */
package oracle.xdo.delivery.ssh2.connection.messages;

import java.io.IOException;

import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.SSHMessageException;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

public class SshMsgChannelEOF extends SSHMessage
{
  //  byte      SSH_MSG_CHANNEL_EOF
  //  uint32    recipient channel

  private static final byte SSH_MSG_CHANNEL_EOF = 96;
  /**
   * Null after the no-argument constructor until decryptMessage reads it.
   */
  private UnsignedInteger32 mRecipientChannel;

  public SshMsgChannelEOF()
  {
    super( SSH_MSG_CHANNEL_EOF);
  }

  public SshMsgChannelEOF( UnsignedInteger32 pChannel)
  {
    super( SSH_MSG_CHANNEL_EOF);
    mRecipientChannel = pChannel;
  }

  /**
   * Reads only the channel, so the reader must already be past the type byte; a read failure
   * becomes SSHMessageException.
   */
  public SshMsgChannelEOF( ByteArrayReader pBar) throws SSHMessageException
  {
    super( SSH_MSG_CHANNEL_EOF);
    try {
      mRecipientChannel = pBar.readUINT32();
    } catch (IOException ioe) {
      throw new SSHMessageException( "Error in decrypting message");
    }
  }

  /**
   * Unlike the reader constructor, this logs a read failure and returns null instead of throwing;
   * on success it returns the same instance.
   */
  public SSHMessage decryptMessage( ByteArrayReader pBar)
  {
    try {
      mRecipientChannel = pBar.readUINT32();
    } catch (IOException ioe) {
      DeliveryUtil.log( this, "Error in decrypting message", 
		      		4, null);
      return null;
    }
    return this;
  }

  public ByteArrayWriter constructByteArray() throws Exception
  {
    ByteArrayWriter baw = new ByteArrayWriter();

    baw.write( SSH_MSG_CHANNEL_EOF);
    baw.writeUINT32( mRecipientChannel);

    return baw;
  }
}
