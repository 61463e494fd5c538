package oracle.xdo.delivery.ssh2.connection.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;

/**
 * This message is sent by the client channel to server channel,
 * informing the type of request.this is an env varible passing request.
 * the message format is defined as described below:
 * CMD 62  RecvChannel 4  RequestType 3  WantReply 1(Bool)  VarName 4(String)
 * VarValue 4(String)
 *
 */
public class SshEnvVariablePassingRequest  extends SSHMessage {
    /**
     * The request type string "env" is set in the constructor, not passed in.
     */
    private static final byte SSH_CHANNEL_REQUEST       = 98; // 0x62
    private String mRequestType;
    private int mReceivingChannel;
    private boolean mWantReply;
    private String mVariableName;
    private String mVariableValue;
    /**
     * Sends one variable per message; several variables need several instances.
     */
    public SshEnvVariablePassingRequest(int pRecvChannel, boolean pWantReply, 
                                        String pVariableName,String pVariableValue){
      super(SSH_CHANNEL_REQUEST);
      mReceivingChannel = pRecvChannel;
      mRequestType = "env";
      mWantReply = pWantReply;
      mVariableName = pVariableName;
      mVariableValue = pVariableValue;
    }

    public void constructMessage(ByteArrayReader bar) throws Exception {
    }

    @Override
    public SSHMessage decryptMessage(ByteArrayReader bar) {
       return null;
    }

    /**
     * Wire order: type, recipient channel, "env", flag, name, value.
     */
    public ByteArrayWriter constructByteArray() throws Exception {
      ByteArrayWriter baw = new ByteArrayWriter();
      baw.write(SSH_CHANNEL_REQUEST);
      baw.writeInt(mReceivingChannel);
      baw.writeString(mRequestType);
      baw.writeBoolean(mWantReply);
      // Both the name and the value are written as length-prefixed strings in this order.
      baw.writeString(mVariableName);
      baw.writeString(mVariableValue);      
      return baw;
    }
}
