package oracle.xdo.common.xml.extractnodes;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;

import oracle.xml.parser.v2.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the layout (layout.xml) of an XPT template and returns the data fields it binds: the
 * text of its field and DataTableField elements, in first-seen order without repeats.
 */
public class XPTParser extends DefaultHandler
{
  private static final String[] FIELD_ELEMENTS = { "field", "DataTableField" };

  private StringBuilder mText = new StringBuilder(128);
  private Set<String>   mFields = new LinkedHashSet<String>();

  public XPTParser()
  {
  }

  /**
   * Parses the layout; the stream (an entry of the template's zip) is left open.
   */
  public String[] parse(InputStream layoutXML) throws Exception
  {
    // Cleared so that a reused parser returns only this layout's fields.
    mFields.clear();
    SAXParser parser = new SAXParser();
    parser.setPreserveWhitespace(true);
    // Illegal XML characters are replaced instead of ending the parse.
    parser.setXMLProperty("oracle.xml.parser.replaceIllegalChars", Boolean.TRUE);
    parser.setContentHandler(this);
    parser.parse(new FilterInputStream(layoutXML)
    {
      public void close()
      {
        // the zip stream stays open for its caller
      }
    });
    return mFields.toArray(new String[mFields.size()]);
  }

  public void startElement(String uri, String localName, String qName, Attributes atts)
  {
    // Text is reset at every start and end tag, so only the text after the last child tag counts:
    // <field>A<b/>B</field> gives B.
    mText.setLength(0);
  }

  public void endElement(String uri, String localName, String qName)
  {
    // Whitespace-only text is never taken as a field.
    String text = mText.toString().trim();
    mText.setLength(0);
    if (text.length() == 0)
      return;
    // Compared by local name only, so field elements of any namespace count.
    for (String name : FIELD_ELEMENTS)
      if (name.equals(localName))
        mFields.add(text);
  }

  public void characters(char[] ch, int start, int length)
  {
    mText.append(ch, start, length);
  }
}
