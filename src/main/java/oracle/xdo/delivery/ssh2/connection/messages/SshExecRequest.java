package oracle.xdo.delivery.ssh2.connection.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;

/**
 * This message is sent by the client channel to server channel,
 * informing the type of request.this is an exec request.
 * The message format is defined as described below:
 * CMD 62   RecvChannel 4  RequestType 4  WantReply 1(Bool)  Data 4(String)
 *
 */
public class SshExecRequest  extends SSHMessage {
    /**
     * Shares its type byte with the other channel requests; "exec" tells them apart.
     */
    private static final byte SSH_CHANNEL_REQUEST       = 98;//0x62
    private String mRequestType;
    private int mReceivingChannel;
    private boolean mWantReply;
    private String mCommand;

    /**
     * data is the command string sent to the remote side.
     */
    public SshExecRequest(int recvChannel, boolean pWantReply,
                            String data){
      super(SSH_CHANNEL_REQUEST);
      mReceivingChannel = recvChannel;
      mRequestType = "exec";
      mWantReply = pWantReply;
      mCommand = data;
    }

    public void constructMessage(ByteArrayReader bar) throws Exception {
    }

    @Override
    public SSHMessage decryptMessage(ByteArrayReader bar) {
       return null;
    }

    public ByteArrayWriter constructByteArray() throws Exception {
      ByteArrayWriter baw = new ByteArrayWriter();
      baw.write(SSH_CHANNEL_REQUEST);
      baw.writeInt(mReceivingChannel);
      baw.writeString(mRequestType);
      baw.writeBoolean(mWantReply);
      // With a null command the message ends right after the want-reply flag, with no command
      // string.
      if(mCommand != null) {
         baw.writeString(mCommand);
      }
      return baw;
    }

}
