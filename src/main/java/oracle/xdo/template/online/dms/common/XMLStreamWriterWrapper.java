/*
 * Delegates each XMLStreamWriter call to the one writer given at construction. Only the calls that
 * carry free text run it through check first: attribute values, characters, comments, CDATA and
 * processing-instruction data. Check throws XMLStreamException at the first character outside the
 * allowed set, so nothing of that call reaches the wrapped writer and the output is left as it was
 * before the call. Element names, namespaces, prefixes, DTD text, entity names and
 * processing-instruction targets pass through unchecked.
 */
package oracle.xdo.template.online.dms.common;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Passes every call to a wrapped XMLStreamWriter, but refuses text and attribute values holding a
 * character that XML 1.0 does not allow (the plain writer would write it and spoil the document);
 * callers such as DMSXmlUtil.renderText then write a cleaned value instead.
 */
public class XMLStreamWriterWrapper implements XMLStreamWriter
{
  /**
   * Every method forwards to this writer, so closing or flushing the wrapper acts on it directly.
   */
  private final XMLStreamWriter mWriter;

  public XMLStreamWriterWrapper(XMLStreamWriter writer)
  {
    mWriter = writer;
  }

  /**
   * Accepts tab, line feed, carriage return and each char from 0x20 to 0xFFFD. The test looks at
   * single UTF-16 units, so each half of a surrogate pair (0xD800 to 0xDFFF) lies in the range and
   * passes. 0xFFFE, 0xFFFF and the control chars below 0x20 other than those three fail.
   */
  static boolean isValidXMLChar(char c)
  {
    return c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xFFFD);
  }

  /**
   * Returns its argument so that it can wrap a value inline. A null text passes straight through,
   * and the wrapped writer decides what null means.
   */
  static String check(String text) throws XMLStreamException
  {
    if (text != null)
    {
      for (int i = 0; i < text.length(); i++)
      {
        // The message gives the char in hex and its index; for the text "ab" followed by U+0001 it
        // reports 0x1 at offset 2.
        if (!isValidXMLChar(text.charAt(i)))
          throw new XMLStreamException("Invalid XML character 0x" + Integer.toHexString(text.charAt(i)) +
                                       " at offset " + i);
      }
    }
    return text;
  }

  public void writeStartElement(String localName) throws XMLStreamException
  {
    mWriter.writeStartElement(localName);
  }

  public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException
  {
    mWriter.writeStartElement(namespaceURI, localName);
  }

  public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException
  {
    mWriter.writeStartElement(prefix, localName, namespaceURI);
  }

  public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException
  {
    mWriter.writeEmptyElement(namespaceURI, localName);
  }

  public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException
  {
    mWriter.writeEmptyElement(prefix, localName, namespaceURI);
  }

  public void writeEmptyElement(String localName) throws XMLStreamException
  {
    mWriter.writeEmptyElement(localName);
  }

  public void writeEndElement() throws XMLStreamException
  {
    mWriter.writeEndElement();
  }

  public void writeEndDocument() throws XMLStreamException
  {
    mWriter.writeEndDocument();
  }

  public void close() throws XMLStreamException
  {
    mWriter.close();
  }

  public void flush() throws XMLStreamException
  {
    mWriter.flush();
  }

  /**
   * Only the value is checked; the attribute name is passed on as given.
   */
  public void writeAttribute(String localName, String value) throws XMLStreamException
  {
    mWriter.writeAttribute(localName, check(value));
  }

  public void writeAttribute(String prefix, String namespaceURI, String localName, String value) throws XMLStreamException
  {
    mWriter.writeAttribute(prefix, namespaceURI, localName, check(value));
  }

  public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException
  {
    mWriter.writeAttribute(namespaceURI, localName, check(value));
  }

  public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException
  {
    mWriter.writeNamespace(prefix, namespaceURI);
  }

  public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException
  {
    mWriter.writeDefaultNamespace(namespaceURI);
  }

  /**
   * Comment text is checked like element text.
   */
  public void writeComment(String data) throws XMLStreamException
  {
    mWriter.writeComment(check(data));
  }

  public void writeProcessingInstruction(String target) throws XMLStreamException
  {
    mWriter.writeProcessingInstruction(target);
  }

  public void writeProcessingInstruction(String target, String data) throws XMLStreamException
  {
    // The data is checked but the target is not.
    mWriter.writeProcessingInstruction(target, check(data));
  }

  public void writeCData(String data) throws XMLStreamException
  {
    mWriter.writeCData(check(data));
  }

  public void writeDTD(String dtd) throws XMLStreamException
  {
    mWriter.writeDTD(dtd);
  }

  public void writeEntityRef(String name) throws XMLStreamException
  {
    mWriter.writeEntityRef(name);
  }

  public void writeStartDocument() throws XMLStreamException
  {
    mWriter.writeStartDocument();
  }

  public void writeStartDocument(String version) throws XMLStreamException
  {
    mWriter.writeStartDocument(version);
  }

  public void writeStartDocument(String encoding, String version) throws XMLStreamException
  {
    mWriter.writeStartDocument(encoding, version);
  }

  /**
   * Text is checked as a whole before any of it is written, so a bad char late in the string stops
   * the entire write.
   */
  public void writeCharacters(String text) throws XMLStreamException
  {
    mWriter.writeCharacters(check(text));
  }

  /**
   * Copies just the len chars from start into a String so that check scans only that slice, then
   * writes through the String overload instead of the original array.
   */
  public void writeCharacters(char[] text, int start, int len) throws XMLStreamException
  {
    mWriter.writeCharacters(check(new String(text, start, len)));
  }

  public String getPrefix(String uri) throws XMLStreamException
  {
    return mWriter.getPrefix(uri);
  }

  public void setPrefix(String prefix, String uri) throws XMLStreamException
  {
    mWriter.setPrefix(prefix, uri);
  }

  public void setDefaultNamespace(String uri) throws XMLStreamException
  {
    mWriter.setDefaultNamespace(uri);
  }

  public void setNamespaceContext(NamespaceContext context) throws XMLStreamException
  {
    mWriter.setNamespaceContext(context);
  }

  public NamespaceContext getNamespaceContext()
  {
    return mWriter.getNamespaceContext();
  }

  public Object getProperty(String name) throws IllegalArgumentException
  {
    return mWriter.getProperty(name);
  }
}
