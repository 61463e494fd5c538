package oracle.xdo.common.ooxml.crypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.xdo.common.log.Logger;
import oracle.xdo.common.ooxml.cfb.CFBWriter;
import oracle.xdo.common.ooxml.cfb.Entry;
import oracle.xdo.common.tmp.TmpFile;

/**
 * This class encrypts OOXML files
 * See MS-OFFCRYPTO 2.3.2 for the details.
 */
public class OOXMLEncryptor {
  public static final String AES128_SHA1 = "AES128_SHA1";
  public static final String AES128_SHA256 = "AES128_SHA256";
  public static final String AES128_SHA512 = "AES128_SHA512";
  public static final String AES256_SHA512 = "AES256_SHA512";
  
  private String              mAlgorithm = AES256_SHA512;
  private Properties          mProps;
  private AgileEncryption     mEnc;
  private File                mEncryptedPackage;
  private File                mEncryptionInfo;
  private File                mVersion;
  private File                mDataSpaceMap;
  private File                mStrongEncryptionDataSpace;
  private File                mPrimary;
  private String              mTmpDir;
  private IOException         mError;
  
  private byte[]              mKey;
  private byte[]              mKeyDataSalt;
  private byte[]              mEncryptorSalt;
  
  /**
   * ctor
   * @param props
   *  system-temp-dir: temporary directory
   */
  public OOXMLEncryptor(Properties props) {
    mProps = props;
    parseProps();
    init();
  }

  /**
   * Parse property settings
   * system-temp-dir
   */
  private void parseProps() {
    mTmpDir = System.getProperty("java.io.tmpdir");
    Enumeration e = mProps.keys();
    while (e.hasMoreElements()) {
      String key = (String) e.nextElement();
      String val = (String) mProps.get(key);
      if (key.equals("system-temp-dir")) {
        mTmpDir = val;
      }
    }
  }
  
  /**
   * initialize encryption algorithm
   */
  private void init() {
    int saltSize = 16;
    int blockSize = 16;
    int keyBits = 128;
    int hashSize = 20;
    String cipherAlgo = "AES";
    String cipherChain = "ChainingModeCBC";
    String hashAlgo = "SHA1";
    int spinCount = 100000;
    String hmacAlgo = "HmacSHA1";
    
    if (mAlgorithm.equals(AES128_SHA1)) {
      // AES128/SHA1
      saltSize = 16;
      blockSize = 16;
      keyBits = 128;
      hashSize = 20;
      cipherAlgo = "AES";
      cipherChain = "ChainingModeCBC";
      hashAlgo = "SHA1";
      spinCount = 100000;
      hmacAlgo = "HmacSHA1";
    }
    else if (mAlgorithm.equals(AES128_SHA256)) {
      // AES128/SHA256
      saltSize = 16;
      blockSize = 16;
      keyBits = 128;
      hashSize = 32;
      cipherAlgo = "AES";
      cipherChain = "ChainingModeCBC";
      hashAlgo = "SHA256";
      spinCount = 100000;
      hmacAlgo = "HmacSHA256";
    }
    else if (mAlgorithm.equals(AES128_SHA512)) {
      // AES128/SHA512
      saltSize = 16;
      blockSize = 16;
      keyBits = 128;
      hashSize = 64;
      cipherAlgo = "AES";
      cipherChain = "ChainingModeCBC";
      hashAlgo = "SHA512";
      spinCount = 100000;
      hmacAlgo = "HmacSHA512";
    }
    else if (mAlgorithm.equals(AES256_SHA512)) {
      if (AES256available()) {
        // AES256/SHA512
        keyBits = 256;
      }
      else {
        Logger.log("AES 256 bit is not available. Use 128 bit instead.",
                   Logger.STATEMENT);
        keyBits = 128;
      }
      saltSize = 16;
      blockSize = 16;
      hashSize = 64;
      cipherAlgo = "AES";
      cipherChain = "ChainingModeCBC";
      hashAlgo = "SHA512";
      spinCount = 100000;
      hmacAlgo = "HmacSHA512";
    }
    
    mEnc = new AgileEncryption();
    mEnc.setEncryptionAlgorithm(saltSize, blockSize, keyBits, cipherAlgo, cipherChain, spinCount);
    mEnc.setHashAlgorithm(hashAlgo, hashSize);
    mEnc.setHmacAlgorithm(hmacAlgo);
    mKey = AgileEncryption.generateRandomKey(keyBits/8);
    mKeyDataSalt = AgileEncryption.generateRandomKey(saltSize);
    mEncryptorSalt = AgileEncryption.generateRandomKey(saltSize);
  }
  
