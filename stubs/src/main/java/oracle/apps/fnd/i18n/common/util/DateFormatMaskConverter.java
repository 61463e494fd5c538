/*
 * Stand-in for the outside class oracle.apps.fnd.i18n.common.util.DateFormatMaskConverter,
 * written from its caller (flowgenerator.spreadsheet.ParagraphRender): the static
 * getExcelDateFormatFrom{MS,Java,Oracle}(String) that turn a date mask into an Excel number
 * format.
 */
package oracle.apps.fnd.i18n.common.util;

public class DateFormatMaskConverter {

  /**
   * From a Microsoft mask (d, M month, y, H/h, m minute, s, f fraction, tt AM/PM, "text").
   */
  public static String getExcelDateFormatFromMS(String mask) {
    if (mask == null)
      return null;
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < mask.length(); ) {
      char ch = mask.charAt(i);
      int n = run(mask, i);
      switch (ch) {
      case 'd':
      case 'y':
      case 's':
      case 'm':
        repeat(out, ch, n);
        break;
      case 'M':
        repeat(out, 'm', n);
        break;
      case 'H':
      case 'h':
        repeat(out, 'h', n);
        break;
      case 'f':
      case 'F':
        repeat(out, '0', n);
        break;
      case 't':
        out.append(n > 1 ? "AM/PM" : "A/P");
        break;
      case '"':
      case '\'':
        i = quoted(mask, i, out);
        continue;
      default:
        literal(out, mask.substring(i, i + n));
      }
      i += n;
    }
    return out.toString();
  }

  /**
   * From a java.text.SimpleDateFormat pattern.
   */
  public static String getExcelDateFormatFromJava(String mask) {
    if (mask == null)
      return null;
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < mask.length(); ) {
      char ch = mask.charAt(i);
      int n = run(mask, i);
      switch (ch) {
      case 'y':
      case 'Y':
        out.append(n == 2 ? "yy" : "yyyy");
        break;
      case 'M':
      case 'L':
        repeat(out, 'm', Math.min(n, 4));
        break;
      case 'd':
        repeat(out, 'd', Math.min(n, 2));
        break;
      case 'E':
        out.append(n >= 4 ? "dddd" : "ddd");
        break;
      case 'H':
      case 'k':
      case 'h':
      case 'K':
        repeat(out, 'h', Math.min(n, 2));
        break;
      case 'm':
      case 's':
        repeat(out, ch, Math.min(n, 2));
        break;
      case 'S':
        repeat(out, '0', n);
        break;
      case 'a':
        out.append("AM/PM");
        break;
      case 'G':
      case 'z':
      case 'Z':
      case 'X':
        break;
      case '\'':
        i = quoted(mask, i, out);
        continue;
      default:
        literal(out, mask.substring(i, i + n));
      }
      i += n;
    }
    return out.toString();
  }

  /**
   * From a database date mask (YYYY, RR, MONTH, MON, MM, DD, DAY, DY, HH24, HH12, HH, MI, SS,
   * AM/PM, FM, "text"); case does not matter.
   */
  public static String getExcelDateFormatFromOracle(String mask) {
    if (mask == null)
      return null;
    StringBuilder out = new StringBuilder();
    String u = mask.toUpperCase();
    boolean fill = false;
    for (int i = 0; i < u.length(); ) {
      if (u.startsWith("FM", i)) {
        fill = !fill;
        i += 2;
      } else if (u.startsWith("YYYY", i) || u.startsWith("RRRR", i)) {
        out.append("yyyy");
        i += 4;
      } else if (u.startsWith("YY", i) || u.startsWith("RR", i)) {
        out.append("yy");
        i += 2;
      } else if (u.startsWith("MONTH", i)) {
        out.append("mmmm");
        i += 5;
      } else if (u.startsWith("MON", i)) {
        out.append("mmm");
        i += 3;
      } else if (u.startsWith("MM", i)) {
        out.append(fill ? "m" : "mm");
        i += 2;
      } else if (u.startsWith("MI", i)) {
        out.append("mm");
        i += 2;
      } else if (u.startsWith("DAY", i)) {
        out.append("dddd");
        i += 3;
      } else if (u.startsWith("DY", i)) {
        out.append("ddd");
        i += 2;
      } else if (u.startsWith("DD", i)) {
        out.append(fill ? "d" : "dd");
        i += 2;
      } else if (u.startsWith("HH24", i) || u.startsWith("HH12", i)) {
        out.append(fill ? "h" : "hh");
        i += 4;
      } else if (u.startsWith("HH", i)) {
        out.append(fill ? "h" : "hh");
        i += 2;
      } else if (u.startsWith("SS", i)) {
        out.append("ss");
        i += 2;
      } else if (u.startsWith("A.M.", i) || u.startsWith("P.M.", i)) {
        out.append("AM/PM");
        i += 4;
      } else if (u.startsWith("AM", i) || u.startsWith("PM", i)) {
        out.append("AM/PM");
        i += 2;
      } else if (u.charAt(i) == '"') {
        i = quoted(mask, i, out);
      } else {
        literal(out, mask.substring(i, i + 1));
        i++;
      }
    }
    return out.toString();
  }

  private static int run(String s, int i) {
    int j = i;
    while (j < s.length() && s.charAt(j) == s.charAt(i))
      j++;
    return j - i;
  }

  private static void repeat(StringBuilder out, char ch, int n) {
    for (int k = 0; k < n; k++)
      out.append(ch);
  }

  // text between quotes (a doubled quote stands for itself) as Excel literal text
  static int quoted(String mask, int i, StringBuilder out) {
    char q = mask.charAt(i);
    StringBuilder text = new StringBuilder();
    int j = i + 1;
    for (; j < mask.length(); j++) {
      if (mask.charAt(j) == q) {
        if (j + 1 < mask.length() && mask.charAt(j + 1) == q) {
          text.append(q);
          j++;
        } else {
          break;
        }
      } else {
        text.append(mask.charAt(j));
      }
    }
    if (j == i + 1 && q == '\'')
      text.append('\'');
    literal(out, text.toString());
    return j + 1;
  }

  // Excel shows these characters as they are; anything else is quoted
  static void literal(StringBuilder out, String s) {
    boolean plain = true;
    for (int k = 0; k < s.length() && plain; k++)
      plain = " -/:.,()".indexOf(s.charAt(k)) >= 0;
    if (plain)
      out.append(s);
    else if (s.length() > 0)
      out.append('"').append(s.replace("\"", "\\\"")).append('"');
  }
}
