/*
 * Turns number text into display text. apply picks a mask, either the fixed one or, when the mask
 * is dynamic, the one at index 0. format then parses the value as a BigDecimal and either hands it
 * to DecimalFormat with the locale's symbols (style "ms") or, for any other style, parses the mask
 * into an OracleMask and lays out the digits by it. mLocale is shared state: the overloads that
 * take a locale replace it before formatting, and the new locale stays for later calls.
 */
package oracle.xdo.template.online.dms.common.internal;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Currency;
import java.util.Locale;

/**
 * Formats numbers by a mask. Style "oracle": database number masks built of 9 and 0 digits,
 * , G . D separators, the currencies $ L C, the signs S MI PR, B (blank zero), FM (fill mode) and
 * EEEE (scientific); a value wider than the mask gives #s. Style "ms": decimal patterns such as
 * #,##0.00 or 0.0% or #,##0;(#,##0). A mask that cannot be read is logged and the value is left
 * as it is.
 */
public class DMSNumberFormatter extends DataFormatter
{
  public DMSNumberFormatter(String formatMask, String formatStyle, Locale locale)
  {
    super(TYPE.DOUBLE, formatMask, formatStyle, locale);
  }

  @Override
  public String apply(String dataValue)
  {
    if (isDynamicFormatMask())
      return applyDynamicMask(dataValue, 0);
    return format(dataValue, mFormatMask);
  }

  @Override
  public String apply(String dataValue, Locale locale)
  {
    updateLocale(locale);
    return apply(dataValue);
  }

  @Override
  public void updateLocale(Locale locale)
  {
    // A null locale keeps the current one.
    if (locale != null)
      mLocale = locale;
  }

  @Override
  public String applyDynamicMask(String dataValue, int viewFieldIndex)
  {
    String mask = getDynamicMaskAt(viewFieldIndex);
    // When there is no mask at that index the raw value is returned, and a null value becomes
    // empty text.
    return mask == null ? (dataValue == null ? "" : dataValue) : format(dataValue, mask);
  }

  @Override
  public String applyDynamicMask(String dataValue, Locale locale, int viewFieldIndex)
  {
    updateLocale(locale);
    return applyDynamicMask(dataValue, viewFieldIndex);
  }

  /** Formats one value; text that is not a number comes back unchanged. */
  protected String format(String dataValue, String mask)
  {
    // Null or blank input gives empty text before the mask is looked at; an empty mask returns the
    // input as it is.
    if (dataValue == null || dataValue.trim().length() == 0)
      return "";
    if (mask == null || mask.length() == 0)
      return dataValue;
    BigDecimal value;
    try
    {
      // The trimmed text must be a decimal literal such as -1234.5 or 1E3; any other text is
      // returned unchanged.
      value = new BigDecimal(dataValue.trim());
    }
    catch (NumberFormatException e)
    {
      return dataValue;
    }
    try
    {
      if ("ms".equals(mFormatStyle))
        return new DecimalFormat(mask, DecimalFormatSymbols.getInstance(mLocale)).format(value);
      return formatOracle(value, mask);
    }
    catch (IllegalArgumentException e)
    {
      // DecimalFormat, parse and Currency.getInstance all report a bad mask or locale with
      // IllegalArgumentException, so each of them ends here.
      sLog.severe("Invalid number format mask '" + mask + "': " + e.getMessage());
      return dataValue;
    }
  }

  /** The parsed parts of a database number mask. */
  private static class OracleMask
  {
    boolean fill = true, blankZero = false, sci = false;
    String currency = null;
    char signMode = ' '; // ' ' leading minus, 'S' leading sign, 's' trailing sign, 'M' MI, 'P' PR
    StringBuilder intPart = new StringBuilder(); // 9 0 and G (group) marks
    StringBuilder fracPart = new StringBuilder(); // 9 and 0
    boolean hasDecimal = false;
    char decimal = '.', group = ',';
    boolean localSeparators = false;
  }

