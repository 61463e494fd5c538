/*
 * Stores a numeric cell's row, column, XF index and double value; static decode and encode read
 * and write such a value as a little-endian IEEE double at a byte position.
 */
package oracle.xdo.excel.biff;

import oracle.xdo.common.io.LE;

public class NUMBER extends BIFFBlock {

  protected double mVal;
  protected int    mRowNo;
  protected int    mColNo;
  protected int    mXF;

  public NUMBER( int rowNo, int colNo, int xf, double val ) {
    mRowNo = rowNo;
    mColNo = colNo;
    mXF = xf;
    mVal  = val;

  }

  public static double decode( byte[] data, int pos ) {
    return LE.readIEEEDouble( data, pos );
  }

  public static void encode( double val, byte[] data, int pos)  {
    LE.writeIEEEDouble( val, data, pos );
  }
}
