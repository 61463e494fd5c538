package oracle.xdo.template.pdf.util;

/**
 *  Finds where a PDF token that starts at a given index of an object text ends.
 */
public class PDFObjectTokenizer
{
  /**
   *  End (exclusive) of the name starting with "/" at startIdx.
   */
  public static int getNameEndIdx(int startIdx, int length, String text)
  {
    int i = startIdx + 1;
    while (i < length && !isDelimiter(text.charAt(i)))
      i++;
    return i;
  }

  /**
   *  End (exclusive, after "]") of the array starting with "[" at startIdx.
   */
  public static int getArrayEndIdx(int startIdx, int length, String text)
  {
    int depth = 0;
    // Steps a whole token at a time, so a "[" or "]" inside a string, name or dictionary does not
    // change the depth.
    for (int i = startIdx; i < length; i = getObjectEndIdx(i, length, text))
    {
      char c = text.charAt(i);
      if (c == '[')
        depth++;
      else if (c == ']' && --depth == 0)
        return i + 1;
    }
    // An array with no closing "]" runs to the end of the text.
    return length;
  }

  /**
   *  End (exclusive) of the token starting at startIdx: a whole string, hex string or
   *  dictionary, a name or other word, or the single character of "[", "]" or white space.
   */
  public static int getObjectEndIdx(int startIdx, int length, String text)
  {
    char c = text.charAt(startIdx);
    if (c == '(')
    {
      int depth = 0;
      for (int i = startIdx; i < length; i++)
      {
        char ch = text.charAt(i);
        // A backslash skips the next character, so in "(a\)b)" the escaped ")" is not counted and
        // the string ends after the last ")".
        if (ch == '\\')
          i++;
        else if (ch == '(')
          depth++;
        else if (ch == ')' && --depth == 0)
          return i + 1;
      }
      return length;
    }
    // "<<" is tested before a single "<", so a dictionary is not read as a hex string.
    if (c == '<' && startIdx + 1 < length && text.charAt(startIdx + 1) == '<')
    {
      int depth = 0;
      int i = startIdx;
      while (i < length)
      {
        char ch = text.charAt(i);
        if (ch == '<' && i + 1 < length && text.charAt(i + 1) == '<')
        {
          depth++;
          i += 2;
        }
        else if (ch == '>' && i + 1 < length && text.charAt(i + 1) == '>')
        {
          i += 2;
          if (--depth == 0)
            return i;
        }
        else if (ch == '(' || ch == '<')
          i = getObjectEndIdx(i, length, text);
        else
          i++;
      }
      return length;
    }
    if (c == '<')
    {
      int e = text.indexOf('>', startIdx);
      return e < 0 ? length : e + 1;
    }
    if (c == '/')
      return getNameEndIdx(startIdx, length, text);
    if (isDelimiter(c))
      return startIdx + 1;
    int i = startIdx;
    while (i < length && !isDelimiter(text.charAt(i)))
      i++;
    return i;
  }

  static boolean isDelimiter(char c)
  {
    // Anything up to ' ' counts, so control characters separate tokens like spaces do.
    return c <= ' ' || c == '/' || c == '[' || c == ']' || c == '<' || c == '>' || c == '('
      || c == ')' || c == '{' || c == '}' || c == '%';
  }
}
