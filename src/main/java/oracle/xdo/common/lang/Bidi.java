package oracle.xdo.common.lang;

/**
 * Runs bidi resolution, optional number shaping, reordering and Arabic shaping on one char array.
 * Instances keep mutable options and a BidiUnicode, so each thread needs its own instance.
 */
public class Bidi {
    // locale related variables
    //
    private String mLocale = "en-US";

    // Mode options.
    public static final int LTR = 0;
    public static final int RTL = 1;
    /**
     * Only LTR is checked in process; any value other than LTR is treated as RTL.
     */
    private int mMode = RTL;

    public static final int ALGORITHM_UNICODE = 0;
    public static final int ALGORITHM_ORACLE = 1;
    public static final int ALGORITHM_UNICODE_VARIANT = 2;
    public static final int ALGORITHM_UNICODE30 = 3;

    // Algorithm option.
    private int mAlgorithm = ALGORITHM_UNICODE;

    // default values for various boolean options
    boolean mDoLayout = true;
    boolean mDoArabicShaping = true;

    int mArabicNumberShaping = 1;
    boolean mDoSpaceCompensationForLamAlef = false;

    /**
     * Type overrides from setAlgorithm are stored here and persist for this instance; choosing
     * another algorithm afterwards does not undo them.
     */
    private BidiUnicode mBidiUnicode = new BidiUnicode();


    /**
     * Set the locale used to decide locale specific shaping.
     *
     * @param locale locale
     */
    public void setLocale(String locale) {
        mLocale = locale;
    }

    /**
     * Set the mode of the Bidi processing (LTR or RTL).
     * The default value is RTL processing.
     *
     * @see getMode
     */
    public void setMode(int mode)
    {
        mMode = mode;
    }

    /**
     * Get the layout mode of the Bidi processing.
     *
     * @see setMode
     */
    public int getMode()
    {
        return mMode;
    }

    /**
     * Set the algorithm to use in Bidi processing.
     *
     * @param algorithm ALGORITHM_XXX constants
     */
    public void setAlgorithm(int algorithm) {
        // Only ALGORITHM_UNICODE_VARIANT and ALGORITHM_UNICODE30 change character types; other
        // values only record the choice.
        mAlgorithm = algorithm;

        // Override the Unicode types of some characters depending on
        // the algorithm
        switch (algorithm) {
        case ALGORITHM_UNICODE_VARIANT:
            overrideUnicodeType(0x002b, (byte) 18);
            overrideUnicodeType(0x002d, (byte) 18);
            break;
        case ALGORITHM_UNICODE30:
            overrideUnicodeType(0x002b, (byte) 10);
            overrideUnicodeType(0x002d, (byte) 10);
            overrideUnicodeType(0x002f, (byte) 9);
            overrideUnicodeType(0x00ad, (byte) 18);
            break;
        }
    }

    public void overrideUnicodeType(int charcode, byte type) {
        mBidiUnicode.changeType(charcode, type);
    }

    /**
     * Set if you want to perform the bidi layout.
     * The default value is true.
     * (If you already have Bidi resolved text of Unicode order,
     * you don't need to run layout)
     *
     * @param bDoLayout do bidi layout if true
     */
    public void setLayout(boolean bDoLayout) {
        mDoLayout = bDoLayout;
    }

    /**
     * Set if you want to perform the arabic shaping.
     * The default value is true.
     *
     * @param bDoArabicShaping perform Arabic shaping if true
     */
    public void setArabicShaping(boolean bDoArabicShaping) {
        mDoArabicShaping = bDoArabicShaping;
    }


    /**
     * Set the Arabic number shaping option.
     */
    public void setArabicNumberShaping(int option) {
        mArabicNumberShaping = option;
    }

    public int getArabicNumberShaping() {
        return mArabicNumberShaping;
    }

    public void setSpaceCompensationForLamAlef(boolean bAdd) {
        mDoSpaceCompensationForLamAlef = bAdd;
    }

