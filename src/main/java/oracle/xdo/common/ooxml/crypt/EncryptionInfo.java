/*
 * Writes a file holding an eight-byte fixed prefix followed by an XML encryption descriptor with
 * key-data, data-integrity and password key-encryptor sections. The setters store the salts, the
 * package key and the password. generateHmac derives the encrypted HMAC key and value from the
 * encrypted package file. close then derives the verifier hash input, verifier hash value and
 * encrypted key, and writes everything. Every derived value, algorithm name and size comes from
 * the AgileEncryption passed to the constructor, so all inputs must be set and generateHmac called
 * before close.
 */
package oracle.xdo.common.ooxml.crypt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import oracle.xdo.common.encoding.Base64Util;
import oracle.xdo.common.log.Logger;

public class EncryptionInfo {
  private AgileEncryption mEnc;
  private byte[]          mKeyDataSalt;
  private byte[]          mEncryptorSalt;
  /**
   * Holds the UTF-16LE bytes of the password; it stays null if setPassword never ran or its
   * encoding failed.
   */
  private byte[]          mPassword;
  private byte[]          mKeyValue;
  private byte[]          mEncryptedHmacKey;
  private byte[]          mEncryptedHmacVal;
  
  /**
   * The three fields below are filled only by close, just before they are written.
   */
  private byte[]          mEncryptedVerifierHashInput;
  private byte[]          mEncryptedVerifierHashValue;
  private byte[]          mEncryptedKeyValue;
  
  private File            mOutFile;

  /**
   * ctor
   * @param enc encryption algorithm
   * @param outFile output file
   */
  public EncryptionInfo(AgileEncryption enc, File outFile) {
    mEnc = enc;
    mOutFile = outFile;
  }
  
  /**
   * set key data salt
   * @param keyDataSalt
   */
  public void setKeyDataSalt(byte[] keyDataSalt) {
    mKeyDataSalt = keyDataSalt;
  }
  
  /**
   * set encryptor salt
   * @param encryptorSalt
   */
  public void setEncryptorSalt(byte[] encryptorSalt) {
    mEncryptorSalt = encryptorSalt;
  }
  
  /**
   * set password
   * @param pass Password
   */
  public void setPassword(String pass) {
    try {
      // UTF-16LE gives two bytes per character here, so a 6-character password becomes 12 bytes.
      mPassword = pass.getBytes("UTF-16LE");
    }
    catch (UnsupportedEncodingException e) {
      Logger.log(e);
    }
  }
  
  /**
   * set key
   * @param key
   */
  public void setKey(byte[] key) {
    mKeyValue = key;
  }
  
  /**
   * compute HMAC
   * @param encryptedPackage
   * @throws IOException
   */
  public void generateHmac(File encryptedPackage) throws IOException {
    // Both values are computed from mKeyDataSalt and mKeyValue, so setKeyDataSalt and setKey must
    // be called first; encryptedPackage must already hold the encrypted package.
    mEncryptedHmacKey = mEnc.getEncryptedHmacKey(mKeyDataSalt, mKeyValue);
    mEncryptedHmacVal = mEnc.getEncryptedHmacValue(mKeyDataSalt, mKeyValue, encryptedPackage);
  }
  
  /**
   * compute verifierhashinput and verifierhashvalue
   */
  private void calcVerifierHash() {
    // Uses the encryptor salt and the password bytes, not the key-data salt.
    mEncryptedVerifierHashInput = mEnc.getEncryptedVerifierHashInput(mEncryptorSalt, mPassword);
    mEncryptedVerifierHashValue = mEnc.getEncryptedVerifierHashValue(mEncryptorSalt, mPassword);
  }
  
  /**
   * compute encryptedkey
   */
  private void encryptKey() {
    // Computed from the package key, the encryptor salt and the password, so setKey,
    // setEncryptorSalt and setPassword must all precede close.
    mEncryptedKeyValue = mEnc.getEncryptedKeyValue(mKeyValue, mEncryptorSalt, mPassword);
  }
  
  /**
   * close
   */
  public void close() {
    // The two derivations must come before writing, because writeEncryptionInfo encodes the fields
    // they fill.
    calcVerifierHash();
    encryptKey();
    writeEncryptionInfo();
  }