  /**
   * Check if AES/256 is available
   * @return true if AES/256 is available, false otherwise
   */
  private boolean AES256available() {
    byte[] key = AgileEncryption.generateRandomKey(256/8);
    byte[] iv = AgileEncryption.generateRandomKey(128/8);
    byte[] data = AgileEncryption.generateRandomKey(128/8);
    try {
      Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
      SecretKey secretKey = new SecretKeySpec(key, "AES");
      IvParameterSpec ivSpec = new IvParameterSpec(iv);
      cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
      cipher.doFinal(data, 0, data.length);
    }
    catch (Exception e) {
      return false;
    }
    
    return true;
  }
  
  /**
   * encrypt
   * @param inFile FlatOPC /CFB file
   * @param outFile destination file
   * @param password
   * @throws IOException
   */
  public void encrypt(File inFile, File outFile, String password) throws IOException {
    mError = null;
    encryptPackage(inFile);
    
    if (mError == null) {
      createEncryptionInfo(password);
    }
    createVersion();
    createDataSpaceMap();
    createStrongEncryptionDataSpace();
    createPrimary();
    if (mError == null) {
      createCFB(outFile);
    }
    
    // clean up
    cleanUp();
    if (mError != null) {
      throw mError;
    }
  }
  
  /**
   * delete all temporary files
   */
  private void cleanUp() {
    if (mEncryptedPackage != null) {
      mEncryptedPackage.delete();
    }
    if (mEncryptionInfo != null) {
      mEncryptionInfo.delete();
    }
    if (mVersion != null) {
      mVersion.delete();
    }
    if (mDataSpaceMap != null) {
      mDataSpaceMap.delete();
    }
    if (mStrongEncryptionDataSpace != null) {
      mStrongEncryptionDataSpace.delete();
    }
    if (mPrimary != null) {
      mPrimary.delete();
    }
  }
  
  /**
   * Create Version file
   */
  private void createVersion() {
    try {
      mVersion = TmpFile.createTmpFile("ooxmlenc", ".tmp", mTmpDir);
      Version ver = new Version(mVersion);
      ver.close();
    }
    catch (IOException e) {
      Logger.log(e);
      mError = e;
    }
  }
  
  /**
   * Create DataSpaceMap file
   */
  private void createDataSpaceMap() {
    try {
      mDataSpaceMap = TmpFile.createTmpFile("ooxmlenc", ".tmp", mTmpDir);
      DataSpaceMap map =
        new DataSpaceMap(mDataSpaceMap);
      map.close();
    }
    catch (IOException e) {
      Logger.log(e);
      mError = e;
    }
  }
  
  /**
   * Create StrongEncryptionDataSpace file
   */
  private void createStrongEncryptionDataSpace() {
    try {
      mStrongEncryptionDataSpace = TmpFile.createTmpFile("ooxmlenc", ".tmp", mTmpDir);
      StrongEncryptionDataSpace se = new StrongEncryptionDataSpace(mStrongEncryptionDataSpace);
      se.close();
    }
    catch (IOException e) {
      Logger.log(e);
      mError = e;
    }
  }
  
  /**
   * create Primary file
   */
  private void createPrimary() {
    try {
      mPrimary = TmpFile.createTmpFile("ooxmlenc", ".tmp", mTmpDir);
      Primary primary = new Primary(mPrimary);
      primary.close();
    }
    catch (IOException e) {
      Logger.log(e);
      mError = e;
    }
  }

