package oracle.xdo.flowgenerator;

import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo.generator.Image;

/**
 * List numbering styles. A template holds one style per nesting level (a Hashtable with the
 * KEY_* entries below; an image level has KEY_IMAGE); each list ID names the template that numbers it, so several lists can
 * share a template and still number apart.
 */
public class ListStyleManager {

  /** Number format: one of the FORMAT_* values (String). */
  public static final String KEY_FORMAT = "format";
  /** Character of a bullet level (String). */
  public static final String KEY_BULLET = "bullet";
  /** Text before the number (String). */
  public static final String KEY_PREFIX = "prefix";
  /** Text after the number (String). */
  public static final String KEY_SUFFIX = "suffix";
  /** First number (Integer). */
  public static final String KEY_START = "start";
  /** URI of the image that is the label of an image level (String). */
  public static final String KEY_IMAGE = "image";
  /** Alternative text of the label image (String). */
  public static final String KEY_IMAGE_ALT = "image-alt";
  /** Width and height of the label image in points (Float). */
  public static final String KEY_IMAGE_WIDTH = "image-width";
  public static final String KEY_IMAGE_HEIGHT = "image-height";

  public static final String FORMAT_BULLET = "bullet";
  public static final String FORMAT_DECIMAL = "decimal";
  public static final String FORMAT_LOWER_ALPHA = "lower-alpha";
  public static final String FORMAT_UPPER_ALPHA = "upper-alpha";
  public static final String FORMAT_LOWER_ROMAN = "lower-roman";
  public static final String FORMAT_UPPER_ROMAN = "upper-roman";
  public static final String FORMAT_NONE = "none";

  /**
   * A template's ID is its index here. Templates are never removed, so IDs stay valid.
   */
  private Vector mTemplates = new Vector();
  private Hashtable mListToTemplate = new Hashtable();

  /**
   * @param levelStyles one Hashtable per level, level 0 first
   * @return the new template's ID
   */
  public int addTemplate(Vector levelStyles) {
    mTemplates.addElement(levelStyles);
    // IDs are handed out as 0, 1, 2… in the order templates are added.
    return mTemplates.size() - 1;
  }

  public void addList(int listID, int templateID) {
    // Mapping a list ID again replaces its earlier template.
    mListToTemplate.put(Integer.valueOf(listID), Integer.valueOf(templateID));
  }

  /**
   * Makes an image the label of a level.
   * @param levelStyle the level's style, from getListLevelStylesForTemplate
   */
  public void addListImage(Image img, String alt, Hashtable levelStyle) {
    // An image with no URI is ignored, and the level keeps whatever label it had.
    if (img.getURI() == null)
      return;
    levelStyle.put(KEY_IMAGE, img.getURI());
    // A null alt leaves any earlier alternative text in place.
    if (alt != null)
      levelStyle.put(KEY_IMAGE_ALT, alt);
    // A resolution of 0 or below is treated as 96 dpi. Points = pixels × 72 / dpi, so 48 px at 96
    // dpi gives 36 pt, and at 72 dpi gives 48 pt.
    int xres = img.getXResolution() > 0 ? img.getXResolution() : 96;
    int yres = img.getYResolution() > 0 ? img.getYResolution() : 96;
    levelStyle.put(KEY_IMAGE_WIDTH, Float.valueOf(img.getWidth() * 72f / xres));
    levelStyle.put(KEY_IMAGE_HEIGHT, Float.valueOf(img.getHeight() * 72f / yres));
  }

  /**
   * @return the template of the list, or -1 when the list ID is unknown
   */
  public int getTemplateIDForListID(int listID) {
    Integer t = (Integer) mListToTemplate.get(Integer.valueOf(listID));
    return t == null ? -1 : t.intValue();
  }

  /**
   * @return the level styles of the template, or null when the template ID is unknown
   */
  public Vector getListLevelStylesForTemplate(int templateID) {
    // Negative and out-of-range IDs, including the -1 from getTemplateIDForListID, give null.
    if (templateID < 0 || templateID >= mTemplates.size())
      return null;
    return (Vector) mTemplates.elementAt(templateID);
  }
}
