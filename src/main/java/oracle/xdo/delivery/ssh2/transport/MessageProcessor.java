package oracle.xdo.delivery.ssh2.transport;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.xdo.delivery.DeliveryUtil;
import oracle.xdo.delivery.ssh2.SSHConstants;
import oracle.xdo.delivery.ssh2.SshException;
import oracle.xdo.delivery.ssh2.hmac.AbstractHMACFactory;
import oracle.xdo.delivery.ssh2.hmac.HMACFactory;
import oracle.xdo.delivery.ssh2.hmac.SshHmac;
import oracle.xdo.delivery.ssh2.transport.messages.SshMsgDisconnect;
import oracle.xdo.delivery.ssh2.transport.messages.SshMsgKexInit;
import oracle.xdo.delivery.ssh2.util.ByteArrayReader;
import oracle.xdo.delivery.ssh2.util.ByteArrayWriter;

/**
 * Runs the SSH transport of one connection: the key exchange (RFC 4253 sections 7-8, group
 * exchange of RFC 4419), the check of the server's host key, and the encrypted packets after
 * NEWKEYS. The key exchange follows the calls of TransportProtocolClient: the first
 * sendMessage(KEXINIT) trades KEXINIT messages and picks the algorithms, the second sends the
 * Diffie-Hellman init and checks the reply, sendMessage(NEWKEYS) switches to the new keys.
 */
public class MessageProcessor implements SSHConstants
{
  /**
   * KEXDH_REPLY and KEX_DH_GEX_GROUP share the number 31; which one is meant depends on the
   * negotiated method.
   */
  private static final int SSH_MSG_KEXDH_REPLY = 31;
  private static final int SSH_MSG_KEX_DH_GEX_GROUP = 31;
  private static final int SSH_MSG_KEX_DH_GEX_REPLY = 33;
  private static final int SSH_MSG_KEX_DH_GEX_REQUEST = 34;
  /**
   * The group exchange request sends these three bit sizes, and checkDhReply hashes them again;
   * both uses must stay equal or the exchange hash will not match the server's.
   */
  private static final int GEX_MIN = 2048;
  private static final int GEX_PREFERRED = 2048;
  private static final int GEX_MAX = 8192;
  /**
   * A declared packet length above this limit is rejected before any buffer is allocated.
   */
  private static final int MAX_PACKET = 256 * 1024;

  private InputStream mIn;
  private MessageSender mSender;
  private HMACFactory mHmacFactory = AbstractHMACFactory.getSshHMACFactory(null);
  private SecureRandom mRandom = new SecureRandom();

  private String mServerId;
  private String mClientId;
  private byte[] mClientKexInit;
  private byte[] mServerKexInit;
  private String[] mNegotiated;

  private BigInteger mP;
  private BigInteger mG;
  private BigInteger mX;
  private BigInteger mE;
  private BigInteger mK;
  private byte[] mH;
  private byte[] mSessionId;
  private String mHostKeyFingerprint;

  private Cipher mDecrypt;
  private SshHmac mInMac;
  /**
   * Before NEWKEYS, packets are padded to a multiple of 8; afterwards they follow the cipher's
   * block size.
   */
  private int mInBlockSize = 8;
  /**
   * Counts every packet received since the first, including unencrypted ones, because the MAC
   * covers this number.
   */
  private long mInSequence;

  public MessageProcessor(InputStream pIn, OutputStream pOut)
  {
    mIn = pIn;
    mSender = new MessageSender(pOut);
  }

  public void setServerId(String pServerId)
  {
    mServerId = pServerId;
  }

  public void setClientId(String pClientId)
  {
    mClientId = pClientId;
  }

  public void setClientKexInit(byte[] pPayload)
  {
    mClientKexInit = pPayload;
  }

  public MessageSender getMessageSender()
  {
    return mSender;
  }

  /**
   * The fingerprint the server's host key must have; null accepts any key.
   */
  public void setHostKeyFingerprint(String pFingerprint)
  {
    mHostKeyFingerprint = pFingerprint;
  }

