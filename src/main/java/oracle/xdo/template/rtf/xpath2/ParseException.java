package oracle.xdo.template.rtf.xpath2;

/**
 * A malformed XPath expression met by the XSL optimizer.
 */
public class ParseException extends oracle.xdo.template.rtf.xpath.ParseException
{
  /**
   * Keeps the template parser's message and the token where parsing stopped.
   */
  public ParseException(String message, oracle.xdo.template.rtf.xpath.Token currentToken)
  {
    super(message, currentToken);
  }
}
