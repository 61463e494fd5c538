/*
 * Builds the SFTP SSH_FXP_REMOVE request for one path. The constructor keeps the request id and
 * path, and constructByteArray emits only the type byte, the id and the path string.
 */
package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * Removes a file.
 */
public class SshFxpRemove extends SSHMessage
{
  private static final int SSH_FXP_REMOVE = 13;

  private UnsignedInteger32 mRequestID;
  private String mAbsolutePath;

  public SshFxpRemove(UnsignedInteger32 pReqID, String pPath)
  {
    super(SSH_FXP_REMOVE);
    mRequestID = pReqID;
    mAbsolutePath = pPath;
  }

  public SSHMessage decryptMessage(ByteArrayReader pBar)
  {
    return null;
  }

  /**
   * The server echoes this request id in its SSH_FXP_STATUS answer.
   */
  public ByteArrayWriter constructByteArray() throws Exception
  {
    ByteArrayWriter baw = new ByteArrayWriter();

    baw.write(SSH_FXP_REMOVE);
    baw.writeUINT32(mRequestID);
    baw.writeString(mAbsolutePath);

    return baw;
  }
}
