package oracle.xdo.template.rtf.xpath;

/**
 * A malformed XPath expression.
 */
public class ParseException extends Exception
{
  /** The last token read correctly before the error; null when none was. */
  public Token currentToken;

  /**
   * For errors with no token to point at, such as a failed read.
   */
  public ParseException(String message)
  {
    super(message);
  }

  public ParseException(String message, Token currentToken)
  {
    super(message);
    this.currentToken = currentToken;
  }
}
