package oracle.xdo.excel.api;

/**
 * Formula class is bridge-block between Neutral-Excel-API and
 * the internal components of Excel Binary file.
 *
 * This class is used for holding the parsed Formula
 * to the Cell class.
 */
public class Formula implements Cloneable {

  public static final String RCS_ID =
    "$Header: /vob/tmp/xdo/src/oracle/xdo/excel/api/Formula.java,v 1.4 2007/08/08 21:46:01 tlee Exp $";

  private byte[] mData;
  private byte[] mAdditionalData = null;
  private int    mFlags;
  private byte[] mResult;
  String mResultString = null;

  /**
   * sets a byte sequence as formula structure of the Excel Binary.
   * @param data a byte sequence that represents the formula structure in Excel Binary.
   * @param start start index to copy data
   * @param len a length of data to copy
   * @see #getFormulaData
   */

  public void setFormulaData(byte[] data, int start, int len) {
    mData = new byte[len];
    // Copies the slice, so later changes to the caller's array do not affect this formula; data
    // must hold start+len bytes.
    System.arraycopy(data, start, mData, 0, len);
  }

  /**
   *
   * @return a byte sequence that represents the formula structure in Excel Binary.
   * @see #setFormulaData
   */
  public byte[] getFormulaData() {
    // Returns the internal array, not a copy, so changes by the caller alter this formula.
    return mData;
  }

  /**
   * sets a byte sequence for the additional data.
   * @param data the byte sequence that represents the array constant
   *        or name string of the formula
   * @param start start index to copy data
   * @param len a length of data to copy
   * @see #getAdditionalData
   */
  public void setAdditionalData(byte[] data, int start, int len) {
    mAdditionalData = new byte[len];
    System.arraycopy(data, start, mAdditionalData, 0, len);
  }

  /**
   * @return    a byte sequence for the additional data.
   * @see #setAdditionalData
   */
  public byte[] getAdditionalData() {
    return mAdditionalData;
  }

  /**
   * sets mask of the option flags
   * @param val mask of the option flags
   * @see #getOptionFlags
   */
  public void setOptionFlags(int val) {
    mFlags = val;
  }

  /**
   * @return a mask of the option flags
   * @see #setOptionFlags
   */
  public int getOptionFlags() {
    return mFlags;
  }

  /**
   * stores a byte sequence that represents the value of the formula calculation result.
   * @param data a byte sequence that represents the value of the formula calculation result.
   * @param start start index to copy data
   * @param len a length of data to copy
   * @see #getResultBytes
   */
  public void setResultBytes(byte[] data, int start, int len) {
    mResult = new byte[len];
    System.arraycopy(data, start, mResult, 0, len);
  }

  /**
   * @return a byte sequence that represents the value of the formula calculation result.
   * @see #setResultBytes
   */
  public byte[] getResultBytes() {
    return mResult;
  }

  /**
   * Sets the formula calculation result bytes as a String.
   * @param str
   * @see #getResultString
   */
  public void setResultString(String str) {
    mResultString = str;
  }

  /**
   *
   * @return a String of formula calculation result.
   * @see #setResultString
   */
  public String getResultString() {
    return mResultString;
  }

  /**
   * Clones this Formula object.
   * @return a cloned Formula object.
   */
  public Object clone() {
    try {
      // super.clone() shares the arrays with the original; each is replaced by a fresh copy below.
      Formula f = (Formula)super.clone();

      if (mData != null)
      {
        //Just clone all of them
        f.setFormulaData(mData, 0, mData.length);
      }

      if (mAdditionalData != null)
      {
        f.setAdditionalData(mAdditionalData, 0, mAdditionalData.length);
      }

      if (mResult != null)
      {
        f.setResultBytes(mResult, 0, mResult.length);
      }

      if (mResultString != null)
      {
        // Strings are immutable, so the new String only duplicates what sharing would already
        // allow.
        f.setResultString(new String(mResultString));
      }

      return f;
    } catch(CloneNotSupportedException e) {
      throw new InternalError(e.getMessage());
    }
  }
}