  /**
   * create CFB
   * @param outFile
   */
  private void createCFB(File outFile) {
    try {
      CFBWriter cfb = new CFBWriter(outFile);
      Entry e;
      File file;
      int sec;
      //0 Root Entry
      e = new Entry("Root Entry");
      e.mObjectType = 5;
      e.mColorFlag = 0;
      e.mLeftSiblingID = -1;
      e.mRightSiblingID = -1;
      e.mChildID = 10;
      e.mCLSID = null;
      e.mStateBits = 0;
      e.mCreationTime = null;
      e.mMidifiedTime = null;
      e.mStartingSector = 0;
      e.mStreamSize = 0;
      cfb.addEntry(e);
      
      //1 EncryptedPackage
      file = mEncryptedPackage;
      sec = cfb.addStream(file);
      e = new Entry("EncryptedPackage");
      e.mObjectType = 2;
      e.mColorFlag = 0;
      e.mLeftSiblingID = -1;
      e.mRightSiblingID = -1;
      e.mChildID = -1;
      e.mCLSID = null;
      e.mStateBits = 0;
      e.mCreationTime = null;
      e.mMidifiedTime = null;
      e.mStartingSector = sec;
      e.mStreamSize = file.length();
      cfb.addEntry(e);
      
      //2 \u0006DataSpaces
      e = new Entry("\u0006DataSpaces");
      e.mObjectType = 1;
      e.mColorFlag = 0;
      e.mLeftSiblingID = -1;
      e.mRightSiblingID = -1;
      e.mChildID = 4;
      e.mCLSID = null;
      e.mStateBits = 0;
      e.mCreationTime = null;
      e.mMidifiedTime = null;
      e.mStartingSector = 0;
      e.mStreamSize = 0;
      cfb.addEntry(e);
      //3 Version
      file = mVersion;
      sec = cfb.addStream(file);
      e = new Entry("Version");
      e.mObjectType = 2;
      e.mColorFlag = 1;
      e.mLeftSiblingID = -1;
      e.mRightSiblingID = -1;
      e.mChildID = -1;
      e.mCLSID = null;
      e.mStateBits = 0;
      e.mCreationTime = null;
      e.mMidifiedTime = null;
      e.mStartingSector = sec;
      e.mStreamSize = file.length();
      cfb.addEntry(e);
      
      //4 DataSpaceMap
      file = mDataSpaceMap;
      sec = cfb.addStream(file);
      e = new Entry("DataSpaceMap");
      e.mObjectType = 2;
      e.mColorFlag = 1;
      e.mLeftSiblingID = 3;
      e.mRightSiblingID = 5;
      e.mChildID = -1;
      e.mCLSID = null;
      e.mStateBits = 0;
      e.mCreationTime = null;
      e.mMidifiedTime = null;
      e.mStartingSector = sec;
      e.mStreamSize = file.length();
      cfb.addEntry(e);

      //5 DataSpaceInfo
      e = new Entry("DataSpaceInfo");
      e.mObjectType = 1;
      e.mColorFlag = 1;
      e.mLeftSiblingID = -1;
      e.mRightSiblingID = 7;
      e.mChildID = 6;
      e.mCLSID = null;
      e.mStateBits = 0;
      e.mCreationTime = null;
      e.mMidifiedTime = null;
      e.mStartingSector = 0;
      e.mStreamSize = 0;
      cfb.addEntry(e);
      
      //6 StrongEncryptionDataSpace
      file = mStrongEncryptionDataSpace;
      sec = cfb.addStream(file);
      e = new Entry("StrongEncryptionDataSpace");
      e.mObjectType = 2;
      e.mColorFlag = 1;
      e.mLeftSiblingID = -1;
      e.mRightSiblingID = -1;
      e.mChildID = -1;
      e.mCLSID = null;
      e.mStateBits = 0;
      e.mCreationTime = null;
      e.mMidifiedTime = null;
      e.mStartingSector = sec;
      e.mStreamSize = file.length();
      cfb.addEntry(e);
      
      //7 TransformInfo
      e = new Entry("TransformInfo");
      e.mObjectType = 1;
      e.mColorFlag = 0;
      e.mLeftSiblingID = -1;
      e.mRightSiblingID = -1;
      e.mChildID = 8;
      e.mCLSID = null;
      e.mStateBits = 0;
      e.mCreationTime = null;
      e.mMidifiedTime = null;
      e.mStartingSector = 0;
      e.mStreamSize = 0;
      cfb.addEntry(e);
      
      //8 StrongEncryptionTransform
      e = new Entry("StrongEncryptionTransform");
      e.mObjectType = 1;
      e.mColorFlag = 1;
      e.mLeftSiblingID = -1;
      e.mRightSiblingID = -1;
      e.mChildID = 9;
      e.mCLSID = null;
      e.mStateBits = 0;
      e.mCreationTime = null;
      e.mMidifiedTime = null;
      e.mStartingSector = 0;
      e.mStreamSize = 0;
      cfb.addEntry(e);
      
      //9 \u0006Primary
      file = mPrimary;
      sec = cfb.addStream(file);
      e = new Entry("\u0006Primary");
      e.mObjectType = 2;
      e.mColorFlag = 1;
      e.mLeftSiblingID = -1;
      e.mRightSiblingID = -1;
      e.mChildID = -1;
      e.mCLSID = null;
      e.mStateBits = 0;
      e.mCreationTime = null;
      e.mMidifiedTime = null;
      e.mStartingSector = sec;
      e.mStreamSize = file.length();
      cfb.addEntry(e);
      
      //10 EncryptionInfo
      file = mEncryptionInfo;
      sec = cfb.addStream(file);
      e = new Entry("EncryptionInfo");
      e.mObjectType = 2;
      e.mColorFlag = 1;
      e.mLeftSiblingID = 2;
      e.mRightSiblingID = 1;
      e.mChildID = -1;
      e.mCLSID = null;
      e.mStateBits = 0;
      e.mCreationTime = null;
      e.mMidifiedTime = null;
      e.mStartingSector = sec;
      e.mStreamSize = file.length();
      cfb.addEntry(e);

      cfb.close();
    }
    catch (IOException e) {
      Logger.log(e);
      mError = e;
    }
  }
  
