/*
 * Derives keys and IVs from a password, salt and block keys, and uses them for CBC encryption,
 * password verification, HMAC protection and segment-by-segment package encryption.
 * setEncryptionAlgorithm and setHashAlgorithm must run first, because the shared Cipher and
 * MessageDigest they create are used by every encrypt, decrypt and hash call. Key derivation
 * hashes salt and password, rehashes spinCount times, then mixes in a block key and trims or pads
 * the result. Two pairs of methods share state, so each pair must be called in order:
 * getEncryptedVerifierHashInput before getEncryptedVerifierHashValue, and getEncryptedHmacKey
 * before getEncryptedHmacValue. Most failures are logged and produce a null result instead of an
 * exception.
 */
package oracle.xdo.common.ooxml.crypt;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.xdo.common.io.LE;
import oracle.xdo.common.log.Logger;

public class AgileEncryption
{
  // Cipher object for instantiating cipher algorithm
  private Cipher mCipher;
  // Encryption algorithm
  private String mEncryptionAlgo;
  // Encryption algorithm chaining mode
  // the cipher itself is always instantiated with CBC
  private String mChainingMode;
  // encryption key bits
  private int mKeyBits;
  // cipher block size
  private int mBlockSize;
  // the byte size of the salt
  private int mSaltSize;
  // number of hash iterations used when generating keys
  private int mSpinCount;
  // Message digest object for hashing
  private MessageDigest mMessageDigest;
  // hash algorithm name
  private String mHashAlgo;
  // hash algo output size (len). SHA1 20bytes, SHA512 64bytes
  private int mHashSize;
  // hmac algo
  private String mHmacAlgo;
  // verifier hash input
  private byte[] mVerifierHashInput;
  // hmac key
  private byte[] mHmacKey;
  
  public AgileEncryption() 
  {
  }
  
  public String getEncryptionAlgorithm()
  {
    return mEncryptionAlgo;
  }
  
  public String getChainingMode()
  {
    return mChainingMode;
  }
  
  public String getHashAlgorithm()
  {
    return mHashAlgo;
  } 

  public String getHmacAlgorithm()
  {
    return mHmacAlgo;
  } 
  
  public int getBlockSize()
  {
    return mBlockSize;
  }
  
  public int getHashSize()
  {
    return mHashSize;
  }
  
  public int getKeyBits()
  {
    return mKeyBits;
  }
  
  public int getSaltSize()
  {
    return mSaltSize;
  }

  public int getSpinCount()
  {
    return mSpinCount;
  }
  
  public void setEncryptionAlgorithm(int saltSize,
                                     int blockSize,
                                     int keyBits,
                                     String encryptionAlgo, 
                                     String chainingMode,
                                     int spinCount)                                   
  {
    try
    {
      // The cipher is always built as CBC with NoPadding, so every input must already be a
      // multiple of the block size; callers use pad() or blockLen() for this. If the name is
      // rejected, the error is logged and mCipher keeps its previous value, which is null on a
      // fresh instance.
      mCipher=Cipher.getInstance(encryptionAlgo+"/CBC/NoPadding");
    }
    catch (Exception e)
    {
      Logger.log(e);
    }
    mSaltSize=saltSize;
    mBlockSize=blockSize;
    mEncryptionAlgo=encryptionAlgo;
    mChainingMode=chainingMode;
    mKeyBits=keyBits;
    mSpinCount=spinCount;
  }

  public byte[] encrypt(byte[] data,
                        byte[] keyVal,
                        byte[] iv)
  {
    return encrypt(data,0,data.length,keyVal,iv);
  }
  
  public byte[] encrypt(byte[] data, 
                        int offset,
                        int len,
                        byte[] keyVal,
                        byte[] iv)
  {
    byte[] out=null;
    try
    {
      SecretKey sk=new SecretKeySpec(keyVal,mEncryptionAlgo);
      IvParameterSpec ivSpec=new IvParameterSpec(iv);
      // The same Cipher serves every encrypt and decrypt call, so it is re-initialised with the
      // given key and IV each time. The IV length must match the cipher block size or init throws.
      mCipher.init(Cipher.ENCRYPT_MODE,sk,ivSpec);
      out=mCipher.doFinal(data,offset,len);
    }
    catch (Exception e)
    {
      // Any failure, including a null cipher or bad key length, is logged and null is returned.
      Logger.log(e);
    }
    return out;
  }
  