  /**
   * The MD5 fingerprint of the server's host key (hex pairs joined by ':'), once the key
   * exchange has run.
   */
  public String getHostKeyFingerprint()
  {
    return mHostKeyFingerprint;
  }

  public byte[] getSessionId()
  {
    return mSessionId;
  }

  /**
   * The key exchange method both sides agreed on, after the KEXINIT exchange.
   */
  public String getNegotiatedKex()
  {
    return mNegotiated == null ? null : mNegotiated[SshMsgKexInit.KEX];
  }

  /**
   * Sends an unencrypted key exchange message and runs the reply step that belongs to it.
   */
  public void sendMessage(ByteArrayWriter pMessage, int pPhase) throws SshException
  {
    try
    {
      mSender.sendPacket(pMessage.toByteArray());
      // The NEWKEYS from the server must arrive before the keys change; the outgoing NEWKEYS has
      // already been sent under the old state.
      if (pPhase == SSH_MSG_NEWKEYS)
      {
        expect(readKexPayload(), SSH_MSG_NEWKEYS);
        takeNewKeys();
      }
      else if (mServerKexInit == null)
      {
        mServerKexInit = expect(readKexPayload(), SSH_MSG_KEXINIT);
        negotiate();
      }
      else
      {
        // This is the third call, after the algorithms are known and e has been sent.
        boolean gex = getNegotiatedKex().startsWith("diffie-hellman-group-exchange");
        checkDhReply(expect(readKexPayload(), gex ? SSH_MSG_KEX_DH_GEX_REPLY : SSH_MSG_KEXDH_REPLY), gex);
      }
    }
    catch (SshException e)
    {
      // Rethrown as is, so that the specific message is not wrapped a second time.
      throw e;
    }
    catch (Exception e)
    {
      DeliveryUtil.log(this, e, 4, null);
      throw new SshException("Key exchange failed: " + e.getMessage());
    }
  }

  /**
   * Picks x and returns e = g^x mod p. For the group exchange the group is asked from the server
   * first.
   */
  public BigInteger generateSecret() throws SshException
  {
    String kex = getNegotiatedKex();
    if (kex == null || !kex.startsWith("diffie-hellman-group-exchange"))
    {
      throw new SshException("Key exchange method " + kex + " is not supported");
    }
    try
    {
      ByteArrayWriter baw = new ByteArrayWriter();
      baw.write(SSH_MSG_KEX_DH_GEX_REQUEST);
      baw.writeInt(GEX_MIN);
      baw.writeInt(GEX_PREFERRED);
      baw.writeInt(GEX_MAX);
      mSender.sendPacket(baw.toByteArray());
      ByteArrayReader bar = reader(expect(readKexPayload(), SSH_MSG_KEX_DH_GEX_GROUP));
      mP = bar.readBigInteger();
      mG = bar.readBigInteger();
    }
    catch (IOException e)
    {
      throw new SshException("Key exchange failed: " + e.getMessage());
    }
    // The bit length is at most p's bit length minus 2, so x < p; for a 2048-bit p, x has up to
    // 512 random bits. A zero x would give e = 1, so it is drawn again.
    do
    {
      mX = new BigInteger(Math.min(512, mP.bitLength() - 2), mRandom);
    }
    while (mX.signum() == 0);
    return mG.modPow(mX, mP);
  }

  public void setE(BigInteger pE)
  {
    mE = pE;
  }

  /**
   * Sends a message with the new keys and returns the next packet from the server.
   */
  public byte[] sendEncryptedMessage(ByteArrayWriter pMessage) throws SshException
  {
    sendEncryptedMessageWithoutReply(pMessage);
    return readEncryptedMessage(mIn);
  }

  /**
   * Sends a message with the new keys without waiting for an answer.
   */
  public void sendEncryptedMessageWithoutReply(ByteArrayWriter pMessage) throws SshException
  {
    try
    {
      mSender.sendPacket(pMessage.toByteArray());
    }
    catch (IOException e)
    {
      throw new SshException("Cannot send to the server: " + e.getMessage());
    }
  }

