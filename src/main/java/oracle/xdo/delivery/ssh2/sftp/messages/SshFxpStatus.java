/*
 * Parses an SFTP SSH_FXP_STATUS reply from a reader positioned after the type byte. It reads the
 * request id, the status code and an optional message, which callers read through getStatusCode
 * and getMessage, and constructByteArray writes the same fields back.
 */
package oracle.xdo.delivery.ssh2.sftp.messages;

import java.io.IOException;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.SSHMessageException;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * The result of a request: a status code (0 OK, 1 EOF, 2 no such file, 3 permission denied,
 * 4 failure, ...) and a message.
 */
public class SshFxpStatus extends SSHMessage
{
  private static final int SSH_FXP_STATUS = 101;

  /**
   * Only OK and EOF are named here; all other codes reach callers as plain ints from
   * getStatusCode.
   */
  public static final int SSH_FX_OK = 0;
  public static final int SSH_FX_EOF = 1;

  private UnsignedInteger32 mRequestID;
  private int mStatusCode;
  private String mMessage;

  public SshFxpStatus(ByteArrayReader pBar) throws SSHMessageException
  {
    super(SSH_FXP_STATUS);
    try
    {
      mRequestID = pBar.readUINT32();
      // The value from readInt is cast to int, since status codes are small.
      mStatusCode = (int) pBar.readInt();
      // Servers of protocol version 3 may leave out the message.
      mMessage = pBar.available() > 0 ? pBar.readString() : "";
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
    baw.write(SSH_FXP_STATUS);
    baw.writeUINT32(mRequestID);
    baw.writeInt(mStatusCode);
    baw.writeString(mMessage);
    // The trailing empty string fills the language tag field that follows the message.
    baw.writeString("");
    return baw;
  }

  public int getStatusCode()
  {
    return mStatusCode;
  }

  public String getMessage()
  {
    return mMessage;
  }
}
