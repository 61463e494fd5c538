package oracle.xdo.excel.calcmodel;

/**
 * An error value of a formula (#NULL!, #DIV/0!, #VALUE!, #REF!, #NAME?, #NUM!, #N/A). The error
 * code is the BIFF error code of the value and the error type is what ERROR.TYPE returns.
 */
public class ErrorToken
{
  public static final ErrorToken ERROR_NULL = new ErrorToken(0, 1, "#NULL!");
  public static final ErrorToken ERROR_DIV0 = new ErrorToken(7, 2, "#DIV/0!");
  public static final ErrorToken ERROR_VALUE = new ErrorToken(15, 3, "#VALUE!");
  public static final ErrorToken ERROR_REF = new ErrorToken(23, 4, "#REF!");
  public static final ErrorToken ERROR_NAME = new ErrorToken(29, 5, "#NAME?");
  public static final ErrorToken ERROR_NUM = new ErrorToken(36, 6, "#NUM!");
  public static final ErrorToken ERROR_NA = new ErrorToken(42, 7, "#N/A");

  /**
   * Both lookups scan this array, so a new constant must be added here as well.
   */
  private static final ErrorToken[] ALL = {ERROR_NULL, ERROR_DIV0, ERROR_VALUE, ERROR_REF,
                                           ERROR_NAME, ERROR_NUM, ERROR_NA};

  private final int mCode;
  private final int mType;
  private final String mText;

  /**
   * Only the constants above exist, so errors can be compared by identity.
   */
  private ErrorToken(int code, int type, String text)
  {
    mCode = code;
    mType = type;
    mText = text;
  }

  /**
   * Returns the error of an error text such as "#N/A", or null if the text names no error.
   */
  public static ErrorToken getErrorToken(String text)
  {
    for (int i = 0; i < ALL.length; i++)
    {
      // A null text matches nothing and gives null.
      if (ALL[i].mText.equalsIgnoreCase(text))
        return ALL[i];
    }
    return null;
  }

  /**
   * Returns the error of a BIFF error code, or null.
   */
  public static ErrorToken getErrorTokenByCode(int code)
  {
    for (int i = 0; i < ALL.length; i++)
    {
      if (ALL[i].mCode == code)
        return ALL[i];
    }
    return null;
  }

  public int getErrorCode()
  {
    return mCode;
  }

  public int getErrorType()
  {
    return mType;
  }

  public String toString()
  {
    return mText;
  }
}
