package oracle.xdo.common.util;

import java.util.StringTokenizer;
import java.util.Vector;

/** String tokenizer that allows delimiter character inside
 * quoted strings.
 */
public final class QtStringTokenizer 
{
/** Returns the tokens of src split at the separator.
 * Any string inside quotes (single or double quotes) will be ignored
 * when looking for the separator character.
 * Quoted tokens are returned enclosed in double quotes.
 */

  public static String[] getTokens(String src, char sepChar)
  {
    Vector arr = new Vector(5);
    String sepStr = "'\""+sepChar;
    StringTokenizer tokens = new StringTokenizer(src, sepStr, true);
    char quote = 0;
    String sepCharStr = String.valueOf(sepChar);
    // For an empty source, tkn keeps the separator, so the final step adds nothing and the result
    // is empty.
    String tkn = sepCharStr; // in case input string is empty
    StringBuffer sb = new StringBuffer(32);
    // After a closing quote this is set to 1. The next token makes it 0, so a separator right
    // after the quote is swallowed instead of producing an empty token. Any other token in between
    // brings it back below zero.
    int skipNextSep = 0;

    while (tokens.hasMoreTokens()) {
      skipNextSep--;
      tkn = tokens.nextToken();
      // Delimiters come back as single-character tokens. A one-character ordinary token takes the
      // same path and ends up appended.
      if (tkn.length() == 1) {
        char t = tkn.charAt(0);
        if (quote != 0) {
          // Only the quote character that opened the string closes it, so the other quote kind and
          // the separator stay literal inside it.
          if (t == quote) {
            quote = 0;
            skipNextSep = +1;
            // close with '"' to mark as quoted string
            sb.append('\"');
            arr.addElement(sb.toString());
            sb.setLength(0);
          }
          else {
            sb.append(t);
          }
        }
        else {
          if (t == '\''||t == '\"') {
            quote = t;
            sb.setLength(0);
            sb.append('\"'); // prefix quoted strings
          }
          else if (t == sepChar) {
            if (skipNextSep < 0) {
              arr.addElement(sb.toString());
              sb.setLength(0);
            }
          }
          else {
            sb.append(t);
          }
        }
      }
      else {
        // Text between a closing quote and the next separator is appended to the following token.
        // In "abc;  \"def\";", the spaces become a prefix of the quoted token only until the
        // opening quote resets sb.
        sb.append(tkn);
      }
    }
    // An unterminated quote is closed here, so every quoted token starts and ends with '"'.
    if (quote != 0) {
      // unterminated string
      sb.append('\"');
      arr.addElement(sb.toString());
    }
    else if(sepCharStr.equals(tkn)||"'".equals(tkn)||"\"".equals(tkn)) {
      // last token is a separator or a closing quote: nothing left to add
    }
    else {
      arr.addElement(sb.toString());
    }

    return (String[])arr.toArray(new String[arr.size()]);
  }

  /**
   * True only for strings of length 2 or more that start and end with '"'. getTokens marks quoted
   * tokens this way whatever quote character was used.
   */
  public static boolean isQuotedStr(String src)
  {
    if (src != null && src.length() > 1) {
      char ch1 = src.charAt(0);
      char ch2 = src.charAt(src.length()-1);
      // const: by convention '"' is used a quote-string indicator.
      if (ch1 == ch2 && ch1 == '\"') {
        return true;
      }
    }
    return false;
  }

  /** Removes the quotes from a token.
   * Assumption: only tokens returned by getTokens() are passed in
   * as arguments.
   */

  public static String getUnquotedStr(String src)
  {
    if (isQuotedStr(src)) {
      return src.substring(1,src.length()-1);
    }
    return src;    
  }

  private static void doTest(String s,String expected)
  {
    System.out.println("src = '"+s+"'");
    String []arr = getTokens(s, ';');
    StringBuffer sb = new StringBuffer();
    sb.append("{ ");
    for (int i=0; i < arr.length; i++) {
      if (i > 0) {
        sb.append(", ");
      }
      sb.append("'"+arr[i]+"'");
    }
    sb.append(" }");
    String result = sb.toString();
    if (result.equals(expected)) {
      System.out.print("PASSED ");
    }
    else {
      System.out.print("FAILED ");
    }
    System.out.println("result = "+ result);
    sb.setLength(0);
    sb.append("{ ");
    for (int i=0; i < arr.length; i++) {
      if (i > 0) {
        sb.append(", ");
      }
      if (isQuotedStr(arr[i])) {
        sb.append("*");
      }
      sb.append("'"+getUnquotedStr(arr[i])+"'");
    }
    sb.append(" }");
    result = sb.toString();
    System.out.println("Q* = "+ result);
    System.out.println("xxxxxxxxxxxxxxxxxxxxxxxx");
  }

  public static void main(String []args)
  {
    doTest("abc;\"de'f\";","{ 'abc', '\"de'f\"' }");
    doTest("","{  }");
    doTest(";","{ '' }");
    doTest("abc","{ 'abc' }");
    doTest("abc;def","{ 'abc', 'def' }");
    doTest("abc;\"def\"","{ 'abc', '\"def\"' }");
    doTest(";abc;\"def\"","{ '', 'abc', '\"def\"' }");
    doTest(";abc;\"de'f\"","{ '', 'abc', '\"de'f\"' }");
    doTest("abc;  \"def\";","{ 'abc', '\"def\"' }");
    doTest("\"def\";abc","{ '\"def\"', 'abc' }");
    doTest("\"def\"","{ '\"def\"' }");
  }
}
