/*
 * Streams an FO document with StAX, finds the table whose id is "crosstab" followed by the
 * template ID, which is the id CrosstabFoRenderer writes, and copies its sections, rows and cells
 * into the body of an XHTML page. A depth counter tracks nesting inside that table, so its own end
 * tag is recognised and FO elements outside it are ignored. Cell text is gathered from every
 * character event inside a cell and written once, when the cell closes.
 */
package oracle.xdo.template.mobile.dms.service.render;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import oracle.xdo.template.mobile.dms.api.IDataSetService;
import oracle.xdo.template.mobile.dms.common.XDODmsException;
import oracle.xdo.template.mobile.dms.service.xpt.XPTCrosstab;
import oracle.xdo.template.mobile.dms.util.DMSConstants;
import oracle.xdo.template.mobile.dms.util.DMSXmlUtil;

/**
 * Turns the FO table of a crosstab, as the FO document renderer wrote it, into an XHTML page: the
 * table header rows become th cells, the body rows td cells, spans carried over.
 */
public class HtmlCrosstabRenderer
{
  private final XPTCrosstab mCrosstab;

  public HtmlCrosstabRenderer(XPTCrosstab crosstab, IDataSetService dataSetService)
  {
    mCrosstab = crosstab;
  }

  public void render(InputStream fo, OutputStream out) throws XDODmsException
  {
    String tableID = "crosstab" + mCrosstab.getTemplateID();
    try
    {
      XMLStreamReader in = XMLInputFactory.newInstance().createXMLStreamReader(fo);
      XMLStreamWriter xsw = DMSXmlUtil.createXmlStreamWriter(out, false);
      xsw.writeStartDocument("UTF-8", "1.0");
      xsw.setDefaultNamespace(DMSConstants.NS_XHTML);
      xsw.writeStartElement(DMSConstants.NS_XHTML, "html");
      xsw.writeDefaultNamespace(DMSConstants.NS_XHTML);
      xsw.writeStartElement("head");
      xsw.writeStartElement("title");
      xsw.writeCharacters("Crosstab");
      xsw.writeEndElement();
      xsw.writeEndElement();
      xsw.writeStartElement("body");
      int depth = 0; // > 0 inside the crosstab's table
      boolean inHeader = false;
      boolean inCell = false;
      StringBuilder text = new StringBuilder();
      while (in.hasNext())
      {
        int ev = in.next();
        if (ev == XMLStreamConstants.START_ELEMENT && DMSConstants.FO_NAMESPACE.equals(in.getNamespaceURI()))
        {
          String name = in.getLocalName();
          if (depth == 0)
          {
            // Outside the target table every other FO element is skipped without changing depth.
            if ("table".equals(name) && tableID.equals(in.getAttributeValue(null, "id")))
            {
              depth = 1;
              xsw.writeStartElement("table");
              xsw.writeAttribute("class", "T" + mCrosstab.getTemplateID());
            }
            continue;
          }
          // Every FO element inside the table counts toward depth, blocks included, though only
          // sections, rows and cells produce HTML.
          depth++;
          if ("table-header".equals(name) || "table-body".equals(name))
          {
            // Remembers which section is open, so cells become th in the header and td in the
            // body.
            inHeader = "table-header".equals(name);
            xsw.writeStartElement(inHeader ? "thead" : "tbody");
          }
          else if ("table-row".equals(name))
            xsw.writeStartElement("tr");
          else if ("table-cell".equals(name))
          {
            xsw.writeStartElement(inHeader ? "th" : "td");
            writeSpan(xsw, "colspan", in.getAttributeValue(null, "number-columns-spanned"));
            writeSpan(xsw, "rowspan", in.getAttributeValue(null, "number-rows-spanned"));
            inCell = true;
            // Clearing the buffer for each cell keeps one cell's text out of the next.
            text.setLength(0);
          }
        }
        else if (ev == XMLStreamConstants.CHARACTERS && inCell)
          text.append(in.getText());
        else if (ev == XMLStreamConstants.END_ELEMENT && depth > 0 && DMSConstants.FO_NAMESPACE.equals(in.getNamespaceURI()))
        {
          String name = in.getLocalName();
          // Depth drops on every FO end tag inside the table, so it returns to 0 exactly at the
          // table's own end tag, which then closes the HTML table.
          depth--;
          if ("table-cell".equals(name))
          {
            // The text gathered across all of the cell's blocks is written as one string before
            // the th or td closes.
            xsw.writeCharacters(text.toString());
            inCell = false;
          }
          if ("table".equals(name) && depth == 0)
            xsw.writeEndElement();
          else if ("table-header".equals(name) || "table-body".equals(name) || "table-row".equals(name) ||
                   "table-cell".equals(name))
            xsw.writeEndElement();
        }
      }
      // Closes body and html.
      xsw.writeEndElement();
      xsw.writeEndElement();
      xsw.writeEndDocument();
      xsw.flush();
      in.close();
    }
    catch (XMLStreamException e)
    {
      throw new XDODmsException("Rendering crosstab " + mCrosstab.getTemplateID() + " as HTML failed", e);
    }
  }

  private static void writeSpan(XMLStreamWriter xsw, String name, String value) throws XMLStreamException
  {
    // A missing span or a span of 1 writes nothing, since 1 is the HTML default.
    if (value != null && !"1".equals(value))
      xsw.writeAttribute(name, value);
  }
}
