package oracle.xdo.flowgenerator;

import java.util.Hashtable;
import java.util.Vector;

/**
 * List numbering styles. A template holds one style per nesting level (a Hashtable with the
 * KEY_* entries below); each list ID names the template that numbers it, so several lists can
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

  public static final String FORMAT_BULLET = "bullet";
  public static final String FORMAT_DECIMAL = "decimal";
  public static final String FORMAT_LOWER_ALPHA = "lower-alpha";
  public static final String FORMAT_UPPER_ALPHA = "upper-alpha";
  public static final String FORMAT_LOWER_ROMAN = "lower-roman";
  public static final String FORMAT_UPPER_ROMAN = "upper-roman";
  public static final String FORMAT_NONE = "none";

  private Vector mTemplates = new Vector();
  private Hashtable mListToTemplate = new Hashtable();

  /**
   * @param levelStyles one Hashtable per level, level 0 first
   * @return the new template's ID
   */
  public int addTemplate(Vector levelStyles) {
    mTemplates.addElement(levelStyles);
    return mTemplates.size() - 1;
  }

  public void addList(int listID, int templateID) {
    mListToTemplate.put(Integer.valueOf(listID), Integer.valueOf(templateID));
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
    if (templateID < 0 || templateID >= mTemplates.size())
      return null;
    return (Vector) mTemplates.elementAt(templateID);
  }
}
