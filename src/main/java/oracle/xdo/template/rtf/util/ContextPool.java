package oracle.xdo.template.rtf.util;

import java.util.Properties;

import oracle.xdo.common.util.ContextCache;
import oracle.xdo.template.rtf.RTFTextTokenTypes;
import oracle.xml.parser.v2.XMLDocument;

/**
 * The context pool of the RTF and eText template builders: the static API of ContextCache
 * (contexts keyed by document and id; an FODocument keeps its own), plus access to the
 * configuration the template processor put on the document.
 */
public class ContextPool extends ContextCache
{
  /**
   * The configuration property of that name (from the Properties in context 15), or "" when
   * there is no configuration or the property is not set.
   */
  public static final String getProperty(XMLDocument doc, String name)
  {
    // Anything else stored under that id, or nothing, counts as no configuration, so callers never
    // get null.
    Object props = getContext(doc, RTFTextTokenTypes.CONFIG_PROPERTIES);
    if (props instanceof Properties)
    {
      // With the "" default, an unset property and an empty one look the same.
      return ((Properties)props).getProperty(name, "");
    }
    return "";
  }
}
