package oracle.xdo.delivery.ssh2.connection.messages;

import java.io.IOException;

import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.SSHMessageException;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * Channel data message; the payload is a length-prefixed binary string after the recipient
 * channel.
 */
public class SshMsgChannelData extends SSHMessage {
  private static final byte SSH_MSG_CHANNEL_DATA    = 94;

  private UnsignedInteger32 mRecipientChannel;
  private byte[] mChannelData;

  /**
   * Constructor for an empty instance
   */
  public SshMsgChannelData() {
    super(SSH_MSG_CHANNEL_DATA);
  }

  /**
   * Constructor for SSHMessage
   */
  public SshMsgChannelData(UnsignedInteger32 channel, String data) {
    // The text is encoded as ISO-8859-1, one byte per char. Chars above 255 cannot be kept as-is.
    super (SSH_MSG_CHANNEL_DATA);
    mRecipientChannel = channel;
    // ISO-8859-1 is a standard Java charset, so this catch should not fire. If it did, the data
    // would stay null. A null data argument throws NullPointerException, which this catch does not
    // handle.
    try {
      mChannelData = data.getBytes("iso8859-1");
    }
    catch (IOException e) {
    }
  }

  /**
   * Constructor for SSHMessage, to construct incoming messages
   */
  public SshMsgChannelData(ByteArrayReader bar) throws SSHMessageException {
    super (SSH_MSG_CHANNEL_DATA);
    try {
      // The recipient channel comes first, then the length-prefixed payload. A truncated payload
      // raises the exception below.
      mRecipientChannel = bar.readUINT32();
      mChannelData = bar.readBinaryString();
    }
    catch (IOException ioe) {
      throw new SSHMessageException ("Error in decrypting message");
    }
  }

  /**
   * This should decrypt this message type and return an instance of this class
   */
  public SSHMessage decryptMessage(ByteArrayReader pBar) {
    // Same layout as the reader constructor; on failure it logs and returns null.
    try {
      mRecipientChannel = pBar.readUINT32();
      mChannelData = pBar.readBinaryString();
    }
    catch (IOException ioe) {
      DeliveryUtil.log(this, "Error in decrypting message", 4, null);
      return null;
    }
    return this;
  }

  /**
   * This should include the type of the message byte also
   */
  public ByteArrayWriter constructByteArray() throws Exception {
    ByteArrayWriter baw = new ByteArrayWriter();
    baw.write(SSH_MSG_CHANNEL_DATA);
    baw.writeUINT32(mRecipientChannel);
    // Written with a length prefix, unlike SshChannelRequest's raw data append. For example, 3
    // bytes go out as 00 00 00 03 followed by the 3 bytes.
    baw.writeBinaryString(mChannelData);
    return baw;
  }

  /**
   * This should return the data the server sends back
   */
  public byte[] getChannelData() {
    // Returns the internal array directly, so changes by the caller alter this message.
    return mChannelData;
  }
}
