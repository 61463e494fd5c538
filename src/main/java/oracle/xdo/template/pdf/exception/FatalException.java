package oracle.xdo.template.pdf.exception;

/**
 *  An error after which a PDF form can not be processed further.
 */
public class FatalException extends Exception
{
  /**
   * Only the message is kept; no cause is attached.
   */
  public FatalException(String message)
  {
    super(message);
  }
}
