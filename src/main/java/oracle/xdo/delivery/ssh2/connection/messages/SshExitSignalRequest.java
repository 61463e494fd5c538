/*
 * Builds an outgoing "exit-signal" channel request for one recipient channel, carrying a signal
 * name, a core-dumped flag, an error message and a language tag. Values are fixed at construction
 * and written only by constructByteArray; constructMessage does nothing and decryptMessage returns
 * null.
 */
package oracle.xdo.delivery.ssh2.connection.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;

/**
 * Channel request reporting that the remote process exited on a signal.
 * WantReply is always sent as false.
 */
public class SshExitSignalRequest  extends SSHMessage {
    private static final byte SSH_CHANNEL_REQUEST       = 98;// 0x62
    private String mRequestType;
    private int mReceivingChannel;
    private boolean mWantReply;
    private String mSignalName;
    private boolean mCoreDumped;
    private String mErrorMsg;
    private String mLang;

    public SshExitSignalRequest(int pRecvChannel,boolean pWantReply,String pSignalName,boolean pCoreDumped, String pErrorMsg, String pLang){
      super(SSH_CHANNEL_REQUEST);
      mReceivingChannel = pRecvChannel;
      mRequestType = "exit-signal";
      mWantReply = false;
      mSignalName = pSignalName;
      mCoreDumped = pCoreDumped;
      mErrorMsg = pErrorMsg;
      mLang = pLang;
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
      // The signal-specific fields follow the shared channel-request header of type byte, channel,
      // request type and reply flag; the core-dumped boolean sits between the signal name and the
      // error message, so keep the strings on either side of it.
      baw.writeString(mSignalName);
      baw.writeBoolean(mCoreDumped);
      baw.writeString(mErrorMsg);
      baw.writeString(mLang);
      return baw;
    }


}
