package oracle.xdo.generator.pdf.pdfa;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.xdo.common.log.Logger;
import oracle.xdo.generator.pdf.PDFMetadata;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds the XMP metadata with PDF/A identification (pdfaid:part and pdfaid:conformance) added to
 * the base metadata.
 */
public class PDFAMetadata extends PDFMetadata
{
  private int mPDFAVersionNumber = 1;
  /**
   * B is used until the generator sets the parsed level.
   */
  private char mPDFAConformanceLevel = 'B';
  
  public PDFAMetadata(int objNo, int genNo)
  {
    super( objNo, genNo);
  }
  
  public void setPDFAVersionNumber(int versionNumber) {
    mPDFAVersionNumber = versionNumber;
  }

  public void setPDFAConformanceLevel(char conformance) {
    mPDFAConformanceLevel = conformance;
  }
  
  /**
   * Returns null if the DOM cannot be built; the error is only logged.
   */
  protected Document createMetadata() 
  {
    Document doc = null;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      DocumentBuilder builder = factory.newDocumentBuilder();
      doc = builder.newDocument();
  
      /** root element "<x:xmpmeta xmlns:x="adobe:ns:meta/">" */
      Element root = doc.createElement("x:xmpmeta");
      root.setAttribute("xmlns:x", "adobe:ns:meta/");
      doc.appendChild(root);
  
      /** create rdf:RDF element "<rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">" */
      Element rdf = doc.createElement("rdf:RDF");
      rdf.setAttribute("xmlns:rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
      root.appendChild(rdf);
  
      /** create PDF/A IDecleration element "<rdf:Description rdf:about="" xmlns:pdfaid="http://www.aiim.org/pdfa/ns/id/">" */
      Element descPdfaid = doc.createElement("rdf:Description");
      descPdfaid.setAttribute("rdf:about", "");
      descPdfaid.setAttribute("xmlns:pdfaid", "http://www.aiim.org/pdfa/ns/id/");
      rdf.appendChild(descPdfaid);
      Element p = doc.createElement("pdfaid:part");
      // The part number as text, e.g. 2 gives "2".
      p.setTextContent(this.mPDFAVersionNumber + "");
      descPdfaid.appendChild(p);
      p = doc.createElement("pdfaid:conformance");
      p.setTextContent(this.mPDFAConformanceLevel + "");
      descPdfaid.appendChild(p);
  
      /** create description for DC "<rdf:Description rdf:about="" xmlns:dc="http://purl.org/dc/elements/1.1/">" */
      Element ee;
      Element descDc = doc.createElement("rdf:Description");
      descDc.setAttribute("rdf:about", "");
      descDc.setAttribute("xmlns:dc", "http://purl.org/dc/elements/1.1/");
      Element title = doc.createElement("dc:title");
      descDc.appendChild(title);
      ee =doc.createElement("rdf:Alt");
      title.appendChild(ee);
      Element li = doc.createElement("rdf:li");
      li.setAttribute("xml:lang", "x-default");
      // The info title is preferred; mDocumentTitle is used only when it is null.
      li.setTextContent((mInfo.getTitle() != null) ? mInfo.getTitle() : mDocumentTitle);
      ee.appendChild(li);
      rdf.appendChild(descDc);
  
      /** create description for PDF "<rdf:Description rdf:about="" xmlns:pdf="http://ns.adobe.com/pdf/1.3/">" */
      Element descPdf = doc.createElement("rdf:Description");
      descPdf.setAttribute("rdf:about", "");
      descPdf.setAttribute("xmlns:pdf", "http://ns.adobe.com/pdf/1.3/");
      rdf.appendChild(descPdf);
      ee = doc.createElement("pdf:Producer");
      ee.setTextContent(mInfo.getProducer());
      descPdf.appendChild(ee);
  
      /** create description for XMP "<rdf:Description rdf:about="" xmlns:xmp="http://ns.adobe.com/xap/1.0/">" */
      Element descXmp = doc.createElement("rdf:Description");
      descXmp.setAttribute("rdf:about", "");
      descXmp.setAttribute("xmlns:xmp", "http://ns.adobe.com/xap/1.0/");
      rdf.appendChild(descXmp);
  
      // add xmp:Identifier if document ID or version ID or rendition class
      // properties has not been specified.
      if ( mDocumentID      == null ||
           mDocumentVersionID == null ||
           mRenditionClass    == null)
      {
        Element tmp = doc.createElement("xmp:Identifier");
        ee = doc.createElement("rdf:Bag");
        // mFileID must be set, because a null array throws here and the whole method returns null.
        for (int i = 0; i < mFileID.length; i++) {
          li = doc.createElement("rdf:li");
          li.setTextContent(mFileID[i]);
          ee.appendChild(li);
        }
        tmp.appendChild(ee);
        descXmp.appendChild(tmp);
      }
  
      /** create description for XMPMM "<rdf:Description rdf:about="" xmlns:xmp="http://ns.adobe.com/xap/1.0/mm/">" */
      Element descXmpMM = doc.createElement("rdf:Description");
      descXmpMM.setAttribute("rdf:about", "");
      // The xmpMM description is always written, even when it has no children.
      descXmpMM.setAttribute("xmlns:xmpMM", "http://ns.adobe.com/xap/1.0/mm/");
      rdf.appendChild(descXmpMM);
  
      // add additional metadata if document id, version id and rendition class is not null.
      if ( mDocumentID      != null &&
           mDocumentVersionID != null &&
           mRenditionClass    != null)
      {
        Element docID = doc.createElement("xmpMM:DocumentID");
        docID.setTextContent(mDocumentID);
        descXmpMM.appendChild(docID);
        Element versionID = doc.createElement("xmpMM:VersionID");
        versionID.setTextContent(mDocumentVersionID);
        descXmpMM.appendChild(versionID);
        Element renditionClass = doc.createElement("xmpMM:RenditionClass");
        renditionClass.setTextContent(mRenditionClass);
        descXmpMM.appendChild(renditionClass);
      }

      return doc;
    } catch (Exception e) {
      Logger.log(e, Logger.EXCEPTION);
    }
    return null;
  }

