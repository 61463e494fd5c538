package oracle.xdo.template.rtf;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A formatting object that stands in the text of a paragraph (a page number, the total page
 * count): the paragraph puts a marker into its text, and the text filter writes the FO element
 * where the marker is (writeText). A marker is TOKEN_START, the element name, optional
 * attributes as " name=value", and TOKEN_END; the two delimiters are noncharacters, which no
 * RTF text holds.
 */
public class RTFTextToken
{
  /**
   * Both delimiters are single chars, so writeText takes the marker's content as the text strictly
   * between them (start + 1 up to end).
   */
  public static final char TOKEN_START = '\uFDD0';
  public static final char TOKEN_END = '\uFDD1';

  /**
   * The id the converter gives the last block of the document, for the total page count.
   */
  public static final String LAST_PAGE_ID = "_XDOLASTPAGE";

  /**
   * The marker of an fo element, e.g. "page-number", or "page-number-citation ref-id=ID".
   */
  public static String createFOTokenString(XMLDocument doc, String foElement)
  {
    return TOKEN_START + foElement + TOKEN_END;
  }

  public static boolean hasToken(String text)
  {
    return text != null && text.indexOf(TOKEN_START) >= 0;
  }

  /**
   * The fo element of a marker's content (without its delimiters).
   */
  public static Element createFOElement(XMLDocument doc, String token)
  {
    // Parts split on runs of spaces, so an attribute value cannot hold a space; a part without
    // '=', or beginning with '=', adds no attribute.
    String[] parts = token.trim().split(" +");
    Element e = FOTemplate.createFOElement(doc, parts[0]);
    for (int i = 1; i < parts.length; i++)
    {
      int eq = parts[i].indexOf('=');
      if (eq > 0)
      {
        e.setAttribute(parts[i].substring(0, eq), parts[i].substring(eq + 1));
      }
    }
    return e;
  }

  /**
   * Appends the text to the node: the plain parts as text nodes, the markers as their fo
   * elements.
   */
  public static void writeText(XMLDocument doc, Node parent, String text)
  {
    int pos = 0;
    while (pos < text.length())
    {
      int start = text.indexOf(TOKEN_START, pos);
      // The end is searched from the start on: a TOKEN_END before any TOKEN_START stays plain
      // text, and a start with no end after it leaves the rest as text, delimiter included.
      int end = (start < 0) ? -1 : text.indexOf(TOKEN_END, start);
      if (end < 0)
      {
        parent.appendChild(textNode(doc, text.substring(pos)));
        return;
      }
      // Adjacent markers, or a marker at the very start, put no empty text node between them.
      if (start > pos)
      {
        parent.appendChild(textNode(doc, text.substring(pos, start)));
      }
      parent.appendChild(createFOElement(doc, text.substring(start + 1, end)));
      pos = end + 1;
    }
  }

  /**
   * A text node; whitespace alone goes into an xsl:text, or the stylesheet would drop it.
   */
  private static Node textNode(XMLDocument doc, String text)
  {
    if (text.trim().length() > 0)
    {
      return doc.createTextNode(text);
    }
    Element t = FOTemplate.createXSLElement(doc, "text");
    t.appendChild(doc.createTextNode(text));
    return t;
  }
}
