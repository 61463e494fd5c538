/*
 * Encodes a terminal window-change notice for one channel as an SSH channel-request message. The
 * constructor fixes the request name and sets want-reply to false. constructByteArray writes the
 * channel, the name, the flag and the four size values in a fixed order.
 */
package oracle.xdo.delivery.ssh2.connection.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

public class SshWindowChangeRequest
    extends SSHMessage
{
    private static final byte SSH_CHANNEL_REQUEST = 0x62; // 98

    private String mRequestType;
    private int mReceivingChannel;
    private boolean mWantReply;
    private UnsignedInteger32 mWidth;
    private UnsignedInteger32 mHeight;
    private UnsignedInteger32 mWidthPixels;
    private UnsignedInteger32 mHeightPixels;

    public SshWindowChangeRequest(
        int pRecvChannel,
        UnsignedInteger32 pWidth,
        UnsignedInteger32 pHeight,
        UnsignedInteger32 pWidthPixels,
        UnsignedInteger32 pHeightPixels
        )
    {
        super( SSH_CHANNEL_REQUEST );

        // This is the channel number the request is addressed to. It is written as a 4-byte
        // integer straight after the message code.
        mReceivingChannel = pRecvChannel;
        mRequestType = "window-change";
        mWantReply = false;
        mWidth = pWidth;
        mHeight = pHeight;
        mWidthPixels = pWidthPixels;
        mHeightPixels = pHeightPixels;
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

        // Every field is positional, so inserting, dropping or moving a write changes what the
        // peer reads for every later field.
        baw.writeInt(mReceivingChannel);
        baw.writeString(mRequestType);
        baw.writeBoolean(mWantReply);
        // Columns and rows come before pixel width and height. Each is written as an unsigned
        // 32-bit value, in the order the peer decodes them.
        baw.writeUINT32(mWidth);
        baw.writeUINT32(mHeight);
        baw.writeUINT32(mWidthPixels);
        baw.writeUINT32(mHeightPixels);

        return baw;
    }
}