  public byte[] decrypt(byte[] data, byte[] keyVal, byte[] iv)
  {
    byte[] out=null;
    try
    {
      SecretKey sk=new SecretKeySpec(keyVal,mEncryptionAlgo);
      IvParameterSpec ivSpec=new IvParameterSpec(iv);
      mCipher.init(Cipher.DECRYPT_MODE,sk,ivSpec);
      out=mCipher.doFinal(data);
    }
    catch (Exception e)
    {
      Logger.log(e);
    }
    return out;
  }

  public byte[] generateKey(byte[] salt, 
                            byte[] password, 
                            byte[] blockKey)
  {
    // The key length in bytes is mKeyBits/8; for example, 256 bits gives a 32-byte key.
    return generateKey(salt,password,mSpinCount,blockKey,
                       mKeyBits/8);
  }
  public byte[] generateKey(byte[] salt, 
                            byte[] password,
                            int spinCount,
                            byte blockKey[],
                            int keyLen)
  {
    // Starting value is hash(salt || password).
    byte[] h=hash(salt,password);
    int i;
    for (i=0; i<spinCount; i++)
    {
      byte iter[]=new byte[4];
      // Each round prefixes the previous hash with the round number as 4 little-endian bytes:
      // H(i+1) = hash(LE32(i) || H(i)), for i from 0 to spinCount-1.
      LE.writeUInt32(i,iter,0);
      h=hash(iter,h);
    }
    // last step use blockKey
    h=hash(h,blockKey);
    // last step, pad 0x36
    byte key[]=new byte[keyLen];
    // The final hash is truncated or padded to keyLen. SHA512 (64 bytes) with a 32-byte key keeps
    // the first 32 bytes; SHA1 (20 bytes) with a 32-byte key gives 20 hash bytes followed by 12
    // bytes of 0x36.
    if (h.length>=keyLen)
    {
      // the head part
      System.arraycopy(h,0,key,0,keyLen);
    }
    else
    {
      // head part
      System.arraycopy(h,0,key,0,h.length);
      // pad 0x36
      for (i=h.length; i<keyLen; i++)
      {
        key[i]=0x36;
      }
    }
    return key;
  }

  public byte[] generateIV(byte[] salt,
                           byte[] blockKey,
                           int blockSize)
  {
    byte[] iv=new byte[blockSize];
    byte[] tmp;
    // With no block key the salt is used directly, without hashing.
    if (blockKey==null)
    {
      tmp=salt;
    }
    else
    {
      tmp=hash(salt,blockKey);
    }
    // last step, pad 0x36
    if (tmp.length>=iv.length)
    {
      // the head part
      System.arraycopy(tmp,0,iv,0,iv.length);
    }
    else
    {
      // head part
      System.arraycopy(tmp,0,iv,0,tmp.length);
      // pad 0x36
      int i;
      // For example, a 16-byte salt with blockSize 16 is copied unchanged; a hash longer than the
      // block is cut to blockSize bytes.
      for (i=tmp.length; i<blockSize; i++)
      {
        iv[i]=0x36;
      }
    }
    return iv;
  }
  
  public void setHashAlgorithm(String hashAlgo, int hashSize)
  {
    try
    {
      // Names are mapped to their JCA forms; a failure is logged and leaves any earlier digest in
      // place.
      mMessageDigest=MessageDigest.getInstance(hashAlgoForMD(hashAlgo));
    }
    catch (NoSuchAlgorithmException e)
    {
      Logger.log(e);
    }
    mHashAlgo=hashAlgo;
    mHashSize=hashSize;
  }

  private String hashAlgoForMD(String hashAlgo)
  {
    if (hashAlgo.equals("SHA1")) return "SHA1";
    if (hashAlgo.equals("SHA256")) return "SHA-256";
    if (hashAlgo.equals("SHA512")) return "SHA-512";
    // Names other than the three listed are passed through unchanged.
    return hashAlgo;
  }
  
  public byte[] hash(byte[] input)
  {
    // The digest is shared, so it is reset so that earlier input cannot leak into this result.
    mMessageDigest.reset();
    mMessageDigest.update(input);
    return mMessageDigest.digest();
  }
  
  public byte[] hash(byte[] input1, byte[] input2)
  {
    mMessageDigest.reset();
    mMessageDigest.update(input1);
    // Produces the digest of input1 followed by input2, as one concatenated message.
    return mMessageDigest.digest(input2);
  }
  
