/*
 * Checked exception, so callers must catch or declare it; it takes a message and, optionally, the
 * cause it wraps.
 */
package oracle.xdo.template.online.dms.common;

/**
 * Failure of a pivot data query.
 */
public class DataQueryException extends Exception
{
  private static final long serialVersionUID = -4061528937707262154L;

  public DataQueryException(String message)
  {
    super(message);
  }

  public DataQueryException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
