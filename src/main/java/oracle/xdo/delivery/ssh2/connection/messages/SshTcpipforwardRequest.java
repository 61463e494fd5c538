/*
 * Encodes a TCP/IP port-forwarding request as an SSH global-request message. The constructor
 * stores the bind address and port, and constructByteArray writes them after the message code, the
 * request name and the want-reply flag.
 */
package oracle.xdo.delivery.ssh2.connection.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * Builds a "tcpip-forward" request, written as a global-request message; only encoding is
 * supported.
 */
public class SshTcpipforwardRequest
    extends SSHMessage
{
    private static final byte SSH_CHANNEL_REQUEST = 0x62; // 98
    private static final byte SSH_MSG_GLOBAL_REQUEST = 0x50; // 80

    private String mRequestType = "tcpip-forward";
    private boolean mWantReply = false;
    private String mAddressToBindTo;
    private UnsignedInteger32 mPortNumber;

    public SshTcpipforwardRequest(
        boolean pWantReply,
        String pAddressToBindTo,
        UnsignedInteger32 pExitStatus
        )
    {
        super( SSH_MSG_GLOBAL_REQUEST );

        mAddressToBindTo = pAddressToBindTo;
        // The third constructor argument is encoded as the port number and follows the bind
        // address.
        mPortNumber = pExitStatus;

    }

    public void constructMessage(ByteArrayReader bar)
        throws Exception {
        // Not implemented.
    }

    @Override
    public SSHMessage decryptMessage(ByteArrayReader pReader)
    {
        return null;
        // Not implemented.
    }

    @Override
    public ByteArrayWriter constructByteArray()
        throws Exception
    {
        ByteArrayWriter baw = new ByteArrayWriter();

        // The peer decodes by position: code, request name, want-reply, address, then the port as
        // an unsigned 32-bit value. Reordering these writes changes the wire format and breaks
        // decoding.
        baw.write(SSH_MSG_GLOBAL_REQUEST);

        baw.writeString(mRequestType);
        baw.writeBoolean(mWantReply);
        baw.writeString(mAddressToBindTo);
        baw.writeUINT32(mPortNumber);

        return baw;
    }
}
