/*
 * Implements XMLStreamWriter by forwarding each method to the writer given at construction, with
 * the same arguments in the same order, and returning that writer's result unchanged. Exceptions
 * from the wrapped writer propagate as they are. Namespace, prefix and open-element state live
 * only in the wrapped writer, so the StAX call order (start document, start element, then its
 * attributes and namespaces, then content, then matching end elements) is enforced, if at all,
 * there.
 */
package oracle.xdo.template.mobile.dms.common;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * The stream writer the renderers write through: it hands every call on to the writer it wraps.
 */
public class XMLStreamWriterWrapper implements XMLStreamWriter
{
  /**
   * The target of every call, held as given; no null check is made, so a null writer fails with a
   * NullPointerException on the first call.
   */
  private final XMLStreamWriter mWriter;

  public XMLStreamWriterWrapper(XMLStreamWriter writer)
  {
    mWriter = writer;
  }

  public void writeStartElement(String localName) throws XMLStreamException
  {
    mWriter.writeStartElement(localName);
  }

  public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException
  {
    mWriter.writeStartElement(namespaceURI, localName);
  }

  /**
   * StAX takes prefix, local name, then namespace URI here, unlike the two-argument form where the
   * namespace comes first; the order is passed through unchanged.
   */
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
    // Closes whichever element the wrapped writer has open; this wrapper keeps no element stack of
    // its own.
    mWriter.writeEndElement();
  }

  public void writeEndDocument() throws XMLStreamException
  {
    mWriter.writeEndDocument();
  }

  /**
   * Under the StAX contract this frees the wrapped writer without closing the output it writes to;
   * that output's owner must close it.
   */
  public void close() throws XMLStreamException
  {
    mWriter.close();
  }

  public void flush() throws XMLStreamException
  {
    mWriter.flush();
  }

  /**
   * StAX accepts attributes only right after a start element is written and before any content.
   */
  public void writeAttribute(String localName, String value) throws XMLStreamException
  {
    mWriter.writeAttribute(localName, value);
  }

  /**
   * Four-argument form in StAX order: prefix, namespace URI, local name, value.
   */
  public void writeAttribute(String prefix, String namespaceURI, String localName, String value) throws XMLStreamException
  {
    mWriter.writeAttribute(prefix, namespaceURI, localName, value);
  }

  public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException
  {
    mWriter.writeAttribute(namespaceURI, localName, value);
  }

  public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException
  {
    mWriter.writeNamespace(prefix, namespaceURI);
  }

  public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException
  {
    mWriter.writeDefaultNamespace(namespaceURI);
  }

  public void writeComment(String data) throws XMLStreamException
  {
    mWriter.writeComment(data);
  }

  public void writeProcessingInstruction(String target) throws XMLStreamException
  {
    mWriter.writeProcessingInstruction(target);
  }

  public void writeProcessingInstruction(String target, String data) throws XMLStreamException
  {
    mWriter.writeProcessingInstruction(target, data);
  }

  public void writeCData(String data) throws XMLStreamException
  {
    mWriter.writeCData(data);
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
   * The wrapped writer escapes markup characters in the text.
   */
  public void writeCharacters(String text) throws XMLStreamException
  {
    mWriter.writeCharacters(text);
  }

  /**
   * Writes len characters of the array starting at index start.
   */
  public void writeCharacters(char[] text, int start, int len) throws XMLStreamException
  {
    mWriter.writeCharacters(text, start, len);
  }

  public String getPrefix(String uri) throws XMLStreamException
  {
    return mWriter.getPrefix(uri);
  }

  /**
   * Binds the prefix in the wrapped writer's current scope, so it matters which element is open
   * when this is called.
   */
  public void setPrefix(String prefix, String uri) throws XMLStreamException
  {
    mWriter.setPrefix(prefix, uri);
  }

  public void setDefaultNamespace(String uri) throws XMLStreamException
  {
    mWriter.setDefaultNamespace(uri);
  }

  /**
   * StAX allows replacing the namespace context only at the start of a document.
   */
  public void setNamespaceContext(NamespaceContext context) throws XMLStreamException
  {
    mWriter.setNamespaceContext(context);
  }

  public NamespaceContext getNamespaceContext()
  {
    return mWriter.getNamespaceContext();
  }

  /**
   * Property names and values are those of the wrapped writer's implementation.
   */
  public Object getProperty(String name)
  {
    return mWriter.getProperty(name);
  }
}
