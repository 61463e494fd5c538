/*
 * Stand-in for the outside class oracle.apps.fnd.i18n.common.util.NumberFormatMaskConverter,
 * written from its caller (flowgenerator.spreadsheet.ParagraphRender): the static
 * getExcelNumberFormatFrom{MS,Java,Oracle}(String) that turn a number mask into an Excel number
 * format.
 */
package oracle.apps.fnd.i18n.common.util;

import java.util.Currency;
import java.util.Locale;

public class NumberFormatMaskConverter {

  /**
   * From a Microsoft number mask: it is written as Excel's.
   */
  public static String getExcelNumberFormatFromMS(String mask) {
    return mask;
  }

  /**
   * From a java.text.DecimalFormat pattern ('text' quoted, E exponent, currency sign).
   */
  public static String getExcelNumberFormatFromJava(String mask) {
    if (mask == null)
      return null;
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < mask.length(); i++) {
      char ch = mask.charAt(i);
      switch (ch) {
      case '\'':
        i = DateFormatMaskConverter.quoted(mask, i, out) - 1;
        break;
      case 'E':
        out.append("E+");
        break;
      case '\u00a4':
        DateFormatMaskConverter.literal(out, currency());
        break;
      case '#':
      case '0':
      case ',':
      case '.':
      case ';':
      case '%':
      case '-':
        out.append(ch);
        break;
      default:
        DateFormatMaskConverter.literal(out, String.valueOf(ch));
      }
    }
    return out.toString();
  }

  /**
   * From a database number mask (9, 0, G, D, ',', '.', $, L, S, MI, PR, FM, EEEE); case does
   * not matter.
   */
  public static String getExcelNumberFormatFromOracle(String mask) {
    if (mask == null)
      return null;
    String u = mask.toUpperCase();
    StringBuilder num = new StringBuilder();
    String prefix = "";
    String sign = null;
    for (int i = 0; i < u.length(); i++) {
      char ch = u.charAt(i);
      if (u.startsWith("MI", i)) {
        sign = "MI";
        i++;
      } else if (u.startsWith("PR", i)) {
        sign = "PR";
        i++;
      } else if (u.startsWith("FM", i)) {
        i++;
      } else if (u.startsWith("EEEE", i)) {
        num.append("E+00");
        i += 3;
      } else if (ch == '9') {
        num.append('#');
      } else if (ch == '0' || ch == ',' || ch == '.') {
        num.append(ch);
      } else if (ch == 'G') {
        num.append(',');
      } else if (ch == 'D' || ch == 'V') {
        num.append('.');
      } else if (ch == '$') {
        prefix = "\"$\"";
      } else if (ch == 'L' || ch == 'C' || ch == 'U') {
        StringBuilder cur = new StringBuilder();
        DateFormatMaskConverter.literal(cur, currency());
        prefix = cur.toString();
      } else if (ch == 'S') {
        sign = "S";
      }
    }
    String n = prefix + num;
    if ("MI".equals(sign))
      return n + ";" + n + "-";
    if ("PR".equals(sign))
      return n + ";(" + n + ")";
    if ("S".equals(sign))
      return "+" + n + ";-" + n;
    return n;
  }

  private static String currency() {
    try {
      return Currency.getInstance(Locale.getDefault()).getSymbol();
    } catch (IllegalArgumentException e) {
      return "\u00a4";
    }
  }
}
