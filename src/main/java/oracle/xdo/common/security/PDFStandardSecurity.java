package oracle.xdo.common.security;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 *  The PDF standard security handler (PDF 1.7, 7.6.3), revisions 2 to 4: RC4 with 40 to 128 bit
 *  keys and AES-128 (AESV2). Computes /O and /U, checks passwords, and encrypts or decrypts the
 *  strings and streams of one object with its object key.
 */
public class PDFStandardSecurity
{
  public static final int ALGORITHM_RC4 = 0;
  public static final int ALGORITHM_AES = 1;

  private static final byte[] PAD = {
    (byte)0x28, (byte)0xBF, (byte)0x4E, (byte)0x5E, (byte)0x4E, (byte)0x75, (byte)0x8A, (byte)0x41,
    (byte)0x64, (byte)0x00, (byte)0x4E, (byte)0x56, (byte)0xFF, (byte)0xFA, (byte)0x01, (byte)0x08,
    (byte)0x2E, (byte)0x2E, (byte)0x00, (byte)0xB6, (byte)0xD0, (byte)0x68, (byte)0x3E, (byte)0x80,
    (byte)0x2F, (byte)0x0C, (byte)0xA9, (byte)0xFE, (byte)0x64, (byte)0x53, (byte)0x69, (byte)0x7A };

  private static final byte[] AES_SALT = { 0x73, 0x41, 0x6c, 0x54 };   // "sAlT"

  private final byte[] mFileID;
  private final int mRevision;
  private final int mPermissions;
  private final int mKeyLen;         // bits
  private final boolean mEncryptMetadata;
  private int mAlgorithm;

  private byte[] mO;
  private byte[] mU;
  private byte[] mKey;
  private byte[] mDocU;              // /U of an opened document, once given

  private final SecureRandom mRandom = new SecureRandom();

  /**
   *  New security for a document being written.
   *
   * @param userPW      password to open the document ("" or null for none)
   * @param ownerPW     permissions password; the user password when null or empty
   * @param fileID      first element of the trailer's /ID
   * @param revision    2, 3 or 4
   * @param permissions /P value (see PDFPermissions)
   * @param keyLen      key length in bits (40 for revision 2; 40-128 for 3; 128 for 4)
   * @param encryptMetadata whether the metadata stream is encrypted (revision 4)
   * @param algorithm   ALGORITHM_RC4 or ALGORITHM_AES (AES needs revision 4)
   */
  public PDFStandardSecurity(String userPW, String ownerPW, byte[] fileID, int revision,
                             int permissions, int keyLen, boolean encryptMetadata, int algorithm)
  {
    mFileID = fileID == null ? new byte[0] : fileID;
    mRevision = revision;
    mPermissions = permissions;
    // Revision 2 always uses a 40-bit key, whatever keyLen says.
    mKeyLen = revision == 2 ? 40 : keyLen;
    mEncryptMetadata = encryptMetadata;
    mAlgorithm = algorithm;
    if (algorithm == ALGORITHM_AES && revision < 4)
      throw new IllegalArgumentException("AES encryption needs revision 4: " + revision);

    // With no owner password, the owner password is the user password.
    if (ownerPW == null || ownerPW.length() == 0)
      ownerPW = userPW;
    // The order is fixed: the key hashes /O, and /U is made from the key.
    mO = computeO(ownerPW, userPW);
    mKey = computeKey(pad(userPW), mO);
    mU = computeU(mKey);
  }

  /**
   *  Security of an existing document, from its encryption dictionary. The key is made from the
   *  given user password; check it with authenticateUserPassword(U). Revision 4 uses AES.
   */
  public PDFStandardSecurity(String userPW, byte[] O, byte[] fileID, int revision,
                             int permissions, int keyLen, boolean encryptMetadata)
  {
    mFileID = fileID == null ? new byte[0] : fileID;
    mRevision = revision;
    mPermissions = permissions;
    mKeyLen = revision == 2 ? 40 : keyLen;
    mEncryptMetadata = encryptMetadata;
    // Revision 4 assumes AES. Use setAlgorithm for /V2 documents.
    mAlgorithm = revision >= 4 ? ALGORITHM_AES : ALGORITHM_RC4;
    mO = O;
    mKey = computeKey(pad(userPW), mO);
    mU = computeU(mKey);
  }

  /**
   *  Crypt filter method of a revision 4 document: ALGORITHM_RC4 for /V2, ALGORITHM_AES for /AESV2.
   */
  public void setAlgorithm(int algorithm)
  {
    mAlgorithm = algorithm;
  }

