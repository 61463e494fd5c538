/*
 * Parses an SFTP SSH_FXP_VERSION reply: the constructor reads one 32-bit version word from a
 * reader positioned after the type byte, and getVersion returns that word.
 */
package oracle.xdo.delivery.ssh2.sftp.messages;

import java.io.IOException;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.SSHMessageException;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;

/**
 * The server's answer to SSH_FXP_INIT: the protocol version it speaks (extensions after it are
 * not read).
 */
public class SshFxpVersion extends SSHMessage
{
  /**
   * Type 2 is the server's reply; the client's SSH_FXP_INIT is type 1.
   */
  private static final int SSH_FXP_VERSION = 2;

  private long mVersion;

  public SshFxpVersion(ByteArrayReader pBar) throws SSHMessageException
  {
    super(SSH_FXP_VERSION);
    try
    {
      mVersion = pBar.readInt();
    }
    catch (IOException e)
    {
      throw new SSHMessageException("Error in decrypting message");
    }
  }

  public SSHMessage decryptMessage(ByteArrayReader pBar)
  {
    return null;
  }

  public ByteArrayWriter constructByteArray() throws Exception
  {
    ByteArrayWriter baw = new ByteArrayWriter();
    baw.write(SSH_FXP_VERSION);
    // The version goes back out as one 32-bit word after the type byte, mirroring what the
    // constructor reads.
    baw.writeInt(mVersion);
    return baw;
  }

  public long getVersion()
  {
    return mVersion;
  }
}