  /**
   * Reads the next packet from the connection's input stream.
   */
  public byte[] readEncryptedMessage() throws SshException
  {
    return readEncryptedMessage(mIn);
  }

  /**
   * Reads the next packet and returns it decrypted without its MAC: uint32 packet length, padding
   * length byte, payload (message type first), padding.
   */
  public byte[] readEncryptedMessage(InputStream pIn) throws SshException
  {
    try
    {
      // The first block is read alone because the packet length sits inside it and, once
      // encryption is on, must be decrypted before the rest of the packet can be sized.
      byte[] first = readFully(pIn, mInBlockSize);
      if (mDecrypt != null)
      {
        first = mDecrypt.update(first);
      }
      int length = ((first[0] & 0xFF) << 24) | ((first[1] & 0xFF) << 16) | ((first[2] & 0xFF) << 8) | (first[3] & 0xFF);
      // The length excludes its own 4 bytes, while the padding rule applies to the whole packet;
      // for example, length 28 gives 32 bytes, a multiple of 8 and of 16.
      if (length < 5 || length > MAX_PACKET || (length + 4) % mInBlockSize != 0)
      {
        throw new SshException("Corrupt packet of length " + length + " from the server");
      }
      byte[] packet = new byte[length + 4];
      System.arraycopy(first, 0, packet, 0, first.length);
      byte[] rest = readFully(pIn, packet.length - first.length);
      // A packet of exactly one block has nothing left to decrypt.
      if (mDecrypt != null && rest.length > 0)
      {
        rest = mDecrypt.update(rest);
      }
      System.arraycopy(rest, 0, packet, first.length, rest.length);
      if (mInMac != null)
      {
        byte[] withMac = new byte[packet.length + mInMac.getMacLength()];
        System.arraycopy(packet, 0, withMac, 0, packet.length);
        System.arraycopy(readFully(pIn, mInMac.getMacLength()), 0, withMac, packet.length, mInMac.getMacLength());
        // The MAC covers the sequence number together with the unencrypted packet, including the
        // length field.
        if (!mInMac.verify(mInSequence, withMac))
        {
          throw new SshException("MAC error on a packet from the server");
        }
      }
      // The sequence number wraps to 0 after 2^32 - 1.
      mInSequence = (mInSequence + 1) & 0xFFFFFFFFL;
      return packet;
    }
    catch (SshException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new SshException("Cannot read from the server: " + e.getMessage());
    }
  }

  /**
   * The payload of a packet from readEncryptedMessage.
   */
  public static byte[] getPayload(byte[] pPacket)
  {
    // The payload starts after the 4-byte length and the padding-length byte and stops before the
    // padding; for example, 32 bytes with padding 10 leave 17 bytes of payload. A padding value
    // that is too large yields an empty payload.
    int length = pPacket.length - 5 - (pPacket[4] & 0xFF);
    byte[] payload = new byte[Math.max(0, length)];
    System.arraycopy(pPacket, 5, payload, 0, payload.length);
    return payload;
  }

  /**
   * The next payload during key exchange; ignore and debug messages are skipped, a disconnect
   * ends the exchange.
   */
  private byte[] readKexPayload() throws SshException
  {
    while (true)
    {
      byte[] payload = getPayload(readEncryptedMessage(mIn));
      // An empty payload is given type -1, so it never matches a real message type.
      int type = payload.length == 0 ? -1 : payload[0] & 0xFF;
      if (type == SSH_MSG_DISCONNECT)
      {
        SshMsgDisconnect msg = new SshMsgDisconnect(reader(payload));
        throw new SshException("Server disconnected: " + msg.getDescription());
      }
      if (type != SSH_MSG_IGNORE && type != SSH_MSG_DEBUG)
      {
        return payload;
      }
    }
  }