  /**
   *  True when the key made from the user password gives the document's /U value.
   */
  public boolean authenticateUserPassword(byte[] U)
  {
    if (U == null) return false;
    // The document's /U is stored even when the check fails, so authenticateOwnerPassword compares
    // against it afterwards.
    mDocU = U;
    // Revision 3 and later compare only 16 bytes; the rest of /U is filler.
    int n = mRevision == 2 ? 32 : 16;
    if (U.length < n) return false;
    for (int i = 0; i < n; i++)
      if (mU[i] != U[i]) return false;
    return true;
  }

  /**
   *  True when the owner password unlocks /O to a user password whose key gives the same /U.
   *  On success the key is the one of that user password.
   */
  public boolean authenticateOwnerPassword(String ownerPW)
  {
    byte[] rc4Key = ownerKey(ownerPW);
    byte[] userPad = mO.clone();
    if (mRevision == 2)
      userPad = rc4(rc4Key, userPad);
    else
    {
      // The passes run in reverse order of computeO, down to 0, where the XOR leaves the key
      // unchanged.
      for (int i = 19; i >= 0; i--)
        userPad = rc4(xorKey(rc4Key, i), userPad);
    }
    byte[] key = computeKey(userPad, mO);
    byte[] u = computeU(key);
    int n = mRevision == 2 ? 32 : 16;
    // If authenticateUserPassword was never called, the comparison is against the /U of the
    // password given to the constructor.
    byte[] expected = mDocU != null ? mDocU : mU;
    if (expected.length < n) return false;
    for (int i = 0; i < n; i++)
      if (u[i] != expected[i]) return false;
    // The key is replaced only on success; on failure it stays as it was.
    mKey = key;
    return true;
  }

  /**
   *  Encrypt data of object objNo, generation genNo. AES output starts with its random 16-byte IV.
   */
  public byte[] encrypt(byte[] data, int objNo, int genNo)
  {
    byte[] key = objectKey(objNo, genNo);
    if (mAlgorithm == ALGORITHM_AES)
    {
      byte[] iv = new byte[16];
      mRandom.nextBytes(iv);
      // PKCS5 padding always adds 1 to 16 bytes. Example: 16 bytes of data give 16 + 32 = 48 bytes
      // of output.
      byte[] enc = aes(Cipher.ENCRYPT_MODE, key, iv, data, 0, data.length);
      byte[] out = new byte[16 + enc.length];
      System.arraycopy(iv, 0, out, 0, 16);
      System.arraycopy(enc, 0, out, 16, enc.length);
      return out;
    }
    return rc4(key, data);
  }

  /**
   *  Decrypt data of object objNo, generation genNo.
   */
  public byte[] decrypt(byte[] data, int objNo, int genNo)
  {
    byte[] key = objectKey(objNo, genNo);
    if (mAlgorithm == ALGORITHM_AES)
    {
      // Anything shorter than an IV plus one block, or not block-aligned, is not decrypted. Under
      // 16 bytes it gives empty; otherwise it is returned unchanged.
      if (data.length < 32 || data.length % 16 != 0)
        return data.length < 16 ? new byte[0] : data;
      byte[] iv = Arrays.copyOf(data, 16);
      return aes(Cipher.DECRYPT_MODE, key, iv, data, 16, data.length - 16);
    }
    return rc4(key, data);
  }

  public int getPermissions() { return mPermissions; }

  public int getRevision() { return mRevision; }

  /** Key length in bits. */
  public int getKeyLen() { return mKeyLen; }

  public byte[] getO() { return mO; }

  public byte[] getU() { return mU; }

  // ---------------------------------------------------------------------------

  private int keyBytes()
  {
    // Revision 2 uses 5 bytes; later revisions use keyLen / 8, e.g. 16 for 128 bits.
    return mRevision == 2 ? 5 : mKeyLen / 8;
  }

  private static byte[] pad(String pw)
  {
    byte[] b = new byte[32];
    byte[] p;
    try
    {
      p = pw == null ? new byte[0] : pw.getBytes("ISO-8859-1");
    } catch (java.io.UnsupportedEncodingException e)
    {
      p = pw.getBytes();
    }
    // Passwords are cut to 32 bytes. Shorter ones are filled up from the start of PAD; null counts
    // as empty.
    int n = Math.min(32, p.length);
    System.arraycopy(p, 0, b, 0, n);
    System.arraycopy(PAD, 0, b, n, 32 - n);
    return b;
  }

