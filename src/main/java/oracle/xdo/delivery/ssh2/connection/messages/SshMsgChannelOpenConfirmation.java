/*
 * Models the reply confirming a channel open: recipient channel, sender channel, initial window
 * size and maximum packet size, each a uint32. Values come in through the four-argument
 * constructor or are parsed from a ByteArrayReader, and the getters hand them to callers. The
 * constant and fields are protected, so subclasses can read and set them directly.
 * constructByteArray writes only the four fixed fields, with nothing for the channel-type-specific
 * data the layout comment lists.
 */
package oracle.xdo.delivery.ssh2.connection.messages;

import java.io.IOException;

import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.SSHMessageException;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

public class SshMsgChannelOpenConfirmation extends SSHMessage
{
//  byte      SSH_MSG_CHANNEL_OPEN_CONFIRMATION
//  uint32    recipient channel
//  uint32    sender channel
//  uint32    initial window size
//  uint32    maximum packet size
//  ....      channel type specific data follows

  protected static final byte SSH_MSG_CHANNEL_OPEN_CONFIRMATION = 91;
  protected UnsignedInteger32 mRecipientChannel;
  protected UnsignedInteger32 mSenderChannel;
  protected UnsignedInteger32 mInitialWindowSize;
  protected UnsignedInteger32 mMaxPacketSize;

  public SshMsgChannelOpenConfirmation()
  {
    super( SSH_MSG_CHANNEL_OPEN_CONFIRMATION);
  }

  public SshMsgChannelOpenConfirmation(
		      UnsignedInteger32 pRecvChannel,
                      UnsignedInteger32 pSndrChannel,
		      UnsignedInteger32 pInitialWindow,
                      UnsignedInteger32 pMaxPktSize)
  {
    super( SSH_MSG_CHANNEL_OPEN_CONFIRMATION);
    mRecipientChannel = pRecvChannel;
    mSenderChannel = pSndrChannel;
    mInitialWindowSize = pInitialWindow;
    mMaxPacketSize = pMaxPktSize;
  }

  /**
   * Reads the four uint32 fields in wire order and nothing more, so any trailing type-specific
   * bytes stay unread in the reader.
   */
  public SshMsgChannelOpenConfirmation( ByteArrayReader pBar) 
		  			throws SSHMessageException
  {
    super( SSH_MSG_CHANNEL_OPEN_CONFIRMATION);

    try {
      mRecipientChannel = pBar.readUINT32();
      mSenderChannel = pBar.readUINT32();
      mInitialWindowSize = pBar.readUINT32();
      mMaxPacketSize = pBar.readUINT32();
    } catch (IOException e) {
      throw new SSHMessageException( "Error in decrypting message");
    }
  }

  /**
   * Does the same reads as the reader constructor, but a failure is logged and null returned.
   * Fields read before the failure keep their new values: if the third read fails, both channel
   * fields are already set while the window size and packet size keep their previous ones.
   */
  public SSHMessage decryptMessage( ByteArrayReader pBar)
  {
    try {
      mRecipientChannel = pBar.readUINT32();
      mSenderChannel = pBar.readUINT32();
      mInitialWindowSize = pBar.readUINT32();
      mMaxPacketSize = pBar.readUINT32();
    } catch (IOException e) {
      DeliveryUtil.log( this, "Error in decrypting message", 
		      		1, null);
      return null;
    }
    return this;
  }

  public ByteArrayWriter constructByteArray() throws Exception
  {
    ByteArrayWriter baw = new ByteArrayWriter();

    baw.write( SSH_MSG_CHANNEL_OPEN_CONFIRMATION);
    baw.writeUINT32( mRecipientChannel);
    baw.writeUINT32( mSenderChannel);
    baw.writeUINT32( mInitialWindowSize);
    baw.writeUINT32( mMaxPacketSize);

    return baw;
  }

  public UnsignedInteger32 getRecipientChannel()
  {
    return mRecipientChannel;
  }

  public UnsignedInteger32 getSenderChannel()
  {
    return mSenderChannel;
  }

  public UnsignedInteger32 getInitialWindowSize()
  {
    return mInitialWindowSize;
  }

  public UnsignedInteger32 getMaxPacketSize()
  {
    return mMaxPacketSize;
  }

}
