package oracle.xdo.delivery.ssh2.connection.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;

/**
 * This message is sent by the client channel to server channel,
 * informing the type of request.this is a flow control request.
 * The message format is defined as described below:
 * CMD 62  RecvChannel 4  RequestType 8  WantReply 1(Bool) CanClientDoFlowControl 1(Bool)
 *
 */
public class SshFlowControlRequest  extends SSHMessage {
    /**
     * "xon-xoff" channel request; both booleans are fixed false.
     */
    private static final byte SSH_CHANNEL_REQUEST       = 98;//0x62
    private String mRequestType;
    private int mReceivingChannel;
    private boolean mWantReply;
    private boolean mCanClientDoFlowControl; 

    /**
     * pWantReply is accepted but not used.
     */
    public SshFlowControlRequest(int pRecvChannel, boolean pWantReply){
      super(SSH_CHANNEL_REQUEST);
      mReceivingChannel = pRecvChannel;
      mRequestType = "xon-xoff";
      mWantReply = false;
      // Always false, so the client never offers to handle flow control.
      mCanClientDoFlowControl = false;
    }
    
    public void constructMessage(ByteArrayReader bar) throws Exception {
    }

    @Override
    public SSHMessage decryptMessage(ByteArrayReader bar) {
       return null;
    }

    /**
     * Wire order: type, channel, "xon-xoff", want-reply flag, flow-control flag; each boolean is
     * one byte.
     */
    public ByteArrayWriter constructByteArray() throws Exception {
      ByteArrayWriter baw = new ByteArrayWriter();
      baw.write(SSH_CHANNEL_REQUEST);
      baw.writeInt(mReceivingChannel);
      baw.writeString(mRequestType);
      baw.writeBoolean(mWantReply);
      baw.writeBoolean(mCanClientDoFlowControl);
      return baw;
    }
}