  private static byte[] expect(byte[] pPayload, int pType) throws SshException
  {
    int type = pPayload.length == 0 ? -1 : pPayload[0] & 0xFF;
    if (type != pType)
    {
      throw new SshException("Expected SSH message " + pType + " but received " + type);
    }
    return pPayload;
  }

  /**
   * A reader positioned after the message type byte.
   */
  private static ByteArrayReader reader(byte[] pPayload)
  {
    return new ByteArrayReader(pPayload, 1, pPayload.length - 1);
  }

  private void negotiate() throws SshException
  {
    SshMsgKexInit client = new SshMsgKexInit(reader(mClientKexInit));
    SshMsgKexInit server = new SshMsgKexInit(reader(mServerKexInit));
    // An SSH KEXINIT carries eight name-lists; each one must share an algorithm with the server,
    // or the connection stops.
    mNegotiated = new String[8];
    for (int i = 0; i < mNegotiated.length; i++)
    {
      mNegotiated[i] = SshMsgKexInit.negotiate(client.getList(i), server.getList(i));
      if (mNegotiated[i] == null)
      {
        throw new SshException("No common algorithm with the server for: " + client.getList(i)
                               + " (server offers " + server.getList(i) + ")");
      }
    }
    DeliveryUtil.log(this, "Negotiated kex=" + mNegotiated[0] + ", host key=" + mNegotiated[1] + ", cipher="
                     + mNegotiated[2] + ", mac=" + mNegotiated[4], 1, null);
  }

  /**
   * Reads K_S, f and the signature, computes the shared secret and the exchange hash H, and
   * checks the host key signature over H and the expected fingerprint.
   */
  private void checkDhReply(byte[] pPayload, boolean pGex) throws Exception
  {
    ByteArrayReader bar = reader(pPayload);
    byte[] hostKey = bar.readBinaryString();
    BigInteger f = bar.readBigInteger();
    byte[] signature = bar.readBinaryString();
    // f must lie strictly between 1 and p-1; otherwise the shared secret would be trivial.
    if (f.compareTo(BigInteger.ONE) <= 0 || f.compareTo(mP.subtract(BigInteger.ONE)) >= 0)
    {
      throw new SshException("Invalid Diffie-Hellman value from the server");
    }
    mK = f.modPow(mX, mP);

    // The fields and their order must match the server's exchange hash exactly, or the signature
    // check fails.
    ByteArrayWriter baw = new ByteArrayWriter();
    baw.writeString(mClientId);
    baw.writeString(mServerId);
    baw.writeBinaryString(mClientKexInit);
    baw.writeBinaryString(mServerKexInit);
    baw.writeBinaryString(hostKey);
    if (pGex)
    {
      baw.writeInt(GEX_MIN);
      baw.writeInt(GEX_PREFERRED);
      baw.writeInt(GEX_MAX);
      baw.writeBigInteger(mP);
      baw.writeBigInteger(mG);
    }
    baw.writeBigInteger(mE);
    baw.writeBigInteger(f);
    baw.writeBigInteger(mK);
    mH = digest().digest(baw.toByteArray());

    // The signature is checked before the fingerprint, so a key is only compared after it has
    // proved it signed this exchange.
    if (!mHmacFactory.verifyHostKey(hostKey, signature, mH))
    {
      throw new SshException("The host key signature of the server is not valid");
    }
    String fingerprint = fingerprint(hostKey);
    DeliveryUtil.log(this, "Host key fingerprint is " + fingerprint, 1, null);
    // A null or empty expected fingerprint accepts any host key; the comparison ignores case.
    if (mHostKeyFingerprint != null && mHostKeyFingerprint.length() > 0
        && !mHostKeyFingerprint.equalsIgnoreCase(fingerprint))
    {
      throw new SshException("The host key fingerprint of the server " + fingerprint
                             + " does not match the expected " + mHostKeyFingerprint);
    }
    mHostKeyFingerprint = fingerprint;
    // The session id is the first H and stays the same for later exchanges on this connection.
    if (mSessionId == null)
    {
      mSessionId = mH;
    }
  }

