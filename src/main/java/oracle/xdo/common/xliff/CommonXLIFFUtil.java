package oracle.xdo.common.xliff;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XLIFF reading and writing shared by the extractors: an XLIFF file becomes a table of its
 * trans-units, and a list of trans-units becomes an XLIFF file (header from XLIFFHeader).
 */
public abstract class CommonXLIFFUtil
{
  public static final String XLIFF_ELEMENT_TRANS_UNIT = "trans-unit";
  public static final String XLIFF_ELEMENT_SOURCE = "source";
  public static final String XLIFF_ELEMENT_TARGET = "target";
  public static final String XLIFF_ATTR_ID = "id";
  public static final String XLIFF_ATTR_RESNAME = "resname";
  public static final String XLIFF_ATTR_MAXBYTES = "maxbytes";

  /**
   * The header values of the XLIFF to generate, and the rule of which texts are translated.
   */
  protected XLIFFProperties xliffProp = new XLIFFProperties();

  public void setDataType(String dataType)
  {
    xliffProp.setProperty(XLIFFHeader.XLIFF_DATA_TYPE, dataType);
  }

  /**
   * The trans-units of an XLIFF document by id; none for a null document. A unit without a target
   * element has a null target value.
   */
  public static Hashtable<String, TransUnit> XLIFF2TransUnits(XMLDocument xliff)
  {
    Hashtable<String, TransUnit> units = new Hashtable<String, TransUnit>();
    if (xliff == null)
      return units;
    // The search covers the whole document, so trans-units anywhere are read.
    NodeList list = xliff.getElementsByTagName(XLIFF_ELEMENT_TRANS_UNIT);
    for (int i = 0; i < list.getLength(); i++)
    {
      Element unit = (Element) list.item(i);
      // A unit without an id attribute is stored under the empty string, since DOM getAttribute
      // returns "" for a missing attribute. A later unit with the same id replaces an earlier one.
      String id = unit.getAttribute(XLIFF_ATTR_ID);
      String resname = unit.getAttribute(XLIFF_ATTR_RESNAME);
      String maxBytes = unit.getAttribute(XLIFF_ATTR_MAXBYTES);
      int max = -1;
      try
      {
        // A missing or non-numeric maxbytes leaves -1, meaning unlimited.
        if (maxBytes.length() > 0)
          max = Integer.parseInt(maxBytes.trim());
      }
      catch (NumberFormatException e)
      {
        // unlimited
      }
      // An empty resname is stored as null, so getKeyword() falls back to the id.
      units.put(id, new TransUnit(id, childText(unit, XLIFF_ELEMENT_SOURCE), childText(unit, XLIFF_ELEMENT_TARGET),
                                  max, resname.length() > 0 ? resname : null));
    }
    return units;
  }

  private static String childText(Element unit, String name)
  {
    // This searches all descendants and uses the first match. A missing element gives null.
    NodeList list = unit.getElementsByTagName(name);
    return list.getLength() > 0 ? list.item(0).getTextContent() : null;
  }

  /**
   * An XLIFF document with the header the properties describe and one trans-unit per unit in its
   * body; the target of an untranslated unit starts as a copy of its source.
   */
  protected XMLDocument generateXLIFF(ArrayList<TransUnit> units, XLIFFProperties props)
  {
    XMLDocument doc = XLIFFHeader.generateXLIFFHeader(props);
    // The generated header must contain a body element, or the units have nowhere to go.
    XMLElement body = (XMLElement) doc.getElementsByTagName(XLIFFHeader.XLIFF_ELEMENT_BODY).item(0);
    for (TransUnit tu : units)
    {
      XMLElement unit = (XMLElement) doc.createElement(XLIFF_ELEMENT_TRANS_UNIT);
      unit.setAttribute(XLIFF_ATTR_ID, tu.getId());
      // A negative limit means unlimited and is left out, which matches the -1 that
      // XLIFF2TransUnits reads back.
      if (tu.getMaxBytes() >= 0)
        unit.setAttribute(XLIFF_ATTR_MAXBYTES, String.valueOf(tu.getMaxBytes()));
      // A resname is written only when the keyword differs from the id. Read back, such a unit has
      // no resname and its keyword is again the id.
      if (!tu.getKeyword().equals(tu.getId()))
        unit.setAttribute(XLIFF_ATTR_RESNAME, tu.getKeyword());
      XMLElement source = (XMLElement) doc.createElement(XLIFF_ELEMENT_SOURCE);
      source.addText(tu.getSourceValue());
      unit.appendChild(source);
      XMLElement target = (XMLElement) doc.createElement(XLIFF_ELEMENT_TARGET);
      target.addText(tu.getTargetValue() != null ? tu.getTargetValue() : tu.getSourceValue());
      unit.appendChild(target);
      body.appendChild(unit);
    }
    return doc;
  }

  /**
   * XLIFF header properties (keys of XLIFFHeader).
   */
  public static class XLIFFProperties extends Properties
  {
    /**
     * Whether the text is worth translating: it has at least one letter (labels of only digits,
     * punctuation or spaces are left out).
     */
    public boolean canTranslate(String text)
    {
      // Empty text gives false. For example, "12.50 %" gives false, while "Total:" gives true.
      for (int i = 0; i < text.length(); i++)
        if (Character.isLetter(text.charAt(i)))
          return true;
      return false;
    }
  }
}
