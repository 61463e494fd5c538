/*
 * Encodes an X11-forwarding request for a channel as an SSH channel-request message. The
 * constructor sets the fields, and constructByteArray writes them in protocol order: channel,
 * request name, want-reply, single-connection flag, authentication protocol, cookie and screen
 * number.
 */
package oracle.xdo.delivery.ssh2.connection.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

public class SshX11ForwardingRequest
    extends SSHMessage
{
    private static final byte SSH_CHANNEL_REQUEST = 0x62; // 98

    private String mRequestType;
    private int mReceivingChannel;
    private boolean mWantReply;
    private boolean mSingleConnection;
    private String mX11AuthenticationProtocol;
    private String mX11AuthenticationCookie;
    private UnsignedInteger32 mX11ScreenNumber;

    public SshX11ForwardingRequest(
        int pRecvChannel,
        String pReqType,
        boolean pWantReply,
        boolean pSingleConnection,
        String pX11AuthenticationProtocol,
        String pX11AuthenticationCookie,
        UnsignedInteger32 pX11ScreenNumber
        )
    {
        super( SSH_CHANNEL_REQUEST );

        mReceivingChannel = pRecvChannel;
        mRequestType = "x11-req";
        mWantReply = pWantReply;
        // When this is true, the request asks for a single X11 connection to be forwarded on this
        // channel rather than several.
        mSingleConnection = pSingleConnection;
        mX11AuthenticationProtocol = pX11AuthenticationProtocol;
        mX11AuthenticationCookie = pX11AuthenticationCookie;
        mX11ScreenNumber = pX11ScreenNumber;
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

        baw.write(SSH_CHANNEL_REQUEST);

        // The peer decodes these values strictly by position, so adding or moving a write changes
        // the wire format for every field after it.
        baw.writeInt(mReceivingChannel);
        baw.writeString(mRequestType);
        baw.writeBoolean(mWantReply);
        baw.writeBoolean(mSingleConnection);
        // The authentication protocol name and the cookie are both written with writeString, in
        // exactly the form the caller supplied.
        baw.writeString(mX11AuthenticationProtocol);
        baw.writeString(mX11AuthenticationCookie);
        // The screen number ends the message as an unsigned 32-bit value.
        baw.writeUINT32(mX11ScreenNumber);

        return baw;
    }
}
