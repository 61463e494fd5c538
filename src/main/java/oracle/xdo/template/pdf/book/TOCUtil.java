package oracle.xdo.template.pdf.book;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

import oracle.xdo.XDOException;
import oracle.xdo.common.pdf.util.PDFUtil;
import oracle.xdo.template.FOProcessor;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.NSResolver;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helpers of TOCProcessor: reading and writing the book XML, looking up its elements and
 * rendering the table of contents through the FO processor.
 */
public class TOCUtil
{
  /** Namespace of the book description elements (prefix xdobb). */
  public static final String XDOBB_NAMESPACE = "urn:xdo:book-binding";

  /** Namespace of XSL-FO elements (prefix fo). */
  public static final String FO_NAMESPACE = "http://www.w3.org/1999/XSL/Format";

  /**
   * Only the xdobb and fo prefixes resolve; any other prefix gives null.
   */
  private static final NSResolver NS_RESOLVER = new NSResolver()
  {
    public String resolveNamespacePrefix(String prefix)
    {
      if ("xdobb".equals(prefix))
        return XDOBB_NAMESPACE;
      if ("fo".equals(prefix))
        return FO_NAMESPACE;
      return null;
    }
  };

  public static NSResolver getNSResolver()
  {
    return NS_RESOLVER;
  }

  public static XMLDocument createXMLDocument(InputStream in) throws Exception
  {
    DOMParser parser = new DOMParser();
    parser.parse(in);
    return parser.getDocument();
  }

  public static XMLDocument createXMLDocument(String path) throws Exception
  {
    // The stream is closed even when parsing fails.
    InputStream in = new FileInputStream(path);
    try
    {
      return createXMLDocument(in);
    }
    finally
    {
      in.close();
    }
  }

  /**
   * Renders the XML through the XSL-FO stylesheet into a new PDF in tmpDir.
   * @return path of the PDF
   */
  public static String createPDF(String tmpDir, Properties config, String xmlPath,
                                 String xslPath, String xliffPath) throws Exception
  {
    // A translation file is refused before anything is written to tmpDir.
    if (xliffPath != null)
      throw new XDOException("Translation of the table of contents template is not supported: " + xliffPath);
    // The PDF is left in tmpDir under a new "toc-" name and its path is returned to the caller.
    String pdfPath = PDFUtil.getUniqueRandomFilename("toc-", ".pdf", tmpDir);
    FOProcessor processor = new FOProcessor();
    processor.setConfig(config);
    processor.setData(xmlPath);
    processor.setTemplate(xslPath);
    processor.setOutputFormat(FOProcessor.FORMAT_PDF);
    processor.setOutput(pdfPath);
    processor.generate();
    return pdfPath;
  }

  /**
   * Writes the stylesheet of the toc-template to xslPath. The template must already be an XSL
   * stylesheet: there is no RTF to XSL converter in this library.
   */
  public static String createXSLTemplate(String templatePath, Properties config, String xslPath)
    throws Exception
  {
    XMLDocument template;
    try
    {
      // Any parse failure, an unreadable file included, is reported as a non-XSL template. Only
      // the message of the first exception is kept, not the exception itself.
      template = createXMLDocument(templatePath);
    }
    catch (Exception e)
    {
      throw new XDOException("The toc-template " + templatePath + " is not an XSL stylesheet; RTF templates cannot be converted: " + e.getMessage());
    }
    // The template is written out as parsed, without any transformation.
    writeXMLToFile(template, xslPath);
    return xslPath;
  }

  /** All elements with the given (prefixed) tag name, in document order. */
  public static Vector findElements(String tag, XMLDocument doc)
  {
    NodeList nodes = doc.getElementsByTagName(tag);
    // getElementsByTagName returns a live DOM list. Copying it keeps the result fixed when the
    // document is edited later.
    Vector result = new Vector(nodes.getLength());
    for (int i = 0; i < nodes.getLength(); i++)
      result.addElement(nodes.item(i));
    return result;
  }

  /** Nearest ancestor with the given (prefixed) tag name, or null. */
  public static XMLElement getParentOfType(XMLElement element, String tag)
  {
    // The walk stops at the first non-element node, which is the document node. A top-level
    // element therefore gives null.
    for (Node n = element.getParentNode(); n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode())
    {
      if (tag.equals(n.getNodeName()))
        return (XMLElement)n;
    }
    return null;
  }

  /** 2 for the element itself and 2 for each enclosing element of its name: 2 for a top item, 4 for an item in it. */
  public static int getNestingLevel(XMLElement element)
  {
    int level = 2;
    // Every ancestor with the same name counts, even one that is not directly nested. An item
    // inside an item inside an item gives 6.
    for (Node n = element.getParentNode(); n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode())
      if (element.getNodeName().equals(n.getNodeName()))
        level += 2;
    return level;
  }

  /** A book element, with the prefix the document element uses for it. */
  public static XMLElement createXDOBBElement(XMLDocument doc, String name)
  {
    // The prefix is null when the document element does not declare the book namespace. The
    // element then gets the bare name, still in that namespace.
    String prefix = doc.getDocumentElement().lookupPrefix(XDOBB_NAMESPACE);
    Element e = doc.createElementNS(XDOBB_NAMESPACE, prefix == null ? name : prefix + ":" + name);
    return (XMLElement)e;
  }

  public static void writeXMLToFile(XMLDocument doc, String path) throws IOException
  {
    OutputStream out = new FileOutputStream(path);
    try
    {
      // The stream is closed even when printing fails.
      doc.print(out);
    }
    finally
    {
      out.close();
    }
  }

  /** @return path of the new file, named prefix + random + ".xml" in dir */
  public static String writeXMLToRandomFile(String dir, XMLDocument doc, String prefix) throws IOException
  {
    String path = PDFUtil.getUniqueRandomFilename(prefix, ".xml", dir);
    writeXMLToFile(doc, path);
    return path;
  }
}
