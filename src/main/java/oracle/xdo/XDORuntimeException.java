/*
 * Unchecked exception base whose four constructors pass an optional message and cause straight to
 * RuntimeException, so callers need not declare it.
 */
package oracle.xdo;

/**
 * Root of the library's unchecked exceptions.
 */
public class XDORuntimeException extends RuntimeException
{
  public XDORuntimeException()
  {
    super();
  }

  public XDORuntimeException(String message)
  {
    super(message);
  }

  public XDORuntimeException(Throwable cause)
  {
    super(cause);
  }

  /**
   * Keeps both the message and the wrapped cause, so getCause() still reaches the original
   * failure.
   */
  public XDORuntimeException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
