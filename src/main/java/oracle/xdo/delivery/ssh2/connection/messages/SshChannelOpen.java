/*
 * Builds an outgoing channel-open request from a channel type and three integers given to the
 * constructor. Only constructByteArray produces output; constructMessage does nothing and
 * decryptMessage returns null, so instances are for sending, not parsing.
 */
package oracle.xdo.delivery.ssh2.connection.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;

public class SshChannelOpen extends SSHMessage {
  private static final byte SSH_MSG_CHANNEL_OPEN    = 90;

  private String mChannelType;
  private int mSenderChannel;
  private int mInitialWindowSize;
  private int mMaxPacketSize;

  /**
   * Constructor for SSHMessage
   */
  public SshChannelOpen(String pChannelType, int pSenderChannel,
                    int pInitialWindowSize, int pMaxPacketSize) {
    super (SSH_MSG_CHANNEL_OPEN);
    mChannelType = pChannelType;
    mSenderChannel = pSenderChannel;
    mInitialWindowSize = pInitialWindowSize;
    mMaxPacketSize = pMaxPacketSize;

  }

  public void constructMessage(ByteArrayReader bar) throws Exception {
  }

  public SSHMessage decryptMessage(ByteArrayReader bar) {
    return null;
  }

  /**
   *  This should include the type of the message byte also
   */
  public ByteArrayWriter constructByteArray() throws Exception {
    // Write order here is the message layout: the type byte first, then the channel type string,
    // sender channel, initial window size and maximum packet size, so reordering these writes
    // changes the message.
    ByteArrayWriter baw = new ByteArrayWriter();
    baw.write(SSH_MSG_CHANNEL_OPEN);
    baw.writeString(mChannelType);
    baw.writeInt(mSenderChannel);
    baw.writeInt(mInitialWindowSize);
    baw.writeInt(mMaxPacketSize);
    return baw;

  }

}