  /**
   * Stores a fresh random value of mSaltSize bytes in mVerifierHashInput, then encrypts it under a
   * password-derived key with the salt as IV. The salt must therefore be exactly one cipher block
   * long.
   */
  public byte[] getEncryptedVerifierHashInput(byte[] salt, 
                                              byte[] password)
  {
    // generate random key
    mVerifierHashInput=generateRandomKey(mSaltSize);
    // blockKey
    byte[] blockKey={(byte)0xfe,(byte)0xa7,(byte)0xd2,0x76,
                     0x3b,0x4b,(byte)0x9e,0x79};
    // generate key
    byte[] key=generateKey(salt,password,mSpinCount,
                           blockKey,mKeyBits/8);
    // encrypt
    return encrypt(mVerifierHashInput,key,salt);
  }
  
  public byte[] getEncryptedVerifierHashValue(byte[] salt,
                                              byte[] password)
  {
    // Uses the value stored by getEncryptedVerifierHashInput, so that method must be called first.
    // The hash is zero-padded to the block size; for example, a 20-byte SHA1 hash with block size
    // 16 becomes 32 bytes.
    byte[] h=pad(hash(mVerifierHashInput),(byte)0);
    // blockKey
    byte[] blockKey={(byte)0xd7,(byte)0xaa,0xf,0x6d,
                     0x30,0x61,0x34,0x4e};
    // generate key
    byte[] key=generateKey(salt,password,mSpinCount,
                           blockKey,mKeyBits/8);
    // encrypt
    return encrypt(h,key,salt);    
  }

  /**
   * keyValue is encrypted as given, so its length must already be a multiple of the block size.
   */
  public byte[] getEncryptedKeyValue(byte[] keyValue,
                                     byte[] salt,
                                     byte[] password)
  {
    // blockKey
    byte blockKey[]={0x14,0x6e,0x0b,(byte)0xe7,
                     (byte)0xab,(byte)0xac,(byte)0xd0,
                     (byte)0xd6};
    // generate key
    byte[] key=generateKey(salt,password,mSpinCount,
                           blockKey,mKeyBits/8);
    // encrypt
    return encrypt(keyValue,key,salt);    
  }
  
  /**
   * Re-derives the two password keys with the same block keys used when encrypting, decrypts both
   * verifier fields, and checks that the decrypted value equals the zero-padded hash of the
   * decrypted input.
   */
  public boolean verifyPassword(byte[] encryptedVerifierHashInput,
                                byte[] encryptedVerifierHashValue,
                                byte[] salt,
                                byte[] password)
  {
    // blockKey
    byte[] blockKey={(byte)0xfe,(byte)0xa7,(byte)0xd2,0x76,
                     0x3b,0x4b,(byte)0x9e,0x79};
    // generate key
    byte[] key=generateKey(salt,password,mSpinCount,
                           blockKey,mKeyBits/8);
    // decrypt
    byte[] vhi=decrypt(encryptedVerifierHashInput,key,salt);
    // blockKey for encrypted VerifierHashValue
    byte[] blockKey2={(byte)0xd7,(byte)0xaa,0xf,0x6d,
                      0x30,0x61,0x34,0x4e};
    // generate key
    byte[] key2=generateKey(salt,password,mSpinCount,
                            blockKey2,mKeyBits/8);
    // decrypt
    byte[] vhv=decrypt(encryptedVerifierHashValue,key2,salt);
    // compare
    byte[] h=pad(hash(vhi),(byte)0);
    // The comparison covers the padding bytes too, so the stored value must keep its padded
    // length.
    return Arrays.equals(vhv,h);
  }

  public void setHmacAlgorithm(String hmacAlgo)
  {
    mHmacAlgo=hmacAlgo;
  }
  
  public byte[] getEncryptedHmacKey(byte[] keyDataSalt, byte[] keyValue)
  {
    // The HMAC key is a random value of hash length, zero-padded to the block size; for example,
    // 64 SHA512 bytes with block size 16 need no padding. It is kept in mHmacKey for
    // getEncryptedHmacValue.
    mHmacKey=pad(generateRandomKey(mHashSize),(byte)0);
    // blockKey
    byte[] blockKey={0x5f,(byte)0xb2,(byte)0xad,0x01,0x0c,
                     (byte)0xb9,(byte)0xe1,(byte)0xf6};
    // generate iv
    byte[] iv=generateIV(keyDataSalt,blockKey,mBlockSize);
    // encrypt
    return encrypt(mHmacKey,keyValue,iv);
  }

