/*
 * A checked exception that carries a message and, when given, the underlying cause of the failure.
 */
package oracle.xdo.template.mobile.dms.common;

/**
 * Checked failure of the data-model service.
 */
public class DataQueryException extends Exception
{
  private static final long serialVersionUID = 1L;

  public DataQueryException(String message)
  {
    super(message);
  }

  public DataQueryException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
