/*
 * Holds a boolean-or-error cell's row, column and XF index, a type that picks boolean or error,
 * and the value it carries.
 */
package oracle.xdo.excel.biff;

public class BOOLERR {
  public static int TYPE_BOOLEAN = 0;
  public static int TYPE_ERROR = 1;

  public static int VAL_TRUE = 1;
  public static int VAL_FALSE = 0;


  protected int mRowNo;
  protected int mColNo;
  protected int mXF;
  protected int mType;
  protected int mVal;

  public BOOLERR( int rowNo, int colNo, int xf, int type, int val ) {
    mRowNo = rowNo;
    mColNo = colNo;
    mXF   = xf;
    mType = type;
    mVal  = val;
  }
}
