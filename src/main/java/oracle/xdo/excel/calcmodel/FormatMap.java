package oracle.xdo.excel.calcmodel;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Number formats for the text functions (DOLLAR, USDOLLAR, FIXED).
 */
public class FormatMap
{
  /**
   * A currency format with the given integer and fraction digit limits. A negative digit count
   * rounds to the left of the decimal point, as the sheet functions do.
   */
  public static NumberFormat getCurrencyFormat(int maxInt, int minInt, int minFrac, int maxFrac)
  {
    return setDigits(NumberFormat.getCurrencyInstance(Locale.US), maxInt, minInt, minFrac, maxFrac);
  }

  /**
   * A grouped decimal format with the given integer and fraction digit limits.
   */
  public static NumberFormat getNumberFormat(int maxInt, int minInt, int minFrac, int maxFrac)
  {
    return setDigits(NumberFormat.getNumberInstance(Locale.US), maxInt, minInt, minFrac, maxFrac);
  }

  private static NumberFormat setDigits(final NumberFormat nf, int maxInt, int minInt,
                                        int minFrac, int maxFrac)
  {
    // Kept before maxFrac is reset to 0 below. With -2, values round to hundreds: 1234.5 prints as
    // 1,200.
    final int scale = maxFrac;
    NumberFormat f = nf;
    if (scale < 0)
    {
      // round to tens, hundreds, ... before formatting without fraction
      f = new NumberFormat()
      {
        // The wrapper only rounds and delegates. The digit limits below are set on nf, which does
        // the printing.
        public StringBuffer format(double number, StringBuffer toAppendTo,
                                   java.text.FieldPosition pos)
        {
          double p = Math.pow(10, -scale);
          return nf.format(Math.round(number / p) * p, toAppendTo, pos);
        }

        public StringBuffer format(long number, StringBuffer toAppendTo,
                                   java.text.FieldPosition pos)
        {
          return format((double)number, toAppendTo, pos);
        }

        public Number parse(String source, java.text.ParsePosition parsePosition)
        {
          return nf.parse(source, parsePosition);
        }

        // Forwarded so callers can switch grouping on the returned format. Other setters called on
        // the wrapper do not reach nf.
        public void setGroupingUsed(boolean newValue)
        {
          nf.setGroupingUsed(newValue);
        }
      };
      minFrac = 0;
      maxFrac = 0;
    }
    nf.setMaximumIntegerDigits(maxInt);
    // the sheet always shows a digit before the decimal point
    nf.setMinimumIntegerDigits(Math.max(1, minInt));
    nf.setMinimumFractionDigits(minFrac);
    nf.setMaximumFractionDigits(maxFrac);
    return f;
  }
}
