/*
 * Models a window adjustment: the recipient channel and the number of bytes to add. It can be
 * built for sending from both values or parsed from a reader, and getBytesToAdd exposes the count;
 * the channel has no getter here. constructByteArray writes the type byte, the channel, then the
 * byte count.
 */
package oracle.xdo.delivery.ssh2.connection.messages;

import java.io.IOException;

import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.SSHMessageException;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

public class SshMsgChannelWindowAdjust extends SSHMessage
{
  //  byte      SSH_MSG_CHANNEL_WINDOW_ADJUST
  //  uint32    recipient channel
  //  uint32    bytes to add

  private static final byte SSH_MSG_CHANNEL_WINDOW_ADJUST = 93;
  private UnsignedInteger32 mRecipientChannel;
  private UnsignedInteger32 mBytesToAdd;

  public SshMsgChannelWindowAdjust()
  {
    super( SSH_MSG_CHANNEL_WINDOW_ADJUST);
  }

  public SshMsgChannelWindowAdjust( UnsignedInteger32 pChannel,
				    UnsignedInteger32 pNumBytes)
  {
    super( SSH_MSG_CHANNEL_WINDOW_ADJUST);
    mRecipientChannel = pChannel;
    mBytesToAdd = pNumBytes;
  }

  /**
   * Reads the channel and then the byte count; a read error on either becomes SSHMessageException.
   */
  public SshMsgChannelWindowAdjust( ByteArrayReader pBar) 
		  			throws SSHMessageException
  {
    super( SSH_MSG_CHANNEL_WINDOW_ADJUST);
    try {
      mRecipientChannel = pBar.readUINT32();
      mBytesToAdd = pBar.readUINT32();
    } catch (IOException ioe) {
      throw new SSHMessageException( "Error in decrypting message");
    }
  }

  /**
   * On failure, a channel already read stays assigned while mBytesToAdd keeps its previous value,
   * and null is returned after logging.
   */
  public SSHMessage decryptMessage( ByteArrayReader pBar)
  {
    try {
      mRecipientChannel = pBar.readUINT32();
      mBytesToAdd = pBar.readUINT32();
    } catch (IOException ioe) {
      DeliveryUtil.log( this, "Error in decrypting message", 
		      		5, null);
      return null;
    }
    return this;
  }

  public ByteArrayWriter constructByteArray() throws Exception
  {
    ByteArrayWriter baw = new ByteArrayWriter();

    baw.write( SSH_MSG_CHANNEL_WINDOW_ADJUST );
    baw.writeUINT32( mRecipientChannel);
    baw.writeUINT32( mBytesToAdd);

    return baw;
  }

  public UnsignedInteger32 getBytesToAdd()
  {
    return mBytesToAdd;
  }
}
