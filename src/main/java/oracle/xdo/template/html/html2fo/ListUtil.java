/*
 * Helpers for list labels. They turn item numbers into alphabetic or lower-case roman labels and
 * map HTML list type letters to CSS list-style-type names. The constants name ordered and
 * unordered label styles and their bullet characters.
 */
package oracle.xdo.template.html.html2fo;

/**
 * This class has number related utilities.
 */
public class ListUtil
{
  //ordered list
  public static final int OLSTYLE_1     = 1; //'1'
  public static final int OLSTYLE_a     = 2; //'a'
  public static final int OLSTYLE_A     = 3; //'A'
  public static final int OLSTYLE_i     = 4; //'i'
  public static final int OLSTYLE_I     = 5; //'I'
  //unordred list
  public static final int ULSTYLE_DISC   = 101;
  public static final int ULSTYLE_SQUARE = 102;
  public static final int ULSTYLE_CIRCLE = 103;

  public static final char ULS_DISC_CHAR   = '\u2022';
  public static final char ULS_SQUARE_CHAR = '\u25AA';
  public static final char ULS_CIRCLE_CHAR = '\u25E6';

  /**
   * converts a number to alphabet. e.g. 1-a, 2-b, 26-z, 27-aa
   */
  public static String numberToAlphabet(int number)
  {
    if (number <= 0) return "";

    // A remainder of 0 stands for z (26), so this is base 26 with no zero digit. 28 gives "b",
    // then (28-2)/26=1 gives "a", so the result is "ab". 52 gives "az".
    int n = number % 26;
    n = (n == 0) ? 26 : n;
    String s = String.valueOf((char)(n + 96));
    if (number == n)
    {
      return s;
    }
    else
    {
      return ListUtil.numberToAlphabet((number - n) / 26) + s;
    }
  }

  /**
   * converts a number to a roman number. number should be between 1 and 3999.
   */
  public static String numberToRoman(int number)
  {
    // Numbers outside 1 to 3999 give the text "-1" instead of throwing.
    if ((number < 1) || (number > 3999))
    {
      return "-1"; //error
    }

    int l = 13;
    int[] aArray
      = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
    String[] rArray
      = {"m", "cm", "d", "cd", "c", "xc", "l", "xl", "x", "ix", "v", "iv", "i"};

    String rNumber = "";
    // Greedy: each value is taken off as often as it fits, largest first. 1994 gives m, cm, xc,
    // iv, which is "mcmxciv".
    for (int i = 0; i < l; i++)
    {
      while (number >= aArray[i])
      {
        rNumber = rNumber + rArray[i];
        number = number - aArray[i];
      }
    }
    return rNumber;
  }

  public static String getListStyleType(String type)
  {
    if ("a".equals(type))
    {
      return "lower-alpha";
    }
    else if ("A".equals(type))
    {
      return "upper-alpha";
    }
    else if ("i".equals(type))
    {
      return "lower-roman";
    }
    else if ("I".equals(type))
    {
      return "upper-roman";
    }
    else
    {
      // Any other type, such as "1", "disc" or null, is returned as given.
      return type;
    }
  }
}
