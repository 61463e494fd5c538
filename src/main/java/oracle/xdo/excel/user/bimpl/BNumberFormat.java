/*
 * Holds one number format code that can be read or replaced; nothing here parses or checks it.
 */
package oracle.xdo.excel.user.bimpl;

import oracle.xdo.excel.user.NumberFormat;

/** The format code of a FORMAT record. */
public class BNumberFormat implements NumberFormat
{
  private String mFormat;

  public BNumberFormat(String format)
  {
    mFormat = format;
  }

  public String getFormatString()
  {
    return mFormat;
  }

  public void setFormatString(String format)
  {
    mFormat = format;
  }
}
