/*
 * Formats ints, longs and byte arrays as upper-case hexadecimal and parses hex digit pairs back
 * into bytes.
 */
package oracle.xdo.common.util;

import java.io.ByteArrayOutputStream;

public class Hex
{
  public static final String  RCS_ID = "$Header: /vob/tmp/xdo/src/oracle/xdo/common/util/Hex.java,v 1.4 2007/08/08 21:45:57 devuser Exp $";

  public static String hex(int c, int len)
  {
    String valStr = Integer.toHexString(c).toUpperCase();
    int valLen = valStr.length();
    // Longer values keep only their last len digits and shorter ones get leading zeros, e.g.
    // hex(0x1A3, 2) gives "A3" and hex(10, 4) gives "000A"; a negative int is first rendered as
    // its 8-digit two's-complement form.
    if (valLen >= len)
    {
      return valStr.substring(valLen - len);
    }
    
    StringBuffer buf = new StringBuffer ();
    for (int i = 0; i < len - valLen; i++)
    {
      buf.append ('0');
    }
    buf.append (valStr);
    return buf.toString();
  }
  
  public static String hex(long c, int len)
  {
    String valStr = Long.toHexString(c).toUpperCase();
    int valLen = valStr.length();
    if (valLen >= len)
    {
      return valStr.substring(valLen - len);
    }
    
    StringBuffer buf = new StringBuffer ();
    for (int i = 0; i < len - valLen; i++)
    {
      buf.append ('0');
    }
    buf.append (valStr);
    return buf.toString();
  }  

  public static String hex(long val) 
  {
    return "0x" + Long.toHexString(val).toUpperCase();
  }

  public static String hex(int val) 
  {
    return "0x" + Integer.toHexString(val).toUpperCase();
  }

  public static String dump(byte[] b)
  {
    StringBuffer buf = new StringBuffer();
    for(int i=0; i<b.length; i++)
    {
      // Masking with 0xFF turns a negative byte such as -1 into 255, printed as "FF".
      buf.append(hex(b[i] & 0xFF, 2));
    }
    return buf.toString();
  }
  
  /**
   * start + len past the end of the array throws ArrayIndexOutOfBoundsException.
   */
  public static String dump(byte[] b, int start, int len)
  {
    StringBuffer buf = new StringBuffer();
    for(int i=0; i<len; i++)
    {
      buf.append(hex(b[start+i] & 0xFF, 2));
    }
    return buf.toString();
  }
  
  public static byte[] parse(String str)
  {
    if (str == null || str.equals (""))
    {
      return null;
    }
    
    ByteArrayOutputStream tmp = new ByteArrayOutputStream();
    
    // Reads two characters per byte, so an odd trailing character is ignored: "ABC" yields the
    // single byte 0xAB. Non-hex text throws NumberFormatException.
    int count = str.length() / 2;
    int val;
    for (int i=0; i<count; i++)
    {
      val = Integer.parseInt(str.substring(i*2,  i*2 + 2), 16);
      tmp.write (val);
    }
    return tmp.toByteArray();
  }
  
  public static boolean equals(byte []b1, byte []b2)
  {
    int len1 = b1.length;
    int len2 = b2.length;
    
    if (len1 != len2)
    {
      return false;
    }
    
    for(int i=0; i<len1; i++)
    {
      if(b1[i] != b2[i])
      {
        return false;
      }
    }
    
    return true;
  }
}
