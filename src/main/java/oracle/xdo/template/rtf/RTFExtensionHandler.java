package oracle.xdo.template.rtf;

/**
 * A property that hands keywords and text on to an extension (a field, shape, picture or
 * object inside it) while one is open.
 */
public interface RTFExtensionHandler
{
  /**
   * The extension that gets the keywords and text from now on.
   */
  public void setExtension(RTFProperty ext);

  public void cleanText();
}
