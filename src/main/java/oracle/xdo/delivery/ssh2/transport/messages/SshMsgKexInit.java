package oracle.xdo.delivery.ssh2.transport.messages;

import java.io.IOException;
import java.security.SecureRandom;

import oracle.xdo.delivery.ssh2.SSHMessage;
import oracle.xdo.delivery.ssh2.SSHMessageException;
import oracle.xdo.delivery.ssh2.hmac.AbstractHMACFactory;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;

/**
 * SSH_MSG_KEXINIT: a cookie and ten comma-separated name lists (RFC 4253 section 7.1). The
 * client's lists hold only what the transport can run: the group-exchange key exchanges,
 * "ssh-rsa" host keys, AES in counter mode, the MACs of the HMAC factory and no compression.
 */
public class SshMsgKexInit extends SSHMessage
{
  private static final int SSH_MSG_KEXINIT = 20;

  public static final int KEX = 0;
  public static final int HOST_KEY = 1;
  public static final int CIPHER_CS = 2;
  public static final int CIPHER_SC = 3;
  public static final int MAC_CS = 4;
  public static final int MAC_SC = 5;
  public static final int COMPRESSION_CS = 6;
  public static final int COMPRESSION_SC = 7;

  private static final String KEX_ALGORITHMS =
    "diffie-hellman-group-exchange-sha256,diffie-hellman-group-exchange-sha1";
  private static final String CIPHERS = "aes128-ctr,aes192-ctr,aes256-ctr";

  private byte[] mCookie = new byte[16];
  private String[] mLists = new String[10];
  private boolean mFirstKexFollows;

  public SshMsgKexInit()
  {
    super(SSH_MSG_KEXINIT);
    new SecureRandom().nextBytes(mCookie);
    String macs = String.join(",", AbstractHMACFactory.getSshHMACFactory(null).getSupportedMacs());
    mLists = new String[] { KEX_ALGORITHMS, "ssh-rsa", CIPHERS, CIPHERS, macs, macs, "none", "none", "", "" };
  }

  /**
   * Reads the message after its type byte.
   */
  public SshMsgKexInit(ByteArrayReader pBar) throws SSHMessageException
  {
    super(SSH_MSG_KEXINIT);
    if (decryptMessage(pBar) == null)
    {
      throw new SSHMessageException("Error in decrypting message");
    }
  }

  public SSHMessage decryptMessage(ByteArrayReader pBar)
  {
    try
    {
      if (pBar.read(mCookie) != 16)
      {
        return null;
      }
      for (int i = 0; i < mLists.length; i++)
      {
        mLists[i] = pBar.readString();
      }
      mFirstKexFollows = pBar.readBoolean();
    }
    catch (IOException e)
    {
      return null;
    }
    return this;
  }

  public ByteArrayWriter constructByteArray()
  {
    ByteArrayWriter baw = new ByteArrayWriter();
    baw.write(SSH_MSG_KEXINIT);
    baw.write(mCookie);
    for (int i = 0; i < mLists.length; i++)
    {
      baw.writeString(mLists[i]);
    }
    baw.writeBoolean(mFirstKexFollows);
    baw.writeInt(0);
    return baw;
  }

  /**
   * The name list at the index (KEX, HOST_KEY, ...).
   */
  public String getList(int pIndex)
  {
    return mLists[pIndex];
  }

  /**
   * The first name of the client's list that the server's list also holds (RFC 4253 section
   * 7.1), or null when they share none.
   */
  public static String negotiate(String pClientList, String pServerList)
  {
    String[] server = pServerList.split(",");
    for (String name : pClientList.split(","))
    {
      for (String s : server)
      {
        if (s.equals(name))
        {
          return name;
        }
      }
    }
    return null;
  }
}
