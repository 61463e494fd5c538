package oracle.xdo.delivery.ssh2.hmac.jce;

import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import oracle.xdo.delivery.ssh2.hmac.SshHmac;

/**
 * A packet MAC of the SSH transport (RFC 4253 section 6.4) on a JCE Mac: the MAC of
 * uint32 sequence number || unencrypted packet, keyed with the first key-length bytes of the
 * derived integrity key.
 */
abstract class JceHmac implements SshHmac
{
  private final String mAlgorithm;
  private final int mLength;
  private Mac mMac;

  JceHmac(String pAlgorithm, int pLength)
  {
    mAlgorithm = pAlgorithm;
    mLength = pLength;
  }

  public int getMacLength()
  {
    return mLength;
  }

  public void init(byte[] pKey) throws Exception
  {
    // Only the first mLength bytes of the derived key are used; a pKey shorter than that throws
    // from arraycopy.
    byte[] key = new byte[mLength];
    System.arraycopy(pKey, 0, key, 0, mLength);
    mMac = Mac.getInstance(mAlgorithm);
    mMac.init(new SecretKeySpec(key, mAlgorithm));
  }

  public byte[] generate(long pSequenceNumber, byte[] pData, int pOffset, int pLength)
  {
    // The sequence number goes first as a big-endian uint32; bits above 32 are dropped, so 2^32
    // wraps to 0.
    mMac.update(new byte[] { (byte) (pSequenceNumber >>> 24), (byte) (pSequenceNumber >>> 16),
                             (byte) (pSequenceNumber >>> 8), (byte) pSequenceNumber });
    mMac.update(pData, pOffset, pLength);
    // doFinal also resets the Mac, so the next packet starts from the key alone.
    return mMac.doFinal();
  }

  /**
   * Checks a received packet: pMac holds the unencrypted packet followed by the MAC the peer sent.
   */
  public boolean verify(long pSequenceNumber, byte[] pMac) throws Exception
  {
    // An input shorter than one MAC gives false instead of an exception.
    if (pMac.length < mLength)
    {
      return false;
    }
    int dataLength = pMac.length - mLength;
    byte[] expected = generate(pSequenceNumber, pMac, 0, dataLength);
    byte[] received = new byte[mLength];
    System.arraycopy(pMac, dataLength, received, 0, mLength);
    return MessageDigest.isEqual(expected, received);
  }
}
