package oracle.xdo.excel.api;

/**
 * Cell class is used for 3 purpose.
 *  1) Can be used as a Delegate of the One Cell created
 *     by ExcelEngine.
 *  2) Can hold a cell value which is used to construct
 *     internal structure of Excel file stream in Excel Writer
 *  3) Can mantain a cell value read from BiffRecord Stream.
 */

public class Cell {

  public static final String RCS_ID =
    "$Header: /vob/tmp/xdo/src/oracle/xdo/excel/api/Cell.java,v 1.4 2007/08/08 21:46:01 tlee Exp $";

  /**
   * Type of numeric value.
   */
  public static final int TYPE_NUMERIC = 0;
  /**
   * Type of string value.
   */
  public static final int TYPE_STRING  = 1;
  /**
   * Type of blank value.
   */
  public static final int TYPE_BLANK   = 2;
  /**
   * Type of boolean value.
   */
  public static final int TYPE_BOOLEAN = 3;
  /**
   * Type of error value.
   */
  public static final int TYPE_ERROR   = 4;
  /**
   * Type of formula value.
   */
  public static final int TYPE_FORMULA = 5;

// Errors:
// 0x00 #NULL!
// 0x07 #DIV/0!
// 0x0F #VALUE!
// 0x17 #REF!
// 0x1D #NAME?
// 0x24 #NUM!
// 0x2A #N/A!
  /**
   * This error means that you have created an expression which
   * results in two non-overlapping areas being united, interseced,
   * or concatenated.
   */
  public static final int ERROR_NULL = 0;
  /**
   * This error represents a division by 0 (zero).
   */
  public static final int ERROR_DIV_BY_ZERO = 7;
  /**
   * This error represents that a value is of the wrong type.
   */
  public static final int ERROR_VALUE = 15;
  /**
   * This error represents that a cell reference is not valid.
   */
  public static final int ERROR_REF = 23;
  /**
   * This error represents that the Engine doesn't understand text in a formula.
   */
  public static final int ERROR_NAME = 29;
  /**
   * This error represents that there is a problem with a number value in a formula.
   */
  public static final int ERROR_NUM = 36;
  /**
   * This error represents that a value is not available to a function or formula.
   */
  public static final int ERROR_NA = 42;

  /**
   * A new cell is blank until one of the setters assigns a value type.
   */
  private int mType = TYPE_BLANK;

  /**
   * Style defined in excel Writer
   */
  public static final int DEFAULT_CELL_STYLE = 15;
  /**
   * Style index; the constructor sets it to DEFAULT_CELL_STYLE.
   */
  private int     mXF;
  private double  mNumeric = 0;
  private String  mStr = "";
  private boolean mBoolean = false;
  private int     mError = 0;
  private Formula mFormula = null;


  /**
   * If you create Cell, be aware that this Cell has just properties for styling.
   * @see setCellStyle
   */
  public Cell() {
    // Only the style is set here; the type stays TYPE_BLANK and no value is held.
    mXF = DEFAULT_CELL_STYLE;
  }

  /**
   *
   * @return type of this cell
   * @see TYPE_NUMERIC
   * @see TYPE_STRING
   * @see TYPE_BLANK
   * @see TYPE_BOOLEAN
   * @see TYPE_ERROR
   * @see TYPE_FORMULA
   */
  public int getType() {
    return mType;
  }

  /**
   * After calling this method, this cell becomes blank.
   */
  public void setBlank() {
    // Only the type changes; earlier stored values stay in their fields and are still returned by
    // their getters.
    mType = TYPE_BLANK;
  }

  /**
   *
   * @return a double value which was set to this cell as a numeric value.
   * @see #setNumeric
   */
  public double getNumeric() {
    return mNumeric;
  }

  /**
   *
   * @param val double value to set as a numeric value
   * @see #getNumeric
   */
  public void setNumeric(double val) {
    // Each setter switches the type but leaves other value fields as they were, so only the getter
    // matching getType() is meaningful.
    mType = TYPE_NUMERIC;
    mNumeric = val;
  }

  /**
   *
   * @return a String value which was set to this cell as a string value.
   * @see #setString
   */
  public String getString() {
    return mStr;
  }

  /**
   *
   * @param str a String value to set as a String value.
   * @see #getString
   */
  public void setString(String str) {
    // Null and "" both make the cell blank and leave getString() returning null, not "".
    if (str == null || str.equals("")) {
      mType = TYPE_BLANK;
      mStr = null;
    } else {
      mType = TYPE_STRING;
      mStr = str;
    }
  }

  /**
   *
   * @return a boolean value which was set to this cell as a boolean value.
   * @see #setBoolean
   */
  public boolean getBoolen() {
    return mBoolean;
  }

  /**
   *
   * @param val a boolean value to set as a boolean value.
   * @see #getBoolen
   */
  public void setBoolean(boolean val) {
    mType    = TYPE_BOOLEAN;
    mBoolean = val;
  }

  /**
   *
   * @return an error code which was set to this cell as an error value.
   * @see #setError
   * @see ERROR_NULL
   * @see ERROR_DIV_BY_ZERO
   * @see ERROR_VALUE
   * @see ERROR_REF
   * @see ERROR_NAME
   * @see ERROR_NUM
   * @see ERROR_NA
   */
  public int getError() {
    return mError;
  }

  /**
   *
   * @param errorCode an errorCode value to set as an error code value.
   * @see #getError
   * @see ERROR_NULL
   * @see ERROR_DIV_BY_ZERO
   * @see ERROR_VALUE
   * @see ERROR_REF
   * @see ERROR_NAME
   * @see ERROR_NUM
   * @see ERROR_NA
   */
  public void setError(int errorCode) {
    mType  = TYPE_ERROR;
    mError = errorCode;
  }

  /**
   *
   * @return a cloned Formula which was set to this cell as a formula.
   * @see #setFormula
   * @see oracle.xdo.excel.api.Formula
   */
  public Formula getFormula() {
    // Throws NullPointerException if no formula was ever set, since mFormula starts as null.
    return (Formula)mFormula.clone();
  }

  /**
   *
   * @param f a Formula to set as a formula.
   * @see #getFormula
   *FIXME: Maybe using a cloned Formula is better.
   */
  public void setFormula(Formula f) {
    mType    = TYPE_FORMULA;
    // The reference is stored as given, so later changes by the caller show in this cell; only the
    // getter returns a copy.
    mFormula = f;
  }

  /**
   *
   * @return Excel cell property index for this cell.
   * @see setCellStyle
   */
  public int getCellStyle() {
    return mXF;
  }

  /**
   * Sets cell style.
   *
   * @param styleNo Excel cell property index for this cell.
   * @see getCellStyle
   */
  public void setCellStyle(int styleNo) {
    mXF = styleNo;
  }


}
