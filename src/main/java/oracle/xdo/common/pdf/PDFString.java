package oracle.xdo.common.pdf;

import java.io.ByteArrayOutputStream;

import oracle.xdo.common.util.Hex;

/**
 *  Helpers for PDF strings: literal-string escaping and unescaping, text strings
 *  (PDFDocEncoding or UTF-16BE) and hexadecimal dumps.
 */
public class PDFString
{
  /**
   *  Escape bytes for use between "(" and ")" of a PDF literal string. Backslash and both
   *  parentheses get a backslash; CR and LF are written as \r and \n so readers do not
   *  normalise them. Other bytes are kept as they are.
   */
  public static byte[] escape(byte[] data)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 16);
    for (int i = 0; i < data.length; i++)
    {
      byte b = data[i];
      // Bytes 0x80..0xFF are negative as byte, match no case, and are copied unchanged.
      switch (b)
      {
      case '\\':
      case '(':
      case ')':
        out.write('\\');
        out.write(b);
        break;
      // An unescaped end of line inside a literal string is read as a single LF, so CR would
      // otherwise be lost.
      case '\r':
        out.write('\\');
        out.write('r');
        break;
      case '\n':
        out.write('\\');
        out.write('n');
        break;
      default:
        out.write(b);
      }
    }
    return out.toByteArray();
  }

  /**
   *  Escape a string for use in a PDF literal string (see escape(byte[])).
   */
  public static String escape(String str)
  {
    // A null string gives null. Characters above 0xFF are kept as they are.
    if (str == null) return null;
    StringBuffer buf = new StringBuffer(str.length() + 16);
    for (int i = 0; i < str.length(); i++)
    {
      char c = str.charAt(i);
      switch (c)
      {
      case '\\':
      case '(':
      case ')':
        buf.append('\\').append(c);
        break;
      case '\r':
        buf.append("\\r");
        break;
      case '\n':
        buf.append("\\n");
        break;
      default:
        buf.append(c);
      }
    }
    return buf.toString();
  }

  /**
   *  Undo literal-string escaping: \n \r \t \b \f \( \) \\, octal \ddd, a backslash before an
   *  end of line (line continuation) and bare CR or CRLF (read as LF).
   */
  public static byte[] unescape(byte[] data)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
    int len = data.length;
    for (int i = 0; i < len; i++)
    {
      int b = data[i] & 0xff;
      // A bare CR or a CRLF in the data is one end of line and gives one LF.
      if (b == '\r')
      {
        out.write('\n');
        if (i + 1 < len && data[i + 1] == '\n') i++;
        continue;
      }
      // A backslash as the last byte is dropped.
      if (b != '\\' || i + 1 >= len)
      {
        if (b != '\\') out.write(b);
        continue;
      }
      int c = data[++i] & 0xff;
      switch (c)
      {
      case 'n': out.write('\n'); break;
      case 'r': out.write('\r'); break;
      case 't': out.write('\t'); break;
      case 'b': out.write('\b'); break;
      case 'f': out.write('\f'); break;
      // A backslash followed by CR, LF or CRLF is a line continuation and writes nothing.
      case '\r':
        if (i + 1 < len && data[i + 1] == '\n') i++;
        break;
      case '\n':
        break;
      default:
        // At most three octal digits are read. "\\101" gives 0x41, "\\0053" gives 0x05 then '3',
        // and "\\777" (511) keeps its low byte 0xFF.
        if (c >= '0' && c <= '7')
        {
          int val = c - '0';
          for (int n = 0; n < 2 && i + 1 < len && data[i + 1] >= '0' && data[i + 1] <= '7'; n++)
            val = val * 8 + (data[++i] - '0');
          out.write(val & 0xff);
        }
        else
          out.write(c);   // \( \) \\ and unknown escapes give the character itself
      }
    }
    return out.toByteArray();
  }

  /**
   *  Encode a text string: in PDFDocEncoding when every character has a code there that
   *  equals its Latin-1 code, else in UTF-16BE with the byte order mark FE FF.
   */
  public static byte[] convertToPDFText(String str)
  {
    // null is encoded as the empty string, giving an empty array.
    if (str == null) str = "";
    boolean single = true;
    for (int i = 0; i < str.length() && single; i++)
    {
      char c = str.charAt(i);
      // 0x7F..0xA0 and 0xAD are left out, so "café" gives 4 bytes while "€" gives FE FF 20 AC.
      single = (c >= 0x20 && c < 0x7f) || c == '\t' || c == '\n' || c == '\r'
               || (c >= 0xa1 && c <= 0xff && c != 0xad);
    }
    int len = str.length();
    if (single)
    {
      byte[] b = new byte[len];
      for (int i = 0; i < len; i++) b[i] = (byte)str.charAt(i);
      return b;
    }
    // Each UTF-16 unit is written, so a character above U+FFFF keeps its surrogate pair.
    byte[] b = new byte[2 + 2 * len];
    b[0] = (byte)0xfe;
    b[1] = (byte)0xff;
    for (int i = 0; i < len; i++)
    {
      char c = str.charAt(i);
      // High byte first (big-endian).
      b[2 + 2 * i] = (byte)(c >> 8);
      b[3 + 2 * i] = (byte)c;
    }
    return b;
  }

  /**
   *  Hexadecimal form of the bytes, two upper-case digits each (as in a PDF hex string).
   */
  public static String dump(byte[] data)
  {
    return Hex.dump(data);
  }
}
