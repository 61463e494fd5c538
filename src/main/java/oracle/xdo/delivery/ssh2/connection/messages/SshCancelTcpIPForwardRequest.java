package oracle.xdo.delivery.ssh2.connection.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * This message asks the server to close down a forwarded tcp-ip port
 * The message format is defined as described below:
 * CMD 50  RequestType 2  WantReply 1(bool) BIND ADDR 4(String)
 * UnsignedInteger32 PortNumber 4
 */
public class SshCancelTcpIPForwardRequest  extends SSHMessage {
    /**
     * Type byte written first by constructByteArray and also passed to the superclass.
     */
    private static final byte SSH_MSG_GLOBAL_REQUEST    = 80;           // 0x50
    /**
     * Fixed request name; every instance sends the same string.
     */
    private String mRequestType = "cancel-tcpip-forward";
    private boolean mWantReply;
    private String mAddressToBind;
    private UnsignedInteger32 mPortNumber;

    /**
     * pData is the bind address and is written as a length-prefixed string ahead of the port.
     */
    public SshCancelTcpIPForwardRequest(boolean pWantReply,String pData,UnsignedInteger32 pPortNumber) {
        super(SSH_MSG_GLOBAL_REQUEST);
        mWantReply = pWantReply;
        mAddressToBind = pData;
        mPortNumber = pPortNumber;
    }

    public void constructMessage(ByteArrayReader bar) throws Exception {
    }

    @Override
    public SSHMessage decryptMessage(ByteArrayReader bar) {
        return null;
    }

    /**
     * Field order is the wire order: type byte, request name, want-reply flag, bind address, port.
     * Reordering these writes changes what the receiver parses.
     */
    public ByteArrayWriter constructByteArray() throws Exception {
      ByteArrayWriter baw = new ByteArrayWriter();
      baw.write(SSH_MSG_GLOBAL_REQUEST);
      baw.writeString(mRequestType);
      baw.writeBoolean(mWantReply);
      baw.writeString(mAddressToBind);
      // The port is carried as an UnsignedInteger32, so values above Integer.MAX_VALUE can be
      // written.
      baw.writeUINT32(mPortNumber);
      return baw;
    }

}
