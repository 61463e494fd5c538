/*
 * Builds an outgoing channel-open request of type "forwarded-tcpip" carrying the sender channel,
 * window and packet limits, the address and port that were connected, and the originator's address
 * and port. constructByteArray is the only method that produces output; constructMessage does
 * nothing and decryptMessage returns null, so instances are for sending only.
 */
package oracle.xdo.delivery.ssh2.connection.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

public class SshForwardedTcpIp  extends SSHMessage {
    private static final byte SSH_MSG_CHANNEL_OPEN    = 90;
    /**
     * The channel type written is this initializer value, placed right after the message type
     * byte.
     */
    private String mChannelType = "forwarded-tcpip";
    private UnsignedInteger32 mSenderChannel;
    private UnsignedInteger32 mInitialWindowSize;
    private UnsignedInteger32 mMaximumPacketSize;
    private String mAddressConnected;
    private UnsignedInteger32 mPortConnected;
    private String mOriginatorIPAddress;
    private UnsignedInteger32 mOriginatorPort;

    public SshForwardedTcpIp(String pChannelType,
                             UnsignedInteger32 pSndChannel,
                             UnsignedInteger32 pInitialWindowSize,
                             UnsignedInteger32 pMaximumPacketSize,
                             String pAddressConnected,
                             UnsignedInteger32 pPortConnected,
                             String pOriginatorIPAddress,
                             UnsignedInteger32 pOriginatorPort) {
      super(SSH_MSG_CHANNEL_OPEN);      
      mSenderChannel = pSndChannel;
      mInitialWindowSize = pInitialWindowSize;
      mMaximumPacketSize = pMaximumPacketSize;
      mAddressConnected = pAddressConnected;
      mPortConnected = pPortConnected;
      mOriginatorIPAddress = pOriginatorIPAddress;
      mOriginatorPort = pOriginatorPort;
    }

    public void constructMessage(ByteArrayReader bar) throws Exception {
    }

    public  SSHMessage decryptMessage(ByteArrayReader bar) {
      return null;
    }

    /**
     *  This should include the type of the message byte also
     */
    public ByteArrayWriter constructByteArray() throws Exception {
      // Write order is the message layout: after the type byte and channel type come sender
      // channel, initial window size, maximum packet size, connected address, connected port,
      // originator address and originator port, with every number written by writeUINT32.
      ByteArrayWriter baw = new ByteArrayWriter();
      baw.write(SSH_MSG_CHANNEL_OPEN);

      baw.writeString(mChannelType);
      baw.writeUINT32(mSenderChannel);
      baw.writeUINT32(mInitialWindowSize);
      baw.writeUINT32(mMaximumPacketSize);
      baw.writeString(mAddressConnected);
      baw.writeUINT32(mPortConnected);
      baw.writeString(mOriginatorIPAddress);
      baw.writeUINT32(mOriginatorPort);

      return baw;

    }



}
