/*
 * Builds the SFTP SSH_FXP_OPEN request. The constructor keeps the request id, path and open flags,
 * and constructByteArray writes the type byte, id, path, the flags as one 32-bit word, and then an
 * attribute block.
 */
package oracle.xdo.delivery.ssh2.sftp.messages;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.sftp.FileAttributes;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;

/**
 * Opens a file; the answer is SSH_FXP_HANDLE or SSH_FXP_STATUS.
 */
public class SshFxpOpen extends SSHMessage
{
  private static final int SSH_FXP_OPEN = 3;

  /**
   * These are bit flags that are ORed into pFlags; for example, FXF_WRITE | FXF_CREAT | FXF_TRUNC
   * is 0x02 | 0x08 | 0x10 = 0x1A.
   */
  public static final int FXF_READ = 0x01;
  public static final int FXF_WRITE = 0x02;
  public static final int FXF_CREAT = 0x08;
  public static final int FXF_TRUNC = 0x10;

  private UnsignedInteger32 mRequestID;
  private String mAbsolutePath;
  private int mFlags;

  public SshFxpOpen(UnsignedInteger32 pReqID, String pPath, int pFlags)
  {
    super(SSH_FXP_OPEN);
    mRequestID = pReqID;
    mAbsolutePath = pPath;
    mFlags = pFlags;
  }

  public SSHMessage decryptMessage(ByteArrayReader pBar)
  {
    return null;
  }

  public ByteArrayWriter constructByteArray() throws Exception
  {
    ByteArrayWriter baw = new ByteArrayWriter();

    baw.write(SSH_FXP_OPEN);
    baw.writeUINT32(mRequestID);
    baw.writeString(mAbsolutePath);
    baw.writeInt(mFlags);
    // Every open request carries an attribute block, and here a fresh FileAttributes is sent
    // whatever the flags are.
    baw.write(new FileAttributes().toByteArray());

    return baw;
  }
}
