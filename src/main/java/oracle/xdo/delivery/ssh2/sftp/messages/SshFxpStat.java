/*
 * Builds the SFTP SSH_FXP_STAT request. The constructor keeps the request id and path, and
 * constructByteArray writes the type byte, id and path string and nothing else.
 */
package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * Asks the attributes of a path, following symbolic links; the answer is SSH_FXP_ATTRS or SSH_FXP_STATUS.
 */
public class SshFxpStat extends SSHMessage
{
  /**
   * Type 17 is STAT, which follows links; LSTAT, type 7, would not follow them.
   */
  private static final int SSH_FXP_STAT = 17;

  private UnsignedInteger32 mRequestID;
  private String mAbsolutePath;

  public SshFxpStat(UnsignedInteger32 pReqID, String pPath)
  {
    super(SSH_FXP_STAT);
    mRequestID = pReqID;
    mAbsolutePath = pPath;
  }

  public SSHMessage decryptMessage(ByteArrayReader pBar)
  {
    return null;
  }

  public ByteArrayWriter constructByteArray() throws Exception
  {
    ByteArrayWriter baw = new ByteArrayWriter();

    baw.write(SSH_FXP_STAT);
    baw.writeUINT32(mRequestID);
    baw.writeString(mAbsolutePath);

    return baw;
  }
}