  // algorithm 3, steps a-d
  private byte[] ownerKey(String ownerPW)
  {
    MessageDigest md5 = md5();
    byte[] hash = md5.digest(pad(ownerPW));
    int n = keyBytes();
    if (mRevision >= 3)
      for (int i = 0; i < 50; i++)
        hash = md5.digest(Arrays.copyOf(hash, n));
    return Arrays.copyOf(hash, n);
  }

  // algorithm 3
  private byte[] computeO(String ownerPW, String userPW)
  {
    byte[] key = ownerKey(ownerPW);
    byte[] o = rc4(key, pad(userPW));
    if (mRevision >= 3)
      for (int i = 1; i <= 19; i++)
        o = rc4(xorKey(key, i), o);
    return o;
  }

  // algorithm 2
  private byte[] computeKey(byte[] paddedUserPW, byte[] O)
  {
    MessageDigest md5 = md5();
    md5.update(paddedUserPW);
    md5.update(O);
    // /P is added low-order byte first.
    md5.update(new byte[] { (byte)mPermissions, (byte)(mPermissions >> 8),
                            (byte)(mPermissions >> 16), (byte)(mPermissions >> 24) });
    md5.update(mFileID);
    // A revision 4 document with unencrypted metadata gets a different key.
    if (mRevision >= 4 && !mEncryptMetadata)
      md5.update(new byte[] { (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff });
    byte[] hash = md5.digest();
    int n = keyBytes();
    // digest() resets the digest, so it can be reused in the loop.
    if (mRevision >= 3)
      for (int i = 0; i < 50; i++)
        hash = md5.digest(Arrays.copyOf(hash, n));
    return Arrays.copyOf(hash, n);
  }

  // algorithms 4 and 5
  private byte[] computeU(byte[] key)
  {
    if (mRevision == 2)
      return rc4(key, PAD);

    MessageDigest md5 = md5();
    md5.update(PAD);
    md5.update(mFileID);
    byte[] u = rc4(key, md5.digest());
    // These are the same 19 XORed-key passes as computeO.
    for (int i = 1; i <= 19; i++)
      u = rc4(xorKey(key, i), u);
    byte[] out = new byte[32];
    System.arraycopy(u, 0, out, 0, 16);
    System.arraycopy(PAD, 0, out, 16, 16);   // arbitrary padding
    return out;
  }

  // algorithm 1
  private byte[] objectKey(int objNo, int genNo)
  {
    MessageDigest md5 = md5();
    md5.update(mKey);
    // Only the low 3 bytes of objNo and the low 2 bytes of genNo are used, low-order first.
    md5.update(new byte[] { (byte)objNo, (byte)(objNo >> 8), (byte)(objNo >> 16),
                            (byte)genNo, (byte)(genNo >> 8) });
    if (mAlgorithm == ALGORITHM_AES)
      md5.update(AES_SALT);
    byte[] hash = md5.digest();
    // The length is the key length + 5, capped at 16. A 5-byte key gives 10 bytes; a 16-byte key
    // gives 16.
    return Arrays.copyOf(hash, Math.min(mKey.length + 5, 16));
  }

  private static byte[] xorKey(byte[] key, int x)
  {
    byte[] k = new byte[key.length];
    for (int j = 0; j < key.length; j++) k[j] = (byte)(key[j] ^ x);
    return k;
  }

  /**
   * RC4 is symmetric, so this one call both encrypts and decrypts. The key must not be empty.
   */
  private static byte[] rc4(byte[] key, byte[] data)
  {
    int[] s = new int[256];
    for (int i = 0; i < 256; i++) s[i] = i;
    for (int i = 0, j = 0; i < 256; i++)
    {
      j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
      int t = s[i]; s[i] = s[j]; s[j] = t;
    }
    byte[] out = new byte[data.length];
    for (int k = 0, i = 0, j = 0; k < data.length; k++)
    {
      i = (i + 1) & 0xff;
      j = (j + s[i]) & 0xff;
      int t = s[i]; s[i] = s[j]; s[j] = t;
      out[k] = (byte)(data[k] ^ s[(s[i] + s[j]) & 0xff]);
    }
    return out;
  }

  private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data, int off, int len)
  {
    try
    {
      Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
      c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
      return c.doFinal(data, off, len);
    } catch (GeneralSecurityException e)
    {
      // Decryption failures, such as a padding error from a wrong key, come out as unchecked
      // exceptions.
      throw new IllegalStateException("AES: " + e.getMessage(), e);
    }
  }

  private static MessageDigest md5()
  {
    try
    {
      return MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e)
    {
      throw new IllegalStateException("MD5 is not available", e);
    }
  }
}