  /**
   * Reads the upper-cased mask left to right, testing the multi-letter elements before single
   * chars. MI and PR count only as the last two chars; M or P anywhere else reaches the default
   * case and throws. For example, 9,999.99 yields intPart 9G999, fracPart 99 and hasDecimal true.
   */
  private OracleMask parse(String mask)
  {
    OracleMask m = new OracleMask();
    String u = mask.toUpperCase(Locale.ENGLISH);
    int i = 0, len = u.length();
    while (i < len)
    {
      char c = u.charAt(i);
      if (u.startsWith("FM", i)) { m.fill = false; i += 2; continue; }
      if (u.startsWith("MI", i) && i + 2 == len) { m.signMode = 'M'; i += 2; continue; }
      if (u.startsWith("PR", i) && i + 2 == len) { m.signMode = 'P'; i += 2; continue; }
      if (u.startsWith("EEEE", i)) { m.sci = true; i += 4; continue; }
      switch (c)
      {
        case '9':
        case '0':
          (m.hasDecimal ? m.fracPart : m.intPart).append(c);
          break;
        case ',':
        case 'G':
          if (m.hasDecimal)
            throw new IllegalArgumentException("group separator after the decimal point");
          m.intPart.append('G');
          // A single G or D switches both separators to the locale's symbols; with only , and .
          // they stay comma and dot.
          m.localSeparators |= c == 'G';
          break;
        case '.':
        case 'D':
          if (m.hasDecimal)
            throw new IllegalArgumentException("two decimal points");
          m.hasDecimal = true;
          m.localSeparators |= c == 'D';
          break;
        case '$':
          m.currency = "$";
          break;
        case 'L':
        case 'U':
          m.currency = Currency.getInstance(currencyLocale()).getSymbol(mLocale);
          break;
        case 'C':
          m.currency = Currency.getInstance(currencyLocale()).getCurrencyCode();
          break;
        case 'B':
          m.blankZero = true;
          break;
        case 'S':
          // S is a leading sign only as the first element or right after a leading FM; in any
          // other position it becomes a trailing sign.
          m.signMode = (i == 0 || (i == 2 && !m.fill)) ? 'S' : 's';
          break;
        default:
          throw new IllegalArgumentException("unknown element '" + mask.charAt(i) + "'");
      }
      i++;
    }
    if (m.localSeparators)
    {
      DecimalFormatSymbols sym = DecimalFormatSymbols.getInstance(mLocale);
      m.decimal = sym.getDecimalSeparator();
      m.group = sym.getGroupingSeparator();
    }
    return m;
  }

  private Locale currencyLocale()
  {
    // A locale without a two-letter country, such as a bare language, takes its currency from US.
    return mLocale.getCountry().length() == 2 ? mLocale : Locale.US;
  }

