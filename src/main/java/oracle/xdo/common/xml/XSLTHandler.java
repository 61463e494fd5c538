package oracle.xdo.common.xml;

import oracle.xml.parser.v2.SAXAttrList;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.HandlerBase;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Base of the SAX1 filters that cut a stylesheet into sections (XSLTOptimizer) and put the
 * sections back (XSLTMerger): every event is passed on to the next handler unless a subclass
 * decides otherwise. The locator is kept here and not passed on.
 */
public class XSLTHandler extends HandlerBase
{
  protected DocumentHandler       _handler;
  protected XSLTSectionCollection _opts;
  /**
   * Set by setDocumentLocator and, unlike every other event, never handed on to _handler.
   */
  protected Locator               _locator;

  public XSLTHandler(DocumentHandler handler, XSLTSectionCollection opts)
  {
    _handler = handler;
    _opts = opts;
  }

  /**
   * The section index of a placeholder name: "_12" gives 12.
   */
  protected int stoi(String name)
  {
    // Only the first character is dropped, and the rest must be a decimal int. Anything else, such
    // as "_x" or "_", throws NumberFormatException.
    return Integer.parseInt(name.substring(1));
  }

  /**
   * The text of a section index, as used after the "_" of a placeholder name.
   */
  protected String itos(int index)
  {
    // No "_" is added here; the caller puts it in front, so stoi("_" + itos(i)) gives back i.
    return String.valueOf(index);
  }

  public void setDocumentLocator(Locator locator)
  {
    _locator = locator;
  }

  public void startDocument() throws SAXException
  {
    _handler.startDocument();
  }

  public void endDocument() throws SAXException
  {
    _handler.endDocument();
  }

  public void startElement(String name, AttributeList attributes) throws SAXException
  {
    _handler.startElement(name, attributes);
  }

  public void endElement(String name) throws SAXException
  {
    _handler.endElement(name);
  }

  public void characters(char ch[], int start, int length) throws SAXException
  {
    _handler.characters(ch, start, length);
  }

  public void ignorableWhitespace(char ch[], int start, int length) throws SAXException
  {
    _handler.ignorableWhitespace(ch, start, length);
  }

  public void processingInstruction(String target, String data) throws SAXException
  {
    _handler.processingInstruction(target, data);
  }

  /**
   * A start tag; the attributes are copied, as the parser reuses its list.
   */
  public static class SEEntry extends SAXEntry
  {
    private String      mName;
    private SAXAttrList mAttrs;

    public SEEntry(String name, AttributeList attrs)
    {
      mName = name;
      // Names, types and values go into a list of this entry's own, so later parser events cannot
      // change what is replayed.
      mAttrs = new SAXAttrList(attrs.getLength());
      for (int i = 0; i < attrs.getLength(); i++)
        mAttrs.addAttribute(attrs.getName(i), attrs.getType(i), attrs.getValue(i));
    }

    /**
     * Adds the given attributes; one with a name already present replaces the old value.
     */
    public void mergeAttributeList(AttributeList attrs)
    {
      for (int i = 0; i < attrs.getLength(); i++)
      {
        // Removing first keeps one entry per name. A replaced attribute moves to the end of the
        // list.
        mAttrs.removeAttribute(attrs.getName(i));
        mAttrs.addAttribute(attrs.getName(i), attrs.getType(i), attrs.getValue(i));
      }
    }

    public int getType()
    {
      return START_ELEMENT;
    }

    public void sendEvent(DocumentHandler handler) throws SAXException
    {
      // The same list object is sent on every replay, so a handler that changes it changes later
      // replays.
      handler.startElement(mName, mAttrs);
    }
  }

  /**
   * An end tag.
   */
  public static class EEEntry extends SAXEntry
  {
    private String mName;

    public EEEntry(String name)
    {
      mName = name;
    }

    public int getType()
    {
      return END_ELEMENT;
    }

    public void sendEvent(DocumentHandler handler) throws SAXException
    {
      handler.endElement(mName);
    }
  }

  /**
   * A processing instruction.
   */
  public static class PIEntry extends SAXEntry
  {
    private String mTarget;
    private String mData;

    public PIEntry(String target, String data)
    {
      mTarget = target;
      mData = data;
    }

    public int getType()
    {
      return PROCESSING_INSTRUCTION;
    }

    public void sendEvent(DocumentHandler handler) throws SAXException
    {
      handler.processingInstruction(mTarget, mData);
    }
  }

  /**
   * Character data; the characters are copied, as the parser reuses its buffer.
   */
  public static class CHEntry extends SAXEntry
  {
    private char[] mChars;

    public CHEntry(char ch[], int start, int length)
    {
      mChars = new char[length];
      // A zero length gives an empty array, which is replayed as a characters event of length 0.
      System.arraycopy(ch, start, mChars, 0, length);
    }

    public int getType()
    {
      return CHARACTERS;
    }

    public void sendEvent(DocumentHandler handler) throws SAXException
    {
      handler.characters(mChars, 0, mChars.length);
    }
  }
}
