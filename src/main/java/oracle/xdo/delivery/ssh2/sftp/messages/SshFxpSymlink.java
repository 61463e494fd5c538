package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * Creates a symbolic link. The target path goes first, then the link path: the order OpenSSH's
 * server reads (the reverse of the protocol draft's wording).
 */
public class SshFxpSymlink extends SSHMessage
{
  private static final int SSH_FXP_SYMLINK = 20;

  private UnsignedInteger32 mRequestID;
  private String mLinkPath;
  private String mTargetPath;

  /**
   * The parameters come in link, target order, but the wire order is target then link.
   */
  public SshFxpSymlink(UnsignedInteger32 pReqID, String pLinkPath, String pTargetPath)
  {
    super(SSH_FXP_SYMLINK);
    mRequestID = pReqID;
    mLinkPath = pLinkPath;
    mTargetPath = pTargetPath;
  }

  public SSHMessage decryptMessage(ByteArrayReader pBar)
  {
    return null;
  }

  public ByteArrayWriter constructByteArray() throws Exception
  {
    ByteArrayWriter baw = new ByteArrayWriter();

    baw.write(SSH_FXP_SYMLINK);
    baw.writeUINT32(mRequestID);
    // Swapping these two writes would reverse which path becomes the link on servers that read
    // target first.
    baw.writeString(mTargetPath);
    baw.writeString(mLinkPath);

    return baw;
  }
}
