package oracle.xdo.template.fo.area;

import java.text.DecimalFormat;

import oracle.xdo.common.lang.Bidi;
import oracle.xdo.generator.Generator;
import oracle.xdo.generator.pseudo.FlowLayoutGenerator;
import oracle.xdo.template.fo.datatype.FOProperties;

/**
 * Glyph area whose text is a page number, formatted by the tree's format option.
 */
public class PageNumber extends GlyphArea
{
  String mFormat;

  // The page number as given to setData, before formatting.
  private String mNumber;

  public PageNumber(AreaTree aTree
                    , AreaInfo areaInfo
                    , FOProperties prop)
  {
    super(aTree, areaInfo, prop);

    mFormat = aTree.mFormat;
  }

  public void doOutput(Generator gen)
  {

    String dat = getData();
    // Empty values, or values starting or ending with '-', are not written.
    if ((dat != null)
        && !(dat.length() == 0)
        && !(dat.charAt(0) == '-')
        && !(dat.charAt((dat.length()-1)) == '-'))
    {
      super.doOutput(gen);
    }
  }

  public boolean setData(String data)
  {

    mNumber = data;
    data = formatString(data, mFormat); 
    return super.setData(data);
  }

  public boolean setData(String data, boolean force)
  {

    mNumber = data;
    data = formatString(data, mFormat); 
    return super.setData(data, force);
  }

  public void doFlowOutput(FlowLayoutGenerator gen)
  {
    // Decoration 0 means unset, so the parent's value is used.
    byte textDecoration = mTextDecoration;

    if (mTextDecoration == 0)
    {
      // 親から継承する
      textDecoration = mParent.mTextDecoration;
    }

    gen.setFont(mFontFamily,
                     mFontStyle,
                     mFontSize,
                     textDecoration);

    // The number as laid out for its page (for a citation, the page it cites), in the page
    // sequence's format and counted from its initial number.
    gen.drawText(getData());
  }

  public boolean doHorizontalPageBreak(int count, Bidi bidiEngine)
  {
    return doHorizontalPageBreak(count,bidiEngine, false);
  }



  public boolean doHorizontalPageBreak(int count, Bidi bidiEngine, boolean checkOnly)
  {

    boolean result = false;
    
    // checkOnly does nothing and returns false.
    if (checkOnly) return result;

    String dat = getData();

    if ((dat != null)
        && !(dat.length() == 0)
        && !(dat.charAt(0) == '-')
        && !(dat.charAt((dat.length()-1)) == '-'))
    {
      // Shifts the unformatted number by count-1 and formats it again; for example page 3 with
      // count 2 becomes 4. A value that is not a number makes valueOf throw NumberFormatException.
      String raw = ((mNumber != null) && formatString(mNumber, mFormat).equals(dat)) ? mNumber : dat;
      int num = Integer.valueOf(raw).intValue();
      num += count - 1;
      mNumber = String.valueOf(num);
      mData = formatString(mNumber, mFormat);
      if(mHasBidi)
      {
        String output = bidiEngine.process(mData);
        mData = output;
      }
    }
    return result;
  }

  
  /**
   * Formats the input according to the given format option.
   * If the format option is null, the input is returned unchanged.
   * If the String is starting with '-' then it is treated as string and same 
   * String is returned.
   * 
   * @param input
   * @param formatOption
   * @return formatted string
   */
  public static String formatString(String input, String formatOption)
  {
      // A null input with a non-null format throws NullPointerException here.
      if ((formatOption == null) || (input.startsWith("-"))) return input;

    if (formatOption.equalsIgnoreCase("A"))
    {
      String res = formatAString(input);
          // "a" gives lowercase letters and "A" uppercase; "i" and "I" work the same way for Roman
          // numerals.
          if (formatOption.equals("a")) res = res.toLowerCase();
      return res;
    }
    else if (formatOption.equalsIgnoreCase("I"))
    {
      String res = formatRomanString(input);
      if (formatOption.equals("i")) res = res.toLowerCase();
      return res;
    }
    else if (formatOption.equalsIgnoreCase("01"))
    {
          String res = input;
          // pad a single digit with a leading zero
          if(input.length() == 1)
          {
              int val = -1;
              try
              {
                  val = Integer.parseInt(input);            
              }
              catch (Exception e){}
              
              if ((0 <= val) && (val <= 9))
              {
                  res = "0"+input;
      }
      
              return res;
          }
    }
    else if (!formatOption.equals("1"))
    {
      // Any other format except "1" is used as a DecimalFormat pattern; a pattern that is not
      // valid throws IllegalArgumentException.
      DecimalFormat nf = new DecimalFormat(formatOption);
      
          int val = -1;
          try
          {
              val = Integer.parseInt(input);            
          }
          catch (Exception e){ return input;}
      
      String res = nf.format(val);
      // if res is null fall back to standard processing
      if(res != null) return res;
    }

    return input;
  }

  /**
   * Turns 1 into A, 26 into Z, 27 into AA and 28 into AB; the value is shifted to start at 0
   * first.
   */
  private static String formatAString(String input)
  {
    int i = Integer.valueOf(input).intValue() - 1;

    // Letters count without a zero digit (A..Z, AA..ZZ, AAA..): the last letter is i mod 26, and
    // the letters before it count (i / 26) - 1 the same way.
    StringBuffer sbuf = new StringBuffer();
    do
    {
      sbuf.insert(0, (char)('A' + i % ('Z'-'A'+1)));
      i = i / ('Z'-'A'+1) - 1;
    }
    while (i >= 0);
    return sbuf.toString();
  }

   private static String formatRomanString(String input)
   {
       String[] numString =
       {
           "M", "CM", "D", "CD", "C", "XC",
           "L", "XL", "X", "IX", "V", "IV", "I" 
       };
       int[] numInt =
       {
           1000, 900, 500, 400, 100, 90,
           50, 40, 10, 9, 5, 4, 1 
       };
       
       // Values above 3999 and below 0 are returned unchanged. An input of 0 makes the index run
       // past the table and throws ArrayIndexOutOfBoundsException.
       int num = Integer.valueOf(input);
       
       if((num < 0 ) || ( num > 3999)) return input;
       
       int idx = 0;
       // Skips table entries larger than the value; for example 14 starts at X and gives XIV.
       for(;(num < numInt[idx]);idx++);
       
       StringBuffer sbuf = new StringBuffer();
       while(num != 0)
       {
           while(num >= numInt[idx])
           {
               sbuf.append(numString[idx]);
               num -= numInt[idx];
           }
           idx += 1;
       }

       return sbuf.toString();
   }

  protected Generator.LayoutArea getAreaType()
  {
    return Generator.LayoutArea.PAGE_NUMBER;
  }
}