  /**
   * Convert Metadata into a string.
   */
  private String toStringMetadata(Document doc)
  {
    try {
      TransformerFactory tfactory = TransformerFactory.newInstance();
      Transformer transformer  = tfactory.newTransformer();
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.setOutputProperty(OutputKeys.METHOD, "xml");
      StringWriter sw = new StringWriter();
      transformer.transform(new DOMSource(doc), new StreamResult(sw));
      String output = sw.toString();
      // adjust line end code to CRLF that would appear in the PDF
      output = output.replaceAll("(\r\n|\r|\n|\n\r)", "\r\n");
      return output;
    } catch (Exception e) {
      Logger.log(e, Logger.EXCEPTION);
    }
    return null;
  }

  /**
   * retrieves first Element node from the given Element.
   */
  private static Element getFirstChildElement(Element element)
  {
    Node n = element.getFirstChild();
    while (n != null) {
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        return (Element)n;
      }
      n = n.getNextSibling();
    }
    return null;
  }

  /**
   * Document Metadata should be carrend over with XMP Packet.
   * Here is the structure of XMP Packet;
   * <pre>
   *  &lt;?xpacket begin='W' id='W5M0MpCehiHzreSzNTczkc9d'?>
   *  &lt;x:xmpmeta&gt;
   *    ...
   *    PackageContent
   *    ...
   *  &lt;/x:xmpmeta&gt;
   *  &lt;?xpacket end='w'?>
   * </pre>
   *
   * @param metadata  XML document which contains metadata.
   */
  private String createXPacket(String metadata)
  {
    // The capacity is only a sizing hint; the padding below makes the string longer.
    StringBuffer result = new StringBuffer(metadata.length() + 50);
    // The begin attribute holds U+FEFF, the byte-order mark that the XMP packet header requires.
    result.append("<?xpacket begin='\uFEFF' id='W5M0MpCehiHzreSzNTczkc9d'?>" + EOL);
    result.append(metadata);
    // append padding: this helps when metadata information is updated.
    // even string size becomes larger, it can be reserved.
    for (int i = 0; i < 2048; i++) {
      if (i > 0 && i % 100 == 0) result.append(EOL);
      result.append(" ");
    }
    result.append(EOL);
    result.append("<?xpacket end='w'?>");
    return result.toString();
  }
}
