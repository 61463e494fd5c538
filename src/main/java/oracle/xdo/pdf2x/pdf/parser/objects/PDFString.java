package oracle.xdo.pdf2x.pdf.parser.objects;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import oracle.xdo.common.security.PDFStandardSecurity;
import oracle.xdo.common.util.Hex;

/**
 *  PDF string, kept as its token: a literal "(...)" or a hexadecimal "<...>" string. Characters
 *  of the token stand for bytes (ISO-8859-1).
 */
public class PDFString extends PDFObject
{
  private String mRaw;

  public PDFString(String rawToken)
  {
    mRaw = rawToken;
  }

  /**
   *  The bytes of the string.
   */
  public byte[] getBinaryString()
  {
    String body = mRaw;
    if (body.startsWith("<"))
    {
      StringBuffer hex = new StringBuffer();
      // Whitespace and other non-hex characters are skipped. Reading stops at the closing '>'.
      for (int i = 1; i < body.length() && body.charAt(i) != '>'; i++)
        if (Character.digit(body.charAt(i), 16) >= 0) hex.append(body.charAt(i));
      // An odd count of digits gets a trailing 0, as PDF requires: <ABC> reads as the bytes AB C0.
      if (hex.length() % 2 == 1) hex.append('0');
      byte[] b = Hex.parse(hex.toString());
      // A null from Hex.parse gives an empty string.
      return b == null ? new byte[0] : b;
    }
    // The parentheses are stripped only when both are present. The escapes inside are then undone.
    if (body.startsWith("(") && body.endsWith(")") && body.length() >= 2)
      body = body.substring(1, body.length() - 1);
    return oracle.xdo.common.pdf.PDFString.unescape(latin1(body));
  }

  /**
   *  The string as text: UTF-16BE when it starts with the byte order mark FE FF, else
   *  PDFDocEncoding (read as ISO-8859-1).
   */
  public String getValue()
  {
    byte[] b = getBinaryString();
    try
    {
      // FE FF marks UTF-16BE. The mark itself is not part of the text.
      if (b.length >= 2 && (b[0] & 0xff) == 0xfe && (b[1] & 0xff) == 0xff)
        return new String(b, 2, b.length - 2, "UTF-16BE");
      return new String(b, "iso8859-1");
    } catch (UnsupportedEncodingException e)
    {
      // Java always supports ISO-8859-1 and UTF-16BE, so this branch is not expected to run.
      return new String(b);
    }
  }

  public int getType()
  {
    return STRING;
  }

  public PDFObject clone()
  {
    PDFString s = new PDFString(mRaw);
    s.mObjNo = mObjNo;
    s.mGenNo = mGenNo;
    return s;
  }

  protected long output(OutputStream os, PDFStandardSecurity security, int objNo, int genNo)
    throws IOException
  {
    if (security == null)
      return print(os, mRaw);
    // Encrypted bytes are written in hex, since they may hold any byte, including unbalanced
    // parentheses.
    byte[] enc = security.encrypt(getBinaryString(), objNo, genNo);
    return print(os, "<" + Hex.dump(enc) + ">");
  }

  public String toString()
  {
    return mRaw;
  }

  private static byte[] latin1(String s)
  {
    byte[] b = new byte[s.length()];
    // Keeps the low 8 bits of each character, because the token's characters stand for bytes.
    for (int i = 0; i < b.length; i++) b[i] = (byte)s.charAt(i);
    return b;
  }
}
