/*
 * Collects the body markup of content.xml in a temporary stream that renderers fill through
 * getOutput, and gathers the automatic styles it uses in a StyleManager whose names have an empty
 * prefix. outputTo then writes the whole entry into the zip: XML declaration, root element with
 * the shared namespace list, automatic styles, and finally the buffered body inside office:body
 * and office:text. Every style has to be added before outputTo runs, because the styles are
 * written ahead of the body.
 */
package oracle.xdo.flowgenerator.odt;

import java.io.IOException;
import java.util.zip.ZipEntry;

import oracle.xdo.common.io.TmpOutputStream;
import oracle.xdo.generator.util.ZIPWriter;

/**
 * content.xml: the document body, collected in a temporary stream while the flow is rendered,
 * and the automatic styles it uses.
 */
public class ContentXml {

  public static final String PATH = "content.xml";

  /**
   * Namespace declarations of the document parts.
   */
  static final String NAMESPACES =
    " xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\"" +
    " xmlns:style=\"urn:oasis:names:tc:opendocument:xmlns:style:1.0\"" +
    " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\"" +
    " xmlns:table=\"urn:oasis:names:tc:opendocument:xmlns:table:1.0\"" +
    " xmlns:draw=\"urn:oasis:names:tc:opendocument:xmlns:drawing:1.0\"" +
    " xmlns:fo=\"urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0\"" +
    " xmlns:xlink=\"http://www.w3.org/1999/xlink\"" +
    " xmlns:dc=\"http://purl.org/dc/elements/1.1/\"" +
    " xmlns:meta=\"urn:oasis:names:tc:opendocument:xmlns:meta:1.0\"" +
    " xmlns:svg=\"urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0\"" +
    " office:version=\"1.2\"";

  private TmpOutputStream mOutput = new TmpOutputStream();
  private StyleManager mStyles = new StyleManager("");

  public TmpOutputStream getOutput() {
    return mOutput;
  }

  public StyleManager getStyleManager() {
    return mStyles;
  }

  public void outputTo(ZIPWriter out) throws IOException {
    out.putNextEntry(new ZipEntry(PATH));
    out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    out.print("<office:document-content" + NAMESPACES + ">");
    // The automatic styles come before office:body, so they can only be written here, once
    // rendering has finished and every style the body refers to is known.
    mStyles.writeAutomaticStyles(out);
    out.print("<office:body><office:text>");
    mOutput.outputTo(out);
    out.print("</office:text></office:body></office:document-content>");
    out.closeEntry();
    mOutput.close();
  }
}
