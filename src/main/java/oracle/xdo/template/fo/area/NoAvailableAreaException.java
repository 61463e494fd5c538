/*
 * Unchecked exception, through XDORuntimeException, that carries only an optional message.
 */
package oracle.xdo.template.fo.area;

import oracle.xdo.XDORuntimeException;

public class NoAvailableAreaException extends XDORuntimeException
{
  public NoAvailableAreaException()
  {
    super();
  }

  public NoAvailableAreaException(String message)
  {
    super(message);
  }
}
