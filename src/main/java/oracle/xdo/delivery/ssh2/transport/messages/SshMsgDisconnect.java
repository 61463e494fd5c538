package oracle.xdo.delivery.ssh2.transport.messages;

import java.io.IOException;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.SSHMessageException;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;

/**
 * SSH_MSG_DISCONNECT: reason code, description and language tag.
 */
public class SshMsgDisconnect extends SSHMessage
{
  private static final int SSH_MSG_DISCONNECT = 1;

  private int mReasonCode;
  private String mDescription;
  private String mLanguage;

  public SshMsgDisconnect(int pReasonCode, String pDescription, String pLanguage)
  {
    super(SSH_MSG_DISCONNECT);
    mReasonCode = pReasonCode;
    mDescription = pDescription;
    mLanguage = pLanguage;
  }

  public SshMsgDisconnect(ByteArrayReader pBar) throws SSHMessageException
  {
    super(SSH_MSG_DISCONNECT);
    if (decryptMessage(pBar) == null)
    {
      throw new SSHMessageException("Error in decrypting message");
    }
  }

  public SSHMessage decryptMessage(ByteArrayReader pBar)
  {
    try
    {
      mReasonCode = (int) pBar.readInt();
      mDescription = pBar.readString();
      mLanguage = pBar.readString();
    }
    catch (IOException e)
    {
      return null;
    }
    return this;
  }

  public ByteArrayWriter constructByteArray() throws Exception
  {
    ByteArrayWriter baw = new ByteArrayWriter();
    baw.write(SSH_MSG_DISCONNECT);
    baw.writeInt(mReasonCode);
    baw.writeString(mDescription);
    baw.writeString(mLanguage);
    return baw;
  }

  public int getReasonCode()
  {
    return mReasonCode;
  }

  public String getDescription()
  {
    return mDescription;
  }

  public String getLanguage()
  {
    return mLanguage;
  }
}
