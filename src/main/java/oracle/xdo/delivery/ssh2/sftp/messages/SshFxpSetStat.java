/*
 * Builds the SFTP SSH_FXP_SETSTAT request. The constructor keeps the request id, path and
 * attributes, and constructByteArray writes the type byte, id and path string followed by the
 * attribute bytes.
 */
package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.sftp.FileAttributes;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * Sets the attributes (permissions, times) of a path.
 */
public class SshFxpSetStat extends SSHMessage
{
  private static final int SSH_FXP_SETSTAT = 9;

  private UnsignedInteger32 mRequestID;
  private String mAbsolutePath;
  private FileAttributes mFileAttributes;

  public SshFxpSetStat(UnsignedInteger32 pReqID, String pPath, FileAttributes pAttrs)
  {
    super(SSH_FXP_SETSTAT);
    mRequestID = pReqID;
    mAbsolutePath = pPath;
    // A null pAttrs becomes an empty FileAttributes, so the serialization step always has an
    // object to call toByteArray on.
    mFileAttributes = pAttrs == null ? new FileAttributes() : pAttrs;
  }

  public SSHMessage decryptMessage(ByteArrayReader pBar)
  {
    return null;
  }

  public ByteArrayWriter constructByteArray() throws Exception
  {
    ByteArrayWriter baw = new ByteArrayWriter();

    baw.write(SSH_FXP_SETSTAT);
    baw.writeUINT32(mRequestID);
    baw.writeString(mAbsolutePath);
    // The attribute bytes come right after the path, with no length prefix of their own.
    baw.write(mFileAttributes.toByteArray());

    return baw;
  }
}