  private String formatOracle(BigDecimal value, String mask)
  {
    OracleMask m = parse(mask);
    if (m.blankZero && value.signum() == 0)
      return "";
    boolean negative = value.signum() < 0;
    BigDecimal abs = value.abs();
    String exponent = "";
    int intDigits = 0;
    for (int k = 0; k < m.intPart.length(); k++)
      if (m.intPart.charAt(k) != 'G')
        intDigits++;
    if (m.sci && abs.signum() != 0)
    {
      // For 12345 the precision 5 minus the scale 0 minus 1 gives exp 4, and the mantissa 1.2345
      // is rounded to one digit plus the fraction digits. Rounding can carry to ten (9.96 with one
      // fraction digit becomes 10), so the value is shifted back and exp is raised. An exp of 4
      // prints as E+04.
      int exp = abs.precision() - abs.scale() - 1;
      abs = abs.movePointLeft(exp).round(new MathContext(1 + m.fracPart.length(), RoundingMode.HALF_UP));
      if (abs.compareTo(BigDecimal.TEN) >= 0)
      {
        abs = abs.movePointLeft(1);
        exp++;
      }
      exponent = "E" + (exp < 0 ? "-" : "+") + (Math.abs(exp) < 10 ? "0" : "") + Math.abs(exp);
    }
    else if (m.sci)
      exponent = "E+00";
    // Rounds half up to the mask's fraction width; toPlainString never shows an exponent.
    abs = abs.setScale(m.fracPart.length(), RoundingMode.HALF_UP);
    String plain = abs.toPlainString();
    int dot = plain.indexOf('.');
    String intDigitsText = dot < 0 ? plain : plain.substring(0, dot);
    String fracText = dot < 0 ? "" : plain.substring(dot + 1);
    // An integer part of 0 counts as no digits, so 0.5 under 9.99 prints as .50 with no leading 0.
    if (intDigitsText.equals("0"))
      intDigitsText = "";
    // Integer digits beyond the count of 9 and 0 in the mask overflow, giving one more # than the
    // mask has chars; 12345 under 999 gives ####.
    if (intDigitsText.length() > intDigits)
    {
      // too wide for the mask
      StringBuilder hashes = new StringBuilder();
      for (int k = 0; k <= mask.length(); k++)
        hashes.append('#');
      return hashes.toString();
    }
    // Digits are placed from the right. From the first 0 in the mask rightward, empty positions
    // and separators are filled with 0s and group chars, and to its left with blanks. So 5 under
    // 0999 gives 0005, while under 9,999 it gives four blanks and then 5.
    int firstZero = m.intPart.indexOf("0");
    StringBuilder ip = new StringBuilder();
    int d = intDigitsText.length() - 1;
    for (int k = m.intPart.length() - 1; k >= 0; k--)
    {
      char mc = m.intPart.charAt(k);
      boolean zeroFill = firstZero >= 0 && k >= firstZero;
      if (mc == 'G')
        ip.insert(0, (d >= 0 || zeroFill) ? m.group : ' ');
      else if (d >= 0)
        ip.insert(0, intDigitsText.charAt(d--));
      else if (zeroFill)
        ip.insert(0, '0');
      else
        ip.insert(0, ' ');
    }
    if (intDigitsText.isEmpty() && firstZero < 0 && fracText.isEmpty() && intDigits > 0)
      ip.setCharAt(ip.length() - 1, '0'); // zero with no fraction shows 0
    StringBuilder frac = new StringBuilder(fracText);
    // Fill mode off (FM) trims trailing zeros only where the mask has 9, keeping those under 0:
    // 1.50 under FM9.99 gives 1.5, but under FM9.90 it stays 1.50.
    if (!m.fill)
      for (int k = frac.length() - 1; k >= 0 && frac.charAt(k) == '0' && m.fracPart.charAt(k) == '9'; k--)
        frac.setLength(k);
    String intText = ip.toString();
    // Leading blanks are counted so that the sign and currency sit next to the first digit.
    int pad = 0;
    while (pad < intText.length() && intText.charAt(pad) == ' ')
      pad++;
    String body = (m.currency != null ? m.currency : "") + intText.substring(pad)
      + (m.hasDecimal ? String.valueOf(m.decimal) + frac : "") + exponent;
    String prefix = "", suffix = "";
    switch (m.signMode)
    {
      case 'S': prefix = negative ? "-" : "+"; break;
      case 's': suffix = negative ? "-" : "+"; break;
      // In fill mode, MI and PR pad a positive value with blanks so that it lines up with a
      // negative one; -12 under 999PR gives a blank followed by <12>.
      case 'M': suffix = negative ? "-" : (m.fill ? " " : ""); break;
      case 'P':
        prefix = negative ? "<" : (m.fill ? " " : "");
        suffix = negative ? ">" : (m.fill ? " " : "");
        break;
      default: prefix = negative ? "-" : (m.fill ? " " : ""); break;
    }
    // In fill mode the counted blanks go back in front of the sign, which keeps the width fixed.
    String lead0 = m.fill ? intText.substring(0, pad) : "";
    return lead0 + prefix + body + suffix;
  }
}
