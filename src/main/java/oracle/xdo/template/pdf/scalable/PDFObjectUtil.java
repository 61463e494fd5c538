package oracle.xdo.template.pdf.scalable;

import java.util.Enumeration;
import java.util.Hashtable;

import oracle.xdo.template.pdf.util.PDFObjectTokenizer;

/**
 *  Dictionary texts as tables: key ("/Name") to the value's PDF text.
 */
public class PDFObjectUtil
{
  /**
   *  The entries of the dictionary text "<< ... >>" (white space around it allowed), or of a whole
   *  object text "n g obj << ... >> endobj" as the object storage holds it; null when the text is
   *  not a dictionary. An indirect reference value is kept as "n g R".
   */
  public static Hashtable parseDictionary(String text)
  {
    if (text == null)
      return null;
    // Strips a leading "n g obj" header, so a whole object text and a bare dictionary text parse
    // alike.
    String s = text.trim().replaceFirst("^\\d+\\s+\\d+\\s+obj", "").trim();
    int len = s.length();
    if (!s.startsWith("<<"))
      return null;
    // Reading stops at the close of the outer dictionary, so a trailing "endobj" is ignored; minus
    // 2 leaves out the closing ">>".
    int end = PDFObjectTokenizer.getObjectEndIdx(0, len, s) - 2;
    Hashtable dict = new Hashtable();
    int i = 2;
    String key = null;
    StringBuffer value = null;
    while (i < end)
    {
      char c = s.charAt(i);
      if (c <= ' ')
      {
        i++;
        continue;
      }
      // An array is taken whole as one token, so its elements never become keys.
      int e = c == '[' ? PDFObjectTokenizer.getArrayEndIdx(i, end, s)
        : PDFObjectTokenizer.getObjectEndIdx(i, end, s);
      String token = s.substring(i, e);
      i = e;
      // Tokens alternate key and value; a key left without a value at the end is dropped.
      if (key == null)
      {
        key = token;
        continue;
      }
      if (value == null)
      {
        value = new StringBuffer(token);
        // "n g R" is one value
        int j = skip(s, i, end);
        int k = j < end ? PDFObjectTokenizer.getObjectEndIdx(j, end, s) : j;
        int l = skip(s, k, end);
        int m = l < end ? PDFObjectTokenizer.getObjectEndIdx(l, end, s) : l;
        if (isInt(token) && isInt(s.substring(j, k)) && s.substring(l, m).equals("R"))
        {
          value.append(' ').append(s.substring(j, k)).append(" R");
          i = m;
        }
        // A key given twice keeps its last value.
        dict.put(key, value.toString());
        key = null;
        value = null;
      }
    }
    return dict;
  }

  /**
   *  The dictionary text of a table made by parseDictionary.
   */
  public static String makeDictionary(Hashtable dict)
  {
    StringBuffer b = new StringBuffer("<<");
    for (Enumeration e = dict.keys(); e.hasMoreElements(); )
    {
      Object key = e.nextElement();
      // Hashtable order is not the source order, so a round trip through makeDictionary may
      // reorder the entries; values are written trimmed.
      b.append(key).append(' ').append(((String)dict.get(key)).trim()).append(' ');
    }
    return b.append(">>").toString();
  }

  /**
   *  The object number of a reference "n g R".
   */
  public static int getObjectNumber(String ref)
  {
    String s = ref.trim();
    int i = 0;
    while (i < s.length() && Character.isDigit(s.charAt(i)))
      i++;
    // Only the leading digits count: "12 0 R" gives 12. A text that does not start with a digit
    // throws NumberFormatException.
    return Integer.parseInt(s.substring(0, i));
  }

  private static int skip(String s, int i, int end)
  {
    while (i < end && s.charAt(i) <= ' ')
      i++;
    return i;
  }

  /**
   * Digits only: a sign, a dot or an empty token is not taken as a reference part.
   */
  private static boolean isInt(String t)
  {
    if (t.length() == 0)
      return false;
    for (int i = 0; i < t.length(); i++)
      if (!Character.isDigit(t.charAt(i)))
        return false;
    return true;
  }
}
