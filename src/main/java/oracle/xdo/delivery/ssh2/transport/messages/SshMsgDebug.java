package oracle.xdo.delivery.ssh2.transport.messages;

import java.io.IOException;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.SSHMessageException;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;

/**
 * SSH_MSG_DEBUG: a message the peer may show.
 */
public class SshMsgDebug extends SSHMessage
{
  private static final int SSH_MSG_DEBUG = 4;

  private boolean mAlwaysDisplay;
  private String mMessage;
  private String mLanguage;

  public SshMsgDebug(ByteArrayReader pBar) throws SSHMessageException
  {
    super(SSH_MSG_DEBUG);
    if (decryptMessage(pBar) == null)
    {
      throw new SSHMessageException("Error in decrypting message");
    }
  }

  public SSHMessage decryptMessage(ByteArrayReader pBar)
  {
    try
    {
      mAlwaysDisplay = pBar.readBoolean();
      mMessage = pBar.readString();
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
    baw.write(SSH_MSG_DEBUG);
    baw.writeBoolean(mAlwaysDisplay);
    baw.writeString(mMessage);
    baw.writeString(mLanguage);
    return baw;
  }

  public boolean isAlwaysDisplay()
  {
    return mAlwaysDisplay;
  }

  public String getMessage()
  {
    return mMessage;
  }

  public String getLanguage()
  {
    return mLanguage;
  }
}