  /**
   * Create EncryptionInfo file
   * @param password
   */
  private void createEncryptionInfo(String password) {
    try {
      mEncryptionInfo = TmpFile.createTmpFile("ooxmlenc", ".tmp", mTmpDir);
      EncryptionInfo info = new EncryptionInfo(mEnc, mEncryptionInfo);
      info.setKeyDataSalt(mKeyDataSalt);
      info.setEncryptorSalt(mEncryptorSalt);
      info.setPassword(password);
      info.setKey(mKey);
      info.generateHmac(mEncryptedPackage);
      info.close();
    }
    catch (java.io.IOException e) {
      Logger.log(e);
      mError = e;
    }
  }
  
  /**
   * encrypt package
   * @param inFile
   */
  private void encryptPackage(File inFile){
    InputStream in = null;
    OutputStream out = null;
    
    try {
      mEncryptedPackage = TmpFile.createTmpFile("ooxmlenc", ".tmp", mTmpDir);
      in = new FileInputStream(inFile);
      out = new FileOutputStream(mEncryptedPackage);
      long size = inFile.length();
      mEnc.encryptPackage(in, size, mKey, mKeyDataSalt, out);
    }
    catch (IOException e) {
      Logger.log(e);
      mError = e;
    }
    finally {
      try {
        if (in != null) {
          in.close();
        }
      }
      catch (IOException e) {}
      
      try {
        if (out != null) {
          out.close();
        }
      }
      catch (IOException e) {}
    }

  }


  
  public static void main(String[] args) throws java.io.IOException {
    File inFile = new File("C:\\Temp\\test\\test.xlsx");
    File outFile = new File("C:\\Temp\\test\\test_encrypted.xlsx");
    
    Properties props = new Properties();
    props.put("system-temp-dir", "c:\\temp");
    OOXMLEncryptor enc = new OOXMLEncryptor(props);
    enc.encrypt(inFile, outFile, "password");
  }
}
