/*
 * Holds a number format string that callers can read and replace, with nothing derived from it.
 */
package oracle.xdo.excel.user.ximpl;

import oracle.xdo.excel.user.NumberFormat;

public class XNumberFormatImpl implements NumberFormat {
  public XNumberFormatImpl(String fmtStr) {
    mFmtStr = fmtStr;
  }
    
  public String getFormatString() { return mFmtStr; }
  
  public void setFormatString(String format) { mFmtStr = format;  }
  
  private String mFmtStr;
}
