/*
 * A checked exception holding a message and, through the second constructor, the cause it wraps.
 */
package oracle.xdo.template.mobile.dms.common;

/**
 * Checked failure of the data-model service.
 */
public class XDODmsException extends Exception
{
  private static final long serialVersionUID = 1L;

  public XDODmsException(String message)
  {
    super(message);
  }

  public XDODmsException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
