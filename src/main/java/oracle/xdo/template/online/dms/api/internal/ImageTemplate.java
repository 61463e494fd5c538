package oracle.xdo.template.online.dms.api.internal;

/**
 * An image of a template, embedded (base64 data) or taken from a field.
 */
public interface ImageTemplate extends ComponentTemplate
{
  String getId();

  String getFieldName();

  String getContentType();

  /** The image format. */
  String format();

  /**
   * The image as base64 text when it is embedded rather than taken from a field.
   */
  String getBase64ImageData();

  String getWidth();

  String getHeight();
}
