/*
 * Writes the styles.xml entry of the ZIP output. It writes a fixed office:styles block with a
 * default paragraph style, then whatever the shared StyleManager holds. Callers add styles through
 * getStyles() before outputTo().
 */
package oracle.xdo.flowgenerator.odt;

import java.io.IOException;
import java.util.zip.ZipEntry;

import oracle.xdo.generator.util.ZIPWriter;

/**
 * styles.xml: the default styles, the page layouts, the master pages (with their headers and
 * footers) and the automatic styles that headers and footers use.
 */
public class StylesXml {

  public static final String PATH = "styles.xml";

  /**
   * Styles added here through getStyles() before outputTo() end up in this entry.
   */
  private StyleManager mStyles = new StyleManager("M");

  public StyleManager getStyles() {
    return mStyles;
  }

  public void outputTo(ZIPWriter out) throws IOException {
    out.putNextEntry(new ZipEntry(PATH));
    out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    out.print("<office:document-styles" + ContentXml.NAMESPACES + ">");
    out.print("<office:styles>" +
              "<style:default-style style:family=\"paragraph\">" +
              "<style:paragraph-properties fo:margin-top=\"0pt\" fo:margin-bottom=\"0pt\"/>" +
              "<style:text-properties fo:font-family=\"Times New Roman\" fo:font-size=\"12pt\"/>" +
              "</style:default-style>" +
              "<style:style style:name=\"Standard\" style:family=\"paragraph\"/>" +
              "</office:styles>");
    // Automatic styles go between office:styles and office:master-styles, the order the
    // OpenDocument schema gives the children of office:document-styles.
    mStyles.writeAutomaticStyles(out);
    out.print("<office:master-styles>");
    mStyles.writeMasterPages(out);
    out.print("</office:master-styles></office:document-styles>");
    out.closeEntry();
  }
}
