package oracle.xdo.template.fo.elements;

/**
 * A formatting object has a property value it cannot use.
 */
public class IllegalParameterException extends RuntimeException
{
  /**
   * Unchecked, so layout code can throw it without declaring it.
   */
  public IllegalParameterException(String msg)
  {
    super(msg);
  }
}
