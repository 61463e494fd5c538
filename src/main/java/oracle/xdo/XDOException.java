package oracle.xdo;

/**
 * Root of the library's checked exceptions.
 */
public class XDOException extends Exception
{
  public XDOException()
  {
    super();
  }

  public XDOException(String message)
  {
    super(message);
  }

  /**
   * The message becomes the cause's toString(), or null when the cause is null.
   */
  public XDOException(Throwable cause)
  {
    super(cause);
  }
}
