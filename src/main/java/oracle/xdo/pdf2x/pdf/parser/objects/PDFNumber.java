/*
 * Keeps a PDF number as its trimmed text, so output writes it exactly as given. getValue reads the
 * text as a double when asked and falls back to a lenient scan when Java cannot parse it.
 */
package oracle.xdo.pdf2x.pdf.parser.objects;

/**
 *  PDF integer or real number, kept in the form it was given.
 */
public class PDFNumber extends PDFObject
{
  private String mValue;

  public PDFNumber(String value)
  {
    setValue(value);
  }

  public void setValue(String value)
  {
    mValue = value.trim();
  }

  public double getValue()
  {
    try
    {
      return Double.parseDouble(mValue);
    } catch (NumberFormatException e)
    {
      // PDF readers accept forms like "--5" or "1.2.3"; read the leading valid part
      return parseLenient(mValue);
    }
  }

  public int getIntValue()
  {
    // The cast truncates toward zero: "2.9" gives 2 and "-2.9" gives -2.
    return (int)getValue();
  }

  public int getType()
  {
    return NUMBER;
  }

  public PDFObject clone()
  {
    PDFNumber n = new PDFNumber(mValue);
    n.mObjNo = mObjNo;
    n.mGenNo = mGenNo;
    return n;
  }

  public String toString()
  {
    return mValue;
  }

  private static double parseLenient(String s)
  {
    int i = 0;
    boolean neg = false;
    // Every leading sign is consumed, and an odd count of minus signs negates: "--5" gives 5 and
    // "-5" gives -5.
    while (i < s.length() && (s.charAt(i) == '-' || s.charAt(i) == '+'))
      neg ^= s.charAt(i++) == '-';
    int start = i;
    boolean dot = false;
    // Takes digits and only the first dot, so "1.2.3" stops at the second dot and yields 1.2.
    while (i < s.length() && (Character.isDigit(s.charAt(i)) || (s.charAt(i) == '.' && !dot)))
      dot |= s.charAt(i++) == '.';
    String digits = s.substring(start, i);
    // Text with no digits, such as "-" or "abc", reads as 0.
    if (digits.length() == 0 || digits.equals(".")) return 0;
    double v = Double.parseDouble(digits);
    return neg ? -v : v;
  }
}
