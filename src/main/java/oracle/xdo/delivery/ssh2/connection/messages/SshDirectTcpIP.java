/*
 * Builds an outgoing channel-open request whose channel type is fixed to "direct-tcpip", carrying
 * the sender channel, window and packet limits, a target host and port, and the originator's
 * address and port. Every value comes from the constructor and is written only by
 * constructByteArray; constructMessage does nothing and decryptMessage returns null, so the class
 * is for sending only.
 */
package oracle.xdo.delivery.ssh2.connection.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

public class SshDirectTcpIP  extends SSHMessage {
    private static final byte SSH_MSG_CHANNEL_OPEN    = 90;
    /**
     * Not set by the constructor; constructByteArray writes this value as the channel type right
     * after the message type byte.
     */
    private String mChannelType = "direct-tcpip";
    private UnsignedInteger32 mSenderChannel;
    private UnsignedInteger32 mInitialWindowSize;
    private UnsignedInteger32 mMaximumPacketSize;
    private String mHost;
    private UnsignedInteger32 mPort;
    private String mOriginatorIPAddress;
    private UnsignedInteger32 mOriginatorPort;


    public SshDirectTcpIP(UnsignedInteger32 pSndChannel,
                          UnsignedInteger32 pInitialWindowSize,
                          UnsignedInteger32 pMaximumPacketSize,
                          String pAddressConnected,
                          UnsignedInteger32 pPortConnected,
                          String pOriginatorIPAddress,
                          UnsignedInteger32 pOriginatorPort){
      super(SSH_MSG_CHANNEL_OPEN);
      mSenderChannel = pSndChannel;
      mInitialWindowSize = pInitialWindowSize;
      mMaximumPacketSize = pMaximumPacketSize;
      mHost = pAddressConnected;
      mPort = pPortConnected;
      mOriginatorIPAddress = pOriginatorIPAddress;
      mOriginatorPort = pOriginatorPort;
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
        // After the type byte and channel type, the remaining fields go out in the same order as
        // the constructor's parameters, and every number goes through writeUINT32 rather than
        // writeInt.
        ByteArrayWriter baw = new ByteArrayWriter();
        baw.write(SSH_MSG_CHANNEL_OPEN);

        baw.writeString(mChannelType);
        baw.writeUINT32(mSenderChannel);
        baw.writeUINT32(mInitialWindowSize);
        baw.writeUINT32(mMaximumPacketSize);
        baw.writeString(mHost);
        baw.writeUINT32(mPort);
        baw.writeString(mOriginatorIPAddress);
        baw.writeUINT32(mOriginatorPort);

        return baw;
      }
}
