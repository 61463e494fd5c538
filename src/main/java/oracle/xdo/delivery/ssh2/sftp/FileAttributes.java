/*
 * Models SFTP file attributes as optional fields whose presence is marked by bits in one flags
 * word. The reading constructor reads a field only when its bit is set, in the fixed wire order,
 * so the reader stays aligned for whatever follows. Setters store a field and also set its bit,
 * and toByteArray writes the flags and then each non-null field in that same order. isDirectory
 * and toString read the file-type and permission bits from the same permissions value.
 */
package oracle.xdo.delivery.ssh2.sftp;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger32;
import oracle.xdo.delivery.ssh2.util.UnsignedInteger64;

/**
 * The ATTRS of SFTP version 3: a flags word telling which of size, owner, permissions, times and
 * extensions follow.
 */
public class FileAttributes
{
  public static final int SSH_FILEXFER_ATTR_SIZE = 0x00000001;
  public static final int SSH_FILEXFER_ATTR_UIDGID = 0x00000002;
  public static final int SSH_FILEXFER_ATTR_PERMISSIONS = 0x00000004;
  public static final int SSH_FILEXFER_ATTR_ACMODTIME = 0x00000008;
  /**
   * As an int this constant is negative, so it is masked to a long before it is tested against
   * mFlags.
   */
  public static final int SSH_FILEXFER_ATTR_EXTENDED = 0x80000000;

  /**
   * Tells which of the fields below are present; the reading constructor and the setters keep it
   * in line with the non-null fields.
   */
  private long mFlags;
  private UnsignedInteger64 mSize;
  private UnsignedInteger32 mUid;
  private UnsignedInteger32 mGid;
  private UnsignedInteger32 mPermissions;
  private UnsignedInteger32 mAtime;
  private UnsignedInteger32 mMtime;
  /**
   * Insertion order is kept, so toByteArray writes the extension pairs back in the order they were
   * read; a repeated name keeps its first position and takes the last value.
   */
  private Map<String, byte[]> mExtended = new LinkedHashMap<String, byte[]>();

  public FileAttributes()
  {
  }

  /**
   * Reads ATTRS from the reader's position.
   */
  public FileAttributes(ByteArrayReader pBar) throws IOException
  {
    mFlags = pBar.readInt();
    // Each field is read only when its bit is set and in this order; reading one out of turn would
    // shift every later field onto the wrong bytes.
    if ((mFlags & SSH_FILEXFER_ATTR_SIZE) != 0)
    {
      mSize = pBar.readUINT64();
    }
    if ((mFlags & SSH_FILEXFER_ATTR_UIDGID) != 0)
    {
      mUid = pBar.readUINT32();
      mGid = pBar.readUINT32();
    }
    if ((mFlags & SSH_FILEXFER_ATTR_PERMISSIONS) != 0)
    {
      mPermissions = pBar.readUINT32();
    }
    if ((mFlags & SSH_FILEXFER_ATTR_ACMODTIME) != 0)
    {
      mAtime = pBar.readUINT32();
      mMtime = pBar.readUINT32();
    }
    // Masked to 2147483648L, so only bit 31 is tested and not a sign-extended value.
    if ((mFlags & (SSH_FILEXFER_ATTR_EXTENDED & 0xFFFFFFFFL)) != 0)
    {
      // The number of name/data string pairs that follow; zero adds nothing.
      long count = pBar.readInt();
      for (long i = 0; i < count; i++)
      {
        mExtended.put(pBar.readString(), pBar.readBinaryString());
      }
    }
  }

  /**
   * Permission bits, e.g. 0644; the file type bits a server sends along are kept.
   */
  public void setPermissions(UnsignedInteger32 pPermissions)
  {
    mPermissions = pPermissions;
    // The bit has to be set as well so that the peer reading the flags knows a permissions field
    // follows.
    mFlags |= SSH_FILEXFER_ATTR_PERMISSIONS;
  }

  /**
   * Access and modification times in seconds since 1970.
   */
  public void setTimes(UnsignedInteger32 pAtime, UnsignedInteger32 pMtime)
  {
    mAtime = pAtime;
    mMtime = pMtime;
    mFlags |= SSH_FILEXFER_ATTR_ACMODTIME;
  }

  public UnsignedInteger64 getSize()
  {
    return mSize;
  }

  public UnsignedInteger32 getPermissions()
  {
    return mPermissions;
  }

  public UnsignedInteger32 getModifiedTime()
  {
    return mMtime;
  }

  public boolean isDirectory()
  {
    // 0170000 keeps only the POSIX file-type bits, and 0040000 means directory: 040755 gives
    // 040000 and is a directory, 0100644 gives 0100000 and is not. The result is false when no
    // permissions are held.
    return mPermissions != null && (mPermissions.longValue() & 0170000) == 0040000;
  }

  public byte[] toByteArray()
  {
    ByteArrayWriter baw = new ByteArrayWriter();
    // The order matches the constructor; mUid brings mGid and mAtime brings mMtime, since each
    // pair is always set together.
    baw.writeInt(mFlags);
    if (mSize != null)
    {
      baw.writeUINT64(mSize);
    }
    if (mUid != null)
    {
      baw.writeUINT32(mUid);
      baw.writeUINT32(mGid);
    }
    if (mPermissions != null)
    {
      baw.writeUINT32(mPermissions);
    }
    if (mAtime != null)
    {
      baw.writeUINT32(mAtime);
      baw.writeUINT32(mMtime);
    }
    if (!mExtended.isEmpty())
    {
      baw.writeInt(mExtended.size());
      for (Map.Entry<String, byte[]> e : mExtended.entrySet())
      {
        baw.writeString(e.getKey());
        baw.writeBinaryString(e.getValue());
      }
    }
    return baw.toByteArray();
  }

  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    if (mPermissions != null)
    {
      // 07777 drops the file-type bits, so 0100644 prints as 644.
      sb.append("permissions=").append(Long.toOctalString(mPermissions.longValue() & 07777)).append(' ');
    }
    if (mSize != null)
    {
      sb.append("size=").append(mSize).append(' ');
    }
    if (mUid != null)
    {
      sb.append("uid=").append(mUid).append(" gid=").append(mGid).append(' ');
    }
    if (mMtime != null)
    {
      sb.append("atime=").append(mAtime).append(" mtime=").append(mMtime);
    }
    // trim removes the trailing space left when the times are not printed.
    return sb.toString().trim();
  }
}
