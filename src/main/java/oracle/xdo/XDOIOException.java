package oracle.xdo;

/**
 * Checked exception for an I/O failure, wrapping the underlying exception.
 */
public class XDOIOException extends XDOException
{
  /**
   * Only a cause can be given; the message is taken from it.
   */
  public XDOIOException(Throwable cause)
  {
    super(cause);
  }
}