    /**
     * Perform the all bidi operations
     * layout and arabic shaping if requested
     *
     * @param chars input characters in the logical form
     */
    public XDOChar[] process(XDOChar[] chars) {
        mBidiUnicode.resolve(chars, (mMode == LTR)?LTR:RTL);
        byte[] resolvedLevels = mBidiUnicode.getResolvedLevels();
        byte[] resolvedTypes = mBidiUnicode.getResolvedTypes();
        XDOChar[] str = mBidiUnicode.getResolvedString();

        // The default option 1 skips number shaping. Digits are shaped in logical order, before
        // reorder moves them.
        if (mArabicNumberShaping != 1)
          // do arabic number shaping
        {
          Arabic.shapeNumbers(str, resolvedTypes, mArabicNumberShaping);
        }

        if ( mDoLayout )
        {
          // Levels come from the logical string, so reordering must follow resolution and number
          // shaping.
          mBidiUnicode.reorder(str, resolvedLevels, true);
        }


        if ( mDoArabicShaping )
          // do arabic shaping
        {
          // Only a locale whose language part is "ar" turns on question mark mirroring, so the
          // default "en-US" never does.
          boolean doMirrorQuestionMark = 
              LocaleUtil.isArabic(mLocale)?true:false;

          // Shaping runs on the visual order, so with layout off the input must already be in
          // visual order.
          str = Arabic.shapeVisual(str, 
                                   mDoSpaceCompensationForLamAlef,
                                   doMirrorQuestionMark);
        }

        // now remove all un-necessary characters
        str = removeUnnecessaryChars(str);

        return str;
    }

    /**
     * Counts first so the result array is sized exactly; returns the same array when nothing is
     * removed.
     */
    private XDOChar[] removeUnnecessaryChars(XDOChar[] str)
    {
        int toBeRemoved = 0;
        int i, j;
        for (i = 0; i < str.length; i++) {
            XDOChar c = str[i];
            if (c.ch == 0x200e ||
                c.ch == 0x200f) {
                toBeRemoved++;
            }
        }
        if (toBeRemoved == 0) {
            return str;
        } else {
            XDOChar[] newStr = new XDOChar[str.length-toBeRemoved];
            for (i = j = 0; i < str.length; i++) {
                XDOChar c = str[i];
                if (c.ch != 0x200e &&
                    c.ch != 0x200f) {
                    newStr[j++] = c;
                }
            }
            return newStr;
        }
    }

    public String process(String str)
    {
        // Null and empty input both give "", never null.
        if ( str == null || str.length() == 0 ) {
            return "";
        }

        XDOChar[] chars = stringToXDOChars(str);
        chars = process(chars);

        return XDOCharsToString(chars);
    }


    private String XDOCharsToString(XDOChar[] xdochars)
    {
        char[] chars = new char[xdochars.length];

        for(int i=0; i<(chars.length); i++)
        {
          chars[i] = xdochars[i].ch;
        }
        return new String(chars);
    }

    /**
     * Each UTF-16 unit becomes its own XDOChar, so a surrogate pair becomes two entries.
     */
    private static XDOChar[] stringToXDOChars(String str)
    {
        XDOChar[] chars = new XDOChar[str.length()];
        for(int i=0; i<(chars.length); i++)
        {
            char ch = str.charAt(i);
            XDOChar c = new XDOChar(ch, null);
            chars[i] = c;
        }
        return chars;
    }

    /** Check the character to find whether it is a Bi-Di unicode character
     or not
     @param c        the character to check
     @return         true if it is a Bi-Di unicode character
    */

    public static boolean isBidiChar(char c)
    {
        // Hebrew (0x590 to 0x5ff)
        // Arabic (0x600 to 0x6fe)
        // Presentation forms (0xfb50 to 0xfdff, 0xfe70 to 0xfefc)
        // Embedding and override controls (0x202a to 0x202e)

        if ( ( (c >= 0x590) && (c <= 0x5ff) ) || 
             ( (c >= 0x600) && (c <= 0x6fe) ) || 
             ( (c >= 0xfb50) && (c <= 0xfdff) ) || 
             ( (c >= 0xfe70) && (c <= 0xfefc) ) ||
             ( (c >= 0x202a) && (c <= 0x202e) ) )
            return true;
        return false;
    }

    private static boolean isNumber(char c)
    {
        return (c>='0' && c <='9');
    }

    /** Check the String to find whether it has a Bi-Di unicode character or not
     @param str      the string to check
     @return         true If the string has at least one Bi-Di unicode character
    */

    public static boolean isBidiString(String str) 
    {
        int len = str.length();
        for( int i=0 ; i<len ; i++) 
        {
            if ( isBidiChar ( str.charAt(i)) )
                return true;
        }
        return false;
    }

    /**
     * Any numOption other than 2 behaves like isBidiString(String). Only ASCII digits 0 to 9 count
     * as digits.
     */
    public static boolean isBidiString(String str, int numOption) 
    {
        int len = str.length();
        // option 2 also treats digits as Bi-Di characters
        if ( numOption == 2 )
        {
            for( int i = 0; i < len; i++) 
            {
                char c = str.charAt(i);
                if ( isBidiChar ( c ) || isNumber(c))
                    return true;
            }
        }
        else
        {
            // only Bidi character is returned.
            for( int i=0 ; i<len ; i++) 
            {
                if ( isBidiChar ( str.charAt(i)) )
                    return true;
            }
        }
        return false;
    }
}
