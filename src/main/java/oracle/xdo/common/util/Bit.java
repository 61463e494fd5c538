package oracle.xdo.common.util;

public class Bit
{
  public static final String  RCS_ID = "$Header: /vob/tmp/xdo/src/oracle/xdo/common/util/Bit.java,v 1.4 2007/08/08 21:45:57 devuser Exp $";

  /**
   * Sets bit number `bit`, where 0 is the least significant bit. Java uses only the low 5 bits of
   * an int shift count, so bit 33 acts as bit 1.
   */
  public static int setBit(int dest, int bit)
  {
    int mask = 1;
    mask = mask << bit;
    return dest | mask;
  }
  
  /**
   * The mask starts as a long so that bits 32..63 can be reached. Java uses only the low 6 bits of
   * a long shift count.
   */
  public static long setBit(long dest, int bit)
  {
    long mask = 1;
    mask = mask << bit;
    return dest | mask;
  }
  
  /**
   * Clears one bit and leaves the rest unchanged, e.g. clearBit(0xF, 1) gives 0xD.
   */
  public static int clearBit(int dest, int bit)
  {
    int mask = 1;
    mask = ~(mask << bit);
    return dest & mask;
  }
  
  public static long clearBit(long dest, int bit)
  {
    long mask = 1;
    mask = ~(mask << bit);
    return dest & mask;
  }
  
  public static int setBit(int dest, int bit, boolean b)
  {
    if (b)
    {
      return setBit(dest, bit);
    }
    else
    {
      return clearBit(dest, bit);
    }
  }
  
  public static long setBit(long dest, int bit, boolean b)
  {
    if (b)
    {
      return setBit(dest, bit);
    }
    else
    {
      return clearBit(dest, bit);
    }
  }
  
  /*
   * start, end's index starts with 0 just like bit
   */
  public static int setBits(int dest, int start, int end, int val)
  {
    // Bits start..end are inclusive, and val is cut to end-start+1 bits. Example: setBits(0xFF, 4,
    // 7, 0x13) clears bits 4..7 to give 0x0F, masks val to 0x3, and returns 0x0F | 0x30 = 0x3F.
    int mask = 0;
    int ret  = dest;
    int i    = 0;
  
    // clear parts of dest
    for (i = start; i <= end; i++)
    {
      ret = clearBit(ret, i);
    }
      
    // make mask having (end - start + 1) one-bits
    for (i = 0; i <= end - start; i++)
    {
      mask = setBit(mask, i);
    }
    
    // mask val to keep only start ~ end data
    val  &= mask;
  
    // OR them each other
    return ret | (val << start);  
  }
  
  /*
   * start, end's index starts with 0 just like bit
   */
  public static long setBits(long dest, int start, int end, long val)
  {
    long mask = 0;
    long ret  = dest;
    int i    = 0;
  
    // clear parts of dest
    for (i = start; i <= end; i++)
    {
      ret = clearBit(ret, i);
    }
      
    // make long type mask having (end - start + 1) one-bits
    for (i = 0; i <= end - start; i++)
    {
      mask = setBit(mask, i);
    }
    
    // mask val to keep only start ~ end data
    val  &= mask;
  
    // OR them each other
    return ret | (val << start);  
  }  
  
  /**
   * Returns 1 or 0 rather than a boolean.
   */
  public static int getBit(int dest, int bit)
  {
    int mask = 1;
    mask = mask << bit;
    
    return ((dest & mask) == mask) ? 1 : 0;
  }
  
  public static int getBit(long dest, int bit)
  {
    long mask = 1;
    mask = mask << bit;
    
    return ((dest & mask) == mask) ? 1 : 0;
  }  

}
