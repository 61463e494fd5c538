package oracle.xdo.template.rtf;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.xdo.common.log.Logger;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Puts a piece of XML text (an SVG picture, for example) into the template document: the nodes
 * parsed from the text are made again with the template document's own factory methods, as the
 * other builders of the template make theirs, and appended under the target element. The text
 * is read without namespace processing, as the template's nodes are made: its prefixes (xlink:
 * in an SVG picture) are those the template's root declares.
 */
public class RTFXMLParser
{
  /**
   * Every copied node is created by this element's owner document.
   */
  private final Element mTarget;

  public RTFXMLParser(Element target)
  {
    mTarget = target;
  }

  /**
   * Appends the root element parsed from xml (with its attributes, elements, text and CDATA)
   * under the target. Text that is not well-formed XML is logged and nothing is appended.
   */
  public void parse(String xml)
  {
    // Null or blank text appends nothing and logs nothing.
    if (xml == null || xml.trim().length() == 0)
    {
      return;
    }
    try
    {
      DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      // Any external entity (a DTD the text names, for example) reads as empty, so parsing never
      // fetches one and still goes on without it.
      builder.setEntityResolver(new EntityResolver()
      {
        public InputSource resolveEntity(String publicId, String systemId)
        {
          return new InputSource(new StringReader(""));
        }
      });
      // The parsed nodes belong to another document, and DOM appendChild rejects a foreign node
      // (WRONG_DOCUMENT_ERR), so they are rebuilt by copy; appending is the last step, so a
      // failure leaves the target unchanged.
      Node root = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
      mTarget.appendChild(copy(mTarget.getOwnerDocument(), root));
    }
    catch (Exception e)
    {
      Logger.log(this, "XML text cannot be parsed: " + e, Logger.ERROR);
    }
  }

  /**
   * Comments, processing instructions and entity references give null and are left out by the
   * caller; attributes keep their qualified name, prefix included.
   */
  private static Node copy(Document doc, Node src)
  {
    switch (src.getNodeType())
    {
      case Node.ELEMENT_NODE:
        Element e = doc.createElement(src.getNodeName());
        NamedNodeMap attrs = src.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++)
        {
          Node a = attrs.item(i);
          e.setAttribute(a.getNodeName(), a.getNodeValue());
        }
        for (Node c = src.getFirstChild(); c != null; c = c.getNextSibling())
        {
          Node n = copy(doc, c);
          if (n != null)
          {
            e.appendChild(n);
          }
        }
        return e;
      case Node.TEXT_NODE:
        return doc.createTextNode(src.getNodeValue());
      case Node.CDATA_SECTION_NODE:
        return doc.createCDATASection(src.getNodeValue());
      default:
        return null;
    }
  }
}