  /**
   * write EncryptionInfo
   */
  private void writeEncryptionInfo() {
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(mOutFile);
      // This fixed prefix is written before any XML text.
      byte[] header = new byte[]{0x04, 0x00, 0x04, 0x00, 0x40, 0x00, 0x00, 0x00};
      out.write(header);
      
      String cipherAlgo = mEnc.getEncryptionAlgorithm();
      String chainingMode = mEnc.getChainingMode();
      String hashAlgo = mEnc.getHashAlgorithm();
      int saltSize = mEnc.getSaltSize();
      int blockSize = mEnc.getBlockSize();
      int keyBits = mEnc.getKeyBits();
      int hashSize = mEnc.getHashSize();
      int spinCount = mEnc.getSpinCount();
      
      // Only the XML declaration ends with CRLF; the rest is written with no line breaks.
      print("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n", out);
      print("<encryption xmlns=\"http://schemas.microsoft.com/office/2006/encryption\"", out);
      print(" xmlns:p=\"http://schemas.microsoft.com/office/2006/keyEncryptor/password\">", out);
      print("<keyData", out);
      print(" saltSize=\"" + saltSize + "\"", out);
      print(" blockSize=\"" + blockSize + "\"", out);
      print(" keyBits=\"" + keyBits + "\"", out);
      print(" hashSize=\"" + hashSize + "\"", out);
      print(" cipherAlgorithm=\"" + cipherAlgo + "\"", out);
      print(" cipherChaining=\"" + chainingMode + "\"", out);
      print(" hashAlgorithm=\"" + hashAlgo + "\"", out);
      // keyData carries the key-data salt, while p:encryptedKey below carries the separate
      // encryptor salt.
      print(" saltValue=\"" + Base64Util.encode(mKeyDataSalt) + "\"/>", out);
      
      print("<dataIntegrity", out);
      print(" encryptedHmacKey=\"" + Base64Util.encode(mEncryptedHmacKey) + "\"", out);
      print(" encryptedHmacValue=\"" + Base64Util.encode(mEncryptedHmacVal) + "\"/>", out);
      
      print("<keyEncryptors><keyEncryptor uri=\"http://schemas.microsoft.com/office/2006/keyEncryptor/password\">", out);
      print("<p:encryptedKey", out);
      // The size and algorithm attributes repeat those of keyData; spinCount appears only in this
      // element.
      print(" spinCount=\"" + spinCount + "\"", out);
      print(" saltSize=\"" + saltSize + "\"", out);
      print(" blockSize=\"" + blockSize + "\"", out);
      print(" keyBits=\"" + keyBits + "\"", out);
      print(" hashSize=\"" + hashSize + "\"", out);
      print(" cipherAlgorithm=\"" + cipherAlgo + "\"", out);
      print(" cipherChaining=\"" + chainingMode + "\"", out);
      print(" hashAlgorithm=\"" + hashAlgo + "\"", out);
      print(" saltValue=\"" + Base64Util.encode(mEncryptorSalt) + "\"", out);
      
      print(" encryptedVerifierHashInput=\"" + Base64Util.encode(mEncryptedVerifierHashInput) + "\"", out);
      print(" encryptedVerifierHashValue=\"" + Base64Util.encode(mEncryptedVerifierHashValue) + "\"", out);
      print(" encryptedKeyValue=\"" + Base64Util.encode(mEncryptedKeyValue) + "\"/>", out);
      
      print("</keyEncryptor></keyEncryptors></encryption>", out);
      
    }
    catch (IOException e) {
      // Write errors are logged and not rethrown, so close returns normally and the output file
      // may be incomplete.
      Logger.log(e);
    }
    finally {
      if (out != null) {
        try {
          out.close();
        }
        catch (IOException e) {
          Logger.log(e);
        }
      }
    }
  }
  
  /**
   * print UTF-8 encoded string
   * @param text
   * @param out
   * @throws IOException
   */
  private void print(String text, OutputStream out) throws IOException {
    // Every fragment is UTF-8 encoded, which matches the encoding declared in the XML header.
    byte[] data = text.getBytes("UTF-8");
    out.write(data);
  }
  
  /**
   * Turns each pair of hex digits into one byte, so "0AFF" gives 0x0A and (byte)0xFF, which is -1.
   * An odd trailing digit is dropped, and a non-hex pair makes Integer.parseInt throw
   * NumberFormatException.
   */
  private static byte[] hexstr2bytes(String hex) {
    byte[] b = new byte[hex.length()/2];
    for (int i=0; i<b.length; i++) {
      int v = Integer.parseInt(hex.substring(i*2, i*2+2), 16);
      b[i] = (byte) v;
    }
    return b;
  }
  
  /**
   * Shows the call order: configure the algorithm, set the salts, password and key, call
   * generateHmac, then close.
   */
  public static void main(String[] args) throws java.io.IOException {
    AgileEncryption enc = new AgileEncryption();
    enc.setEncryptionAlgorithm(16, 16, 128, "AES", "ChainingModeCBC", 100000);
    enc.setHashAlgorithm("SHA1", 20);
    enc.setHmacAlgorithm("HmacSHA1");
    EncryptionInfo info = new EncryptionInfo(enc, new File("c:\\temp\\EncryptionInfo"));
    info.setKeyDataSalt(hexstr2bytes("DD9015E1AD2CA67449830B315DC935D7"));
    info.setEncryptorSalt(hexstr2bytes("54BE8443C2CFA66DEEBEE4B7A55C61D6"));
    info.setPassword("naisho");
    info.setKey(hexstr2bytes("C2E0767905B5485806CAC32D6FDC3DCE"));
    info.generateHmac(new File("c:\\temp\\EncryptedPackage"));
    info.close();
    
  }
}
