package oracle.xdo.excel.biff;

import java.util.Vector;

import oracle.xdo.common.io.LE;

public class RK extends BIFFBlock {

  protected int mRowNo;
  protected Vector mColNos = new Vector();
  protected Vector mXFs    = new Vector();
  protected Vector mVals   = new Vector();

  public RK() {
  }

  /**
   * Only the last rowNo is kept; all added cells are assumed to share one row.
   */
  public void add( int rowNo, int colNo, int xf, double val ) {
    this.mRowNo = rowNo;

    mColNos.addElement(new Integer(colNo));
    mXFs.addElement(new Integer(xf));
    mVals.addElement(new Double(val));
  }

  public static double decode( byte[] data, int pos) {
    double d = 0;
    int rk = LE.readInt32( data, pos );

    /**
     * The last two bits of this 32bits integer value
     * specify its type.
     */
    int rktype = rk & 0x0003;

    switch(rktype) {
    /// 0b00 – IEEE floating-point number
    case 0x00 :
      // The upper 30 bits become the top 30 bits of a double, with the low 34 bits zero; the int
      // is widened before the shift so no bits are lost.
      long l = (long)(rk >> 2) << 34;
      d = Double.longBitsToDouble(l);
      break;
    /// 0b01 – IEEE floating-point number divided by 100
    case 0x01 :
      long l2 = (long)(rk >> 2) << 34;
      d = Double.longBitsToDouble(l2); d /= 100;
      break;
    /// 0b10 – Signed 4-byte integer, stored in the upper 30 bits of this structure
    case 0x02 :
      // Arithmetic shift keeps the sign of the 30-bit integer.
      int i = rk >> 2; d = i;
      break;
    /// 0b11 – Signed 4-byte integer, stored in the upper 30 bits of this structure, and divided by 100.
    case 0x03 :
      int i2 = rk >> 2; d = i2; d /= 100;
      break;
    default:
    }

    return d;
  }

  public static boolean isRK( double val ) {
    // Encodable as a float when the low 34 bits of the double are zero.
    if( (Double.doubleToLongBits(val) & 0x000003ffffffffL) == 0 ) {
      return true;
    }

    if( is30bitInteger( val ) ) {
      return true;
    }

    // Repeats both tests on val*100 for the divided-by-100 forms.
    if( (Double.doubleToLongBits(val*100) & 0x000003ffffffffL) == 0 ) {
      return true;
    }

    if( is30bitInteger( val * 100 ) ) {
      return true;
    }

    return false;
  }

  static private boolean is30bitInteger( double val ) {
    // The cast truncates, so the equality test rejects values with a fraction or outside the int
    // range.
    int i = (int)val;

    if( i == val
        &&  i >= -0x20000000              // -(2^29)
        &&  i <= 0x1fffffff ) {           //  (2^29)-1
      return true;
    }
    return false;
  }
}
