package oracle.xdo.delivery.ssh2.transport;

import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;

import oracle.xdo.delivery.ssh2.hmac.SshHmac;

/**
 * Writes SSH binary packets (RFC 4253 section 6): length, padding length, payload, random
 * padding, then the MAC once keys are in use. It also holds the limits of the channel the
 * client sends on: the server's maximum packet size and the window space left.
 */
public class MessageSender
{
  private static final SecureRandom RANDOM = new SecureRandom();

  private OutputStream mOut;
  private Cipher mCipher;
  private SshHmac mMac;
  private int mBlockSize = 8;
  private long mSequence;
  private int mRemotePacketSize = 32768;
  private long mWindowSpace;

  public MessageSender(OutputStream pOut)
  {
    mOut = pOut;
  }

  /**
   * Sends one packet holding the payload (message type byte first).
   */
  public synchronized void sendPacket(byte[] pPayload) throws IOException
  {
    int padding = mBlockSize - (pPayload.length + 5) % mBlockSize;
    if (padding < 4)
    {
      padding += mBlockSize;
    }
    int length = pPayload.length + padding + 1;
    byte[] packet = new byte[length + 4];
    packet[0] = (byte) (length >>> 24);
    packet[1] = (byte) (length >>> 16);
    packet[2] = (byte) (length >>> 8);
    packet[3] = (byte) length;
    packet[4] = (byte) padding;
    System.arraycopy(pPayload, 0, packet, 5, pPayload.length);
    byte[] pad = new byte[padding];
    RANDOM.nextBytes(pad);
    System.arraycopy(pad, 0, packet, 5 + pPayload.length, padding);
    byte[] mac = mMac == null ? null : mMac.generate(mSequence, packet, 0, packet.length);
    mOut.write(mCipher == null ? packet : mCipher.update(packet));
    if (mac != null)
    {
      mOut.write(mac);
    }
    mOut.flush();
    mSequence = (mSequence + 1) & 0xFFFFFFFFL;
  }

  /**
   * Takes the keys of a finished key exchange for every later packet.
   */
  void setKeys(Cipher pCipher, int pBlockSize, SshHmac pMac)
  {
    mCipher = pCipher;
    mBlockSize = Math.max(8, pBlockSize);
    mMac = pMac;
  }

  public void setRemotePacketSize(int pSize)
  {
    mRemotePacketSize = pSize;
  }

  public int getRemotePacketSize()
  {
    return mRemotePacketSize;
  }

  public void setWindowSpace(long pSpace)
  {
    mWindowSpace = pSpace;
  }

  public long getWindowSpace()
  {
    return mWindowSpace;
  }
}
