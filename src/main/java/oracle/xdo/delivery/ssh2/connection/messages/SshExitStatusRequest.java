package oracle.xdo.delivery.ssh2.connection.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * This message is sent by the client channel to server channel,
 * informing the type of request.this is an exit status request.
 * the message format is defined as described below:
 * CMD 62  RecvChannel 4  RequestType 11  WantReply 1(Bool)  Data UnsignedInteger32
 *
 */
public class SshExitStatusRequest  extends SSHMessage {
    /**
     * Exit-status request carrying the remote process's exit code.
     */
    private static final byte SSH_CHANNEL_REQUEST       = 98;//0x62
    private String mRequestType;
    private int mReceivingChannel;
    private boolean mWantReply;
    private UnsignedInteger32 mExitStatus; 

    /**
     * pWantReply is accepted but ignored; the flag below is always false.
     */
    public SshExitStatusRequest(int pRecvChannel, boolean pWantReply, 
                                UnsignedInteger32 pExitStatus){
      super(SSH_CHANNEL_REQUEST);
      mReceivingChannel = pRecvChannel;
      mRequestType = "exit-status";
      mWantReply = false;
      // An UnsignedInteger32 holds the status, so codes up to 2^32-1 can be sent.
      mExitStatus = pExitStatus;
    }
    
    public void constructMessage(ByteArrayReader bar) throws Exception {
    }

    @Override
    public SSHMessage decryptMessage(ByteArrayReader bar) {
       return null;
    }

    /**
     * Wire order: type, channel, "exit-status", flag, 4-byte status.
     */
    public ByteArrayWriter constructByteArray() throws Exception {
      ByteArrayWriter baw = new ByteArrayWriter();
      baw.write(SSH_CHANNEL_REQUEST);
      baw.writeInt(mReceivingChannel);
      baw.writeString(mRequestType);
      baw.writeBoolean(mWantReply);
      baw.writeUINT32(mExitStatus);      
      return baw;
    }

  }
