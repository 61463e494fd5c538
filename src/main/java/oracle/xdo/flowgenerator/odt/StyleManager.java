package oracle.xdo.flowgenerator.odt;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Automatic styles of one package part (content.xml or styles.xml), plus the page layouts and
 * master pages of styles.xml. Equal styles are written once and share a name; names start with
 * the part's prefix so that the two parts never use the same name.
 */
public class StyleManager {

  private final String mPrefix;
  /**
   * Key: kind, '\0', then the style's own key; the separator keeps equal keys of different kinds
   * from sharing a name.
   */
  private final HashMap<String, String> mNames = new HashMap<String, String>();
  private final StringBuilder mAutoStyles = new StringBuilder();
  private final StringBuilder mMasterPages = new StringBuilder();
  private int mCount = 0;

  /**
   * @param prefix start of the style names of this part
   */
  public StyleManager(String prefix) {
    mPrefix = prefix;
  }

  private String find(String kind, String key) {
    return mNames.get(kind + '\0' + key);
  }

  private String newName(String kind, String key, String base) {
    // The counter is shared by all kinds, so names stay unique within a part even where bases
    // coincide: with prefix "M", a table style may be "MT1" and a text style "MT2".
    String name = mPrefix + base + (++mCount);
    mNames.put(kind + '\0' + key, name);
    return name;
  }

  /**
   * Adds an automatic style.
   * @param family paragraph, text, table, table-column, table-row or table-cell
   * @param attributes more attributes of style:style (e.g. style:master-page-name), or ""
   * @param properties the property elements of the style
   * @return the style's name
   */
  public String addStyle(String family, String attributes, String properties) {
    // Both the extra attributes and the properties are part of the key, so the same properties
    // with another master page get a separate style.
    String key = attributes + '\0' + properties;
    String name = find(family, key);
    if (name == null) {
      name = newName(family, key, family.substring(0, 1).toUpperCase());
      mAutoStyles.append("<style:style style:name=\"").append(name)
        .append("\" style:family=\"").append(family).append('"').append(attributes)
        .append('>').append(properties).append("</style:style>");
    }
    return name;
  }

  /**
   * Adds a list style.
   * @param levels the text:list-level-style-* elements
   * @return the style's name
   */
  public String addListStyle(String levels) {
    String name = find("list", levels);
    if (name == null) {
      name = newName("list", levels, "L");
      mAutoStyles.append("<text:list-style style:name=\"").append(name).append("\">")
        .append(levels).append("</text:list-style>");
    }
    return name;
  }

  /**
   * Adds a page layout.
   * @param properties its style:page-layout-properties, header-style and footer-style elements
   * @return the layout's name
   */
  public String addPageLayout(String properties) {
    String name = find("page-layout", properties);
    if (name == null) {
      name = newName("page-layout", properties, "pm");
      mAutoStyles.append("<style:page-layout style:name=\"").append(name).append("\">")
        .append(properties).append("</style:page-layout>");
    }
    return name;
  }

  /**
   * Adds a master page.
   * @param rest the style:master-page element after its name attribute: further attributes,
   *        the closing '>' of the start tag and the header and footer elements
   * @return the master page's name
   */
  public String addMasterPage(String rest) {
    String name = find("master-page", rest);
    if (name == null) {
      name = newName("master-page", rest, "Master");
      // Master pages are kept apart from the automatic styles: they are written inside
      // office:master-styles.
      mMasterPages.append("<style:master-page style:name=\"").append(name).append('"')
        .append(rest).append("</style:master-page>");
    }
    return name;
  }

  public void writeAutomaticStyles(OutputStream out) throws IOException {
    // The wrapper is written even with no styles, giving an empty element.
    out.write(("<office:automatic-styles>" + mAutoStyles + "</office:automatic-styles>")
              .getBytes("UTF-8"));
  }

  public void writeMasterPages(OutputStream out) throws IOException {
    out.write(mMasterPages.toString().getBytes("UTF-8"));
  }
}