  public byte[] getEncryptedHmacValue(byte[] keyDataSalt, 
                                      byte[] keyValue,
                                      File encryptedPackage)
  {
    // Requires getEncryptedHmacKey to have run on this instance, since mHmacKey is the HMAC key.
    // If calcHmac fails it returns null and pad throws.
    byte[] hmacVal=pad(calcHmac(mHmacKey,encryptedPackage),(byte)0);
    // blockKey
    byte[] blockKey={(byte)0xa0,0x67,0x7f,0x02,(byte)0xb2,
                     0x2c,(byte)0x84,0x33};
    // generate iv
    byte[] iv=generateIV(keyDataSalt,blockKey,mBlockSize);
    // encrypt
    return encrypt(hmacVal,keyValue,iv);
  }
  
  public byte[] calcHmac(byte hmacKey[], File encryptedPackage)
  {
    BufferedInputStream in=null;
    byte[] hmac=null;
    try
    {
      in=new BufferedInputStream(
           new FileInputStream(encryptedPackage));
      byte[] data=new byte[2048];
      int len;
      SecretKeySpec sk=new SecretKeySpec(hmacKey,mHmacAlgo);
      Mac mac=Mac.getInstance(mHmacAlgo);
      mac.init(sk);
      // The stream returns -1 at end of file, which ends the loop; the buffer is never empty, so 0
      // does not occur.
      while ((len=in.read(data))>0)
      {
        mac.update(data,0,len);
      }
      // hmac stays null if opening, reading or initialising the Mac fails.
      hmac=mac.doFinal();
    }
    catch (Exception e)
    {
      Logger.log(e);
    }
    finally
    {
      if (in!=null)
      {
        try
        {
          in.close();
        }
        catch (IOException e)
        {
          Logger.log(e);
        }
      }
    }
    return hmac;
  }

  public void encryptPackage(InputStream in,
                             long inputLen,
                             byte[] key,
                             byte[] salt,
                             OutputStream out) 
                               throws IOException
  {
    byte[] segment=new byte[4096];
    byte[] streamSize=new byte[8];
    // An 8-byte little-endian length header comes before any segment. It holds the caller's
    // inputLen, not a count of the bytes read.
    LE.writeInt64(inputLen, streamSize,0);
    // output orig stream size
    out.write(streamSize);
    int len;
    int segNo=0;
    // Each segment is filled completely before encryption; only the final one may be shorter.
    while ((len=in.readNBytes(segment,0,segment.length))>0)
    {
      // Segments are numbered from 0, and each number feeds that segment's IV.
      byte data[]=encryptSegment(segment,len,segNo++,key,salt);
      out.write(data,0,data.length);
    }
  }

  private byte[] encryptSegment(byte[] segment, int len, int segNo,
                                byte[] key, byte[] salt)
  {
    // the block size 16 is fixed, not related to hash len
    int blockSize=16;
    // key. set segment no
    byte[] blockKey=new byte[4];
    // IV for a segment = hash(salt || LE32(segNo)), trimmed or padded to 16 bytes.
    LE.writeUInt32(segNo,blockKey,0);
    // generate iv
    byte[] iv=generateIV(salt,blockKey,blockSize);
    int blockLen=segment.length;
    // Only a short final segment is rounded up; for example, 1000 bytes become 1008. An input that
    // is an exact multiple of 4096 ends with a full segment.
    if (len!=segment.length) // last segment
    {
      blockLen=blockLen(len,blockSize);
    }
    return encrypt(segment,0,blockLen,key,iv);
  }

  public static byte[] generateRandomKey(int length)
  {
    byte[] key=new byte[length];
    // A new SecureRandom is created on every call.
    SecureRandom sr=new SecureRandom();
    sr.nextBytes(key);
    return key;
  }
  
  public static int blockLen(int size, int blockSize)
  {
    // Rounds up to the next multiple; for example, size 20 with block 16 gives 32, and size 0
    // gives 0.
    return (int)Math.ceil((double)size/blockSize)*blockSize;
  }
  
  public byte[] pad(byte[] input, byte val)
  {
    return pad(input,mBlockSize, val);
  }
  
  public static byte[] pad(byte[] input,int blockSize,byte val)
  {
    int blockLen=blockLen(input.length,blockSize);
    // When the length is already a multiple, the same array is returned rather than a copy.
    // Otherwise, for example, 20 bytes with block 16 become 32, with 12 trailing bytes set to val.
    if (blockLen>input.length)
    {
      // padding needed will allocate new array
      byte[] tmp=new byte[blockLen];
      // pad array val
      Arrays.fill(tmp,0,tmp.length,val);
      // copy old input
      System.arraycopy(input,0,tmp,0,input.length);
      return tmp;
    }
    else
    {
      // no padding needed
      return input;
    }
  }
  
}
