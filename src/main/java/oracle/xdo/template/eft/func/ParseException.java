package oracle.xdo.template.eft.func;

/**
 * Raised when an eText expression cannot be parsed or turned into XSL (a wrong number of
 * operands, an operand of the wrong kind).
 */
public class ParseException extends Exception
{
  /**
   * With no message, getMessage returns null.
   */
  public ParseException()
  {
    super();
  }

  public ParseException(String message)
  {
    super(message);
  }
}
