package oracle.xdo.template.online.dms.common.internal;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * The number formatter for spreadsheet output: the cell keeps the number itself (written plainly,
 * so the sheet reads it as a number) and the mask stays with the cell's format.
 */
public class XLSXNumberFormatter extends DMSNumberFormatter
{
  public XLSXNumberFormatter(String formatMask, String formatStyle, Locale locale)
  {
    super(formatMask, formatStyle, locale);
  }

  @Override
  protected String format(String dataValue, String mask)
  {
    if (dataValue == null || dataValue.trim().length() == 0)
      return "";
    try
    {
      // The mask is not used: "1.2300" gives "1.23" and "1E3" gives "1000", never exponent
      // notation.
      return new BigDecimal(dataValue.trim()).stripTrailingZeros().toPlainString();
    }
    catch (NumberFormatException e)
    {
      // Text that is not a number goes out as it came.
      return dataValue;
    }
  }
}