  private static String fingerprint(byte[] pHostKey) throws Exception
  {
    StringBuilder sb = new StringBuilder();
    for (byte b : MessageDigest.getInstance("MD5").digest(pHostKey))
    {
      if (sb.length() > 0)
      {
        sb.append(':');
      }
      sb.append(String.format("%02x", b & 0xFF));
    }
    return sb.toString();
  }

  private MessageDigest digest() throws Exception
  {
    // SHA-256 is used for methods ending in sha256, and SHA-1 for all others; the same hash is
    // used again in deriveKey.
    return MessageDigest.getInstance(getNegotiatedKex().endsWith("sha256") ? "SHA-256" : "SHA-1");
  }

  /**
   * Derives the keys of both directions (RFC 4253 section 7.2) and starts using them.
   */
  private void takeNewKeys() throws Exception
  {
    // Letters A to F select, in order, the IV, the encryption key and the integrity key, first
    // client to server, then server to client.
    Cipher out = cipher(mNegotiated[SshMsgKexInit.CIPHER_CS], Cipher.ENCRYPT_MODE, 'A', 'C');
    Cipher in = cipher(mNegotiated[SshMsgKexInit.CIPHER_SC], Cipher.DECRYPT_MODE, 'B', 'D');
    SshHmac outMac = mHmacFactory.newInstance(mNegotiated[SshMsgKexInit.MAC_CS]);
    outMac.init(deriveKey('E', outMac.getMacLength()));
    SshHmac inMac = mHmacFactory.newInstance(mNegotiated[SshMsgKexInit.MAC_SC]);
    inMac.init(deriveKey('F', inMac.getMacLength()));
    mSender.setKeys(out, out.getBlockSize(), outMac);
    mDecrypt = in;
    // AES reports 16 here; the floor of 8 keeps the padding rule for ciphers with smaller blocks.
    mInBlockSize = Math.max(8, in.getBlockSize());
    mInMac = inMac;
  }

  /**
   * aes128-ctr, aes192-ctr or aes256-ctr.
   */
  private Cipher cipher(String pName, int pMode, char pIvLetter, char pKeyLetter) throws Exception
  {
    // Characters 3-5 of a name such as "aes256-ctr" hold the key size in bits; 256 gives 32 bytes.
    int keyLength = Integer.parseInt(pName.substring(3, 6)) / 8;
    Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
    cipher.init(pMode, new SecretKeySpec(deriveKey(pKeyLetter, keyLength), "AES"),
                new IvParameterSpec(deriveKey(pIvLetter, 16)));
    return cipher;
  }

  private byte[] deriveKey(char pLetter, int pLength) throws Exception
  {
    ByteArrayWriter k = new ByteArrayWriter();
    // K is hashed in its mpint encoding, with a length prefix, not as raw bytes.
    k.writeBigInteger(mK);
    MessageDigest md = digest();
    md.update(k.toByteArray());
    md.update(mH);
    md.update((byte) pLetter);
    md.update(mSessionId);
    ByteArrayWriter key = new ByteArrayWriter();
    key.write(md.digest());
    // Each extension hashes K, H and all key bytes produced so far; for example, SHA-1 yields 20
    // bytes, so a 32-byte key takes one extension (40 bytes) and is cut to 32.
    while (key.size() < pLength)
    {
      md.update(k.toByteArray());
      md.update(mH);
      md.update(key.toByteArray());
      key.write(md.digest());
    }
    byte[] result = new byte[pLength];
    System.arraycopy(key.toByteArray(), 0, result, 0, pLength);
    return result;
  }

  private static byte[] readFully(InputStream pIn, int pLength) throws IOException
  {
    byte[] b = new byte[pLength];
    int off = 0;
    while (off < pLength)
    {
      // A read may return fewer bytes than asked for, so it repeats until the buffer is full; -1
      // means the stream has ended.
      int n = pIn.read(b, off, pLength - off);
      if (n < 0)
      {
        throw new EOFException("The server closed the connection");
      }
      off += n;
    }
    return b;
  }
}
