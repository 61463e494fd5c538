package oracle.xdo.template.mobile.dms.common;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * The stream writer the renderers write through: it hands every call on to the writer it wraps.
 */
public class XMLStreamWriterWrapper implements XMLStreamWriter
{
  private final XMLStreamWriter mWriter;

  public XMLStreamWriterWrapper(XMLStreamWriter writer)
  {
    mWriter = writer;
  }

  public void writeStartElement(String a0) throws XMLStreamException
  {
    mWriter.writeStartElement(a0);
  }

  public void writeStartElement(String a0, String a1) throws XMLStreamException
  {
    mWriter.writeStartElement(a0, a1);
  }

  public void writeStartElement(String a0, String a1, String a2) throws XMLStreamException
  {
    mWriter.writeStartElement(a0, a1, a2);
  }

  public void writeEmptyElement(String a0, String a1) throws XMLStreamException
  {
    mWriter.writeEmptyElement(a0, a1);
  }

  public void writeEmptyElement(String a0, String a1, String a2) throws XMLStreamException
  {
    mWriter.writeEmptyElement(a0, a1, a2);
  }

  public void writeEmptyElement(String a0) throws XMLStreamException
  {
    mWriter.writeEmptyElement(a0);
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

  public void writeAttribute(String a0, String a1) throws XMLStreamException
  {
    mWriter.writeAttribute(a0, a1);
  }

  public void writeAttribute(String a0, String a1, String a2, String a3) throws XMLStreamException
  {
    mWriter.writeAttribute(a0, a1, a2, a3);
  }

  public void writeAttribute(String a0, String a1, String a2) throws XMLStreamException
  {
    mWriter.writeAttribute(a0, a1, a2);
  }

  public void writeNamespace(String a0, String a1) throws XMLStreamException
  {
    mWriter.writeNamespace(a0, a1);
  }

  public void writeDefaultNamespace(String a0) throws XMLStreamException
  {
    mWriter.writeDefaultNamespace(a0);
  }

  public void writeComment(String a0) throws XMLStreamException
  {
    mWriter.writeComment(a0);
  }

  public void writeProcessingInstruction(String a0) throws XMLStreamException
  {
    mWriter.writeProcessingInstruction(a0);
  }

  public void writeProcessingInstruction(String a0, String a1) throws XMLStreamException
  {
    mWriter.writeProcessingInstruction(a0, a1);
  }

  public void writeCData(String a0) throws XMLStreamException
  {
    mWriter.writeCData(a0);
  }

  public void writeDTD(String a0) throws XMLStreamException
  {
    mWriter.writeDTD(a0);
  }

  public void writeEntityRef(String a0) throws XMLStreamException
  {
    mWriter.writeEntityRef(a0);
  }

  public void writeStartDocument() throws XMLStreamException
  {
    mWriter.writeStartDocument();
  }

  public void writeStartDocument(String a0) throws XMLStreamException
  {
    mWriter.writeStartDocument(a0);
  }

  public void writeStartDocument(String a0, String a1) throws XMLStreamException
  {
    mWriter.writeStartDocument(a0, a1);
  }

  public void writeCharacters(String a0) throws XMLStreamException
  {
    mWriter.writeCharacters(a0);
  }

  public void writeCharacters(char[] a0, int a1, int a2) throws XMLStreamException
  {
    mWriter.writeCharacters(a0, a1, a2);
  }

  public String getPrefix(String a0) throws XMLStreamException
  {
    return mWriter.getPrefix(a0);
  }

  public void setPrefix(String a0, String a1) throws XMLStreamException
  {
    mWriter.setPrefix(a0, a1);
  }

  public void setDefaultNamespace(String a0) throws XMLStreamException
  {
    mWriter.setDefaultNamespace(a0);
  }

  public void setNamespaceContext(NamespaceContext a0) throws XMLStreamException
  {
    mWriter.setNamespaceContext(a0);
  }

  public NamespaceContext getNamespaceContext()
  {
    return mWriter.getNamespaceContext();
  }

  public Object getProperty(String a0)
  {
    return mWriter.getProperty(a0);
  }
}
