package oracle.xdo.delivery.ssh2.connection.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;

/**
 * Outgoing-only request to deliver a signal to the remote session.
 */
public class SshSignalRequest extends SSHMessage
{
  //  byte      SSH_CHANNEL_REQUEST
  //  uint32    recipient channel
  //  string    "signal"
  //  boolean   FALSE
  //  string    signal name without the "SIG" prefix.

  //This message will request that the server send the signal 
  //to the process group running the session.  among the signals that must be understood are:
  //
  //  ABRT ALRM FPE HUP ILL INT KILL PIPE QUIT SEGV TERM USR1 USR2
  //
  //  Some systems may not implement signals, in which case they should 
  //  ignore this message.

  private static final byte SSH_CHANNEL_REQUEST = 98;

  private String  mRequestType;
  private int     mReceivingChannel;
  private boolean mWantReply;
  private String  mSignalName;

  /**
   * pWantReply is ignored: the reply flag is always false, matching the layout comment's fixed
   * FALSE.
   */
  public SshSignalRequest( int pRecvChannel,
                          boolean pWantReply,
                          String pSignalName)
  {
    super( SSH_CHANNEL_REQUEST);
    mReceivingChannel = pRecvChannel;
    mRequestType = "signal";
    mWantReply = false;
    mSignalName = pSignalName;
  }

  public void constructMessage( ByteArrayReader bar) throws Exception
  {
  }

  public SSHMessage decryptMessage( ByteArrayReader bar)
  {
    return null;
  }

  /**
   * The signal name is written as given, so callers pass it without the "SIG" prefix, for example
   * "TERM".
   */
  public ByteArrayWriter constructByteArray() throws Exception
  {
    ByteArrayWriter baw = new ByteArrayWriter();
    baw.write( SSH_CHANNEL_REQUEST);
    baw.writeInt( mReceivingChannel);
    baw.writeString( mRequestType);
    baw.writeBoolean( mWantReply);
    baw.writeString( mSignalName);

    return baw;
  }
}
