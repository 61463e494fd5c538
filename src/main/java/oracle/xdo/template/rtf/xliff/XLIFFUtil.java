package oracle.xdo.template.rtf.xliff;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import oracle.xdo.common.xliff.TransUnit;
import oracle.xdo.common.xliff.XLIFFHeader;
import oracle.xdo.template.rtf.RTFTextTokenTypes;
import oracle.xdo.template.rtf.util.ContextPool;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XLIFF for FO templates (the stylesheets made from RTF templates). The translatable texts are
 * the literal texts of the FO elements; each is marked with xdofo:xliff-id (on its element when
 * it is the element's only content, else on an fo:inline put around it), so a translation can
 * be put back in its place.
 */
public class XLIFFUtil extends oracle.xdo.common.xliff.XLIFFUtil
{
  public static final String ATTR_XLIFF_ID = "xdofo:xliff-id";

  public XLIFFUtil()
  {
    setDataType(XLIFFHeader.XLIFF_DATA_TYPE_RTF);
  }

  /**
   * Collects the translatable texts of the template as TransUnits (one per distinct text), keeps
   * them on the document (context 43) and returns them; markup: also mark the texts in the
   * template with their unit ids.
   */
  public static Vector extractTransUnits(XMLDocument doc, boolean markup)
  {
    // A new instance for each call; collect reads its xliffProp to decide which texts are
    // translatable.
    Vector units = new XLIFFUtil().collect(doc, markup);
    ContextPool.addContext(doc, RTFTextTokenTypes.TRANS_UNITS, units);
    return units;
  }

  /**
   * The XLIFF document of the units. outbound: a file to send for translation, whose targets
   * start as copies of the sources; otherwise the targets are the units' own where they have
   * one. The header takes the template code of the document's configuration (context 15).
   */
  public static XMLDocument extractXLIFF(XMLDocument doc, Vector units, boolean outbound)
  {
    XLIFFUtil util = new XLIFFUtil();
    Object config = ContextPool.getContext(doc, RTFTextTokenTypes.CONFIG_PROPERTIES);
    if (config instanceof Properties)
    {
      // Only a set code is copied; otherwise xliffProp is left as it is.
      String code = ((Properties)config).getProperty("rtf-template-code");
      if (code != null)
      {
        util.xliffProp.setProperty("rtf-template-code", code);
      }
    }

    ArrayList list = new ArrayList(units.size());
    for (int i = 0; i < units.size(); i++)
    {
      TransUnit tu = (TransUnit)units.elementAt(i);
      // Outbound units are fresh copies without a target, so the units kept on the document are
      // not changed. The id and byte limit carry over.
      list.add(outbound ? new TransUnit(tu.getId(), tu.getSourceValue(), null, tu.getMaxBytes(), null) : tu);
    }
    return util.generateXLIFF(list, util.xliffProp);
  }

  protected ArrayList extractTransUnits(XMLDocument xml)
  {
    // Marks the template while collecting, so applyXLIFF can later find the texts by their ids.
    return new ArrayList(collect(xml, true));
  }

  /**
   * Puts the translated texts of the XLIFF in place of the marked texts of the template; texts
   * without a translation stay.
   */
  protected XMLDocument applyXLIFF(XMLDocument xml, XMLDocument xliff)
  {
    Hashtable units = XLIFF2TransUnits(xliff);
    NodeList nl = xml.getElementsByTagName("*");
    for (int i = 0; i < nl.getLength(); i++)
    {
      Element e = (Element)nl.item(i);
      // getAttribute gives "" for a missing attribute, so unmarked elements are skipped.
      String id = e.getAttribute(ATTR_XLIFF_ID);
      TransUnit tu = (id.length() > 0) ? (TransUnit)units.get(id) : null;
      if (tu != null && tu.getTargetValue() != null)
      {
        Node text = e.getFirstChild();
        // Only the first child is replaced. collect puts the id either on an element whose only
        // child is the text, or on an fo:inline holding just that text.
        if (text != null && text.getNodeType() == Node.TEXT_NODE)
        {
          text.setNodeValue(tu.getTargetValue());
        }
      }
    }
    return xml;
  }

  private Vector collect(XMLDocument doc, boolean markup)
  {
    Vector units = new Vector(20);
    Hashtable byId = new Hashtable(40);
    Vector texts = new Vector(40);
    // Texts are gathered before any change, because markup moves text nodes into new fo:inline
    // elements and would break a getNextSibling walk still in progress.
    findTexts(doc.getDocumentElement(), texts);

    for (int i = 0; i < texts.size(); i++)
    {
      Node text = (Node)texts.elementAt(i);
      String value = text.getNodeValue();
      // A rejected text gets no unit and no mark, so applyXLIFF leaves it as it is.
      if (!xliffProp.canTranslate(value))
      {
        continue;
      }

      // the id follows from the text, so the same text keeps its id when extracted again
      String base = Integer.toHexString(value.hashCode()).toUpperCase();
      // A different text with the same hash gets base_1, base_2 and so on, taking the first id
      // that is free or already holds the same text. The suffix depends on the order the texts are
      // met in.
      String id = base;
      TransUnit tu = (TransUnit)byId.get(id);
      for (int n = 1; tu != null && !value.equals(tu.getSourceValue()); n++)
      {
        id = base + "_" + n;
        tu = (TransUnit)byId.get(id);
      }
      // Repeated texts share one unit and one id, so one translation fills every place they occur.
      if (tu == null)
      {
        tu = new TransUnit(id, value, null, -1, null);
        byId.put(id, tu);
        units.addElement(tu);
      }

      if (markup)
      {
        // findTexts only takes text children of fo: elements, so the parent is always an Element.
        Element parent = (Element)text.getParentNode();
        if (parent.getFirstChild() == text && parent.getLastChild() == text)
        {
          parent.setAttribute(ATTR_XLIFF_ID, id);
        }
        else
        {
          Element inline = doc.createElement("fo:inline");
          inline.setAttribute(ATTR_XLIFF_ID, id);
          // replaceChild comes first so that the inline takes the text's place among its siblings;
          // the detached text then moves into it.
          parent.replaceChild(inline, text);
          inline.appendChild(text);
        }
      }
    }
    return units;
  }

  /** the text nodes whose element is an FO element */
  private static void findTexts(Node n, Vector texts)
  {
    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
    {
      if (c.getNodeType() == Node.ELEMENT_NODE)
      {
        findTexts(c, texts);
      }
      else if (c.getNodeType() == Node.TEXT_NODE && n.getNodeName().startsWith("fo:"))
      {
        texts.addElement(c);
      }
    }
  }
}
