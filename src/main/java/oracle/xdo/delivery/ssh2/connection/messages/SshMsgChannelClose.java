package oracle.xdo.delivery.ssh2.connection.messages;

import java.io.IOException;

import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.SSHMessageException;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * Channel close message; it carries only the recipient channel number.
 */
public class SshMsgChannelClose extends SSHMessage {
  private static final byte SSH_MSG_CHANNEL_CLOSE    = 97;

  private UnsignedInteger32 mRecipientChannel;

  /**
   * Constructor for an empty instance
   */
  public SshMsgChannelClose() {
    super(SSH_MSG_CHANNEL_CLOSE);
  }

  /**
   * Constructor for SSHMessage
   */
  public SshMsgChannelClose(UnsignedInteger32 channel) {
    super (SSH_MSG_CHANNEL_CLOSE);
    mRecipientChannel = channel;
  }

 /**
   * Constructor for SSHMessage, to construct incoming messages
   */
  public SshMsgChannelClose(ByteArrayReader pBar) throws SSHMessageException {
    super(SSH_MSG_CHANNEL_CLOSE);
    try {
      mRecipientChannel = pBar.readUINT32();
    }
    catch (IOException ioe) {
      // The original IOException is not kept as a cause.
      throw new SSHMessageException ("Error in decrypting message");
    }
  }

  /**
   * This should decrypt this message type and return an instance of this class
   */
  public SSHMessage decryptMessage(ByteArrayReader pBar) {
    try {
      mRecipientChannel = pBar.readUINT32();
    }
    catch (IOException ioe) {
      DeliveryUtil.log(this, "Error in decrypting message", 4, null);
      return null;
    }
    // Returns the same instance that was filled, not a new object.
    return this;
  }

  /**
   * This should include the type of the message byte also
   */
  public ByteArrayWriter constructByteArray() throws Exception {
    // Type byte, then the 4-byte channel number.
    ByteArrayWriter baw = new ByteArrayWriter();
    baw.write(SSH_MSG_CHANNEL_CLOSE);
    baw.writeUINT32 (mRecipientChannel);
    return baw;
  }

}
