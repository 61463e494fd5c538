/*
 * Checked exception, so callers must catch or declare it; it takes a message and, optionally, the
 * cause it wraps.
 */
package oracle.xdo.template.online.dms.common;

/**
 * Failure of a data-model service operation.
 */
public class XDODmsException extends Exception
{
  private static final long serialVersionUID = 5311937424411740151L;

  public XDODmsException(String message)
  {
    super(message);
  }

  public XDODmsException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
