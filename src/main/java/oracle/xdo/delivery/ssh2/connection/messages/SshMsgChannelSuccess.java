/*
 * Models the channel success reply, a type byte plus the recipient channel. It has the usual
 * reader constructor, decryptMessage and constructByteArray, and also exposes the recipient
 * channel through getRecipientChannel.
 */
package oracle.xdo.delivery.ssh2.connection.messages;

import java.io.IOException;

import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.SSHMessageException;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

public class SshMsgChannelSuccess extends SSHMessage
{
  //  byte      SSH_MSG_CHANNEL_SUCCESS
  //  uint32    recipient channel

  private static final byte SSH_MSG_CHANNEL_SUCCESS = 99;

  private UnsignedInteger32 mRecipientChannel;

  public SshMsgChannelSuccess()
  {
    super( SSH_MSG_CHANNEL_SUCCESS);
  }

  public SshMsgChannelSuccess( UnsignedInteger32 pChannel)
  {
    super( SSH_MSG_CHANNEL_SUCCESS);
    mRecipientChannel = pChannel;
  }

  /**
   * Logs its creation first, then reads the channel; a failed read is rethrown as
   * SSHMessageException and no object is produced.
   */
  public SshMsgChannelSuccess( ByteArrayReader pBar) throws SSHMessageException
  {
    super( SSH_MSG_CHANNEL_SUCCESS);
    DeliveryUtil.log(this, "Creating SshMsgChannelSuccess by decrypting", 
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
		      		5, null);
      return null;
    }
    return this;
  }

  public ByteArrayWriter constructByteArray() throws Exception
  {
    ByteArrayWriter baw = new ByteArrayWriter();

    baw.write( SSH_MSG_CHANNEL_SUCCESS);
    baw.writeUINT32( mRecipientChannel);

    return baw;
  }

  /**
   * Null if the object came from the no-argument constructor and decryptMessage has not succeeded.
   */
  public UnsignedInteger32 getRecipientChannel()
  {
    return mRecipientChannel;
  }
}
