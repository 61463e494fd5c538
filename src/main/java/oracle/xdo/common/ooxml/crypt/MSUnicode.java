/*
 * Builds length-prefixed strings: a 4-byte length followed by the UTF-16LE or UTF-8 bytes,
 * zero-padded to a multiple of four.
 */
package oracle.xdo.common.ooxml.crypt;

import oracle.xdo.common.io.LE;
import oracle.xdo.common.log.Logger;

/**
 * refer to MS-OFFCRYPTO
 */
public class MSUnicode {

  /**
   *  byte[] bStr = MSUnicode.getUNICODE_LP_P4("Hello");
   */
  public static byte[] getUNICODE_LP_P4(String str) {
    byte[] bStr = null;

    try {
      byte[] tmp = str.getBytes("UTF-16LE");
      int len = tmp.length;
      // For "Hello" in UTF-16LE, len is 10, size4 gives 12 and the array is 16 bytes. The prefix
      // holds the unpadded 10, and the padding stays zero. On any exception null is returned.
      bStr = new byte[4+size4(tmp.length)];
      LE.writeInt32(len, bStr, 0);
      System.arraycopy(tmp, 0, bStr, 4, len);
    }
    catch (Exception e) {
      Logger.log(e);
    }
    return bStr;
  }
  
  /**
   *  byte[] bStr = MSUnicode.getUTF_8_LP_P4("Hello");
   */
  public static byte[] getUTF_8_LP_P4(String str) {
    byte[] bStr = null;

    try {
      byte[] tmp = str.getBytes("UTF-8");
      int len = tmp.length;
      bStr = new byte[4+size4(tmp.length)];
      LE.writeInt32(len, bStr, 0);
      System.arraycopy(tmp, 0, bStr, 4, len);
    }
    catch (Exception e) {
      Logger.log(e);
    }

    return bStr;
  }
  
  /**
   * Rounds up to a multiple of four: 10 gives 12 and 0 gives 0.
   */
  private static int size4(int size) {
    return (int)Math.ceil(size/4.0f) * 4;
  }
  
  public static void main(String[] args) {
  }

}
