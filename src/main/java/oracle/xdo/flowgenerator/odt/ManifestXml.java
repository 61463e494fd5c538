/*
 * Collects manifest:file-entry elements while the parts and images are stored, and writes them to
 * META-INF/manifest.xml in outputTo. Entries added after outputTo are not written, so every image
 * must be stored before the manifest is output. Paths and media types are escaped before they go
 * into the attributes.
 */
package oracle.xdo.flowgenerator.odt;

import java.io.IOException;
import java.util.zip.ZipEntry;

import oracle.xdo.generator.util.XMLEscape;
import oracle.xdo.generator.util.ZIPWriter;

/**
 * META-INF/manifest.xml: the list of the package's entries and their media types.
 */
public class ManifestXml {

  private StringBuilder mEntries = new StringBuilder();

  public void addFileEntry(String mediaType, String path) {
    mEntries.append("<manifest:file-entry manifest:full-path=\"").append(XMLEscape.escape(path))
      .append("\" manifest:media-type=\"").append(XMLEscape.escape(mediaType)).append('"');
    // Only the entry for "/", the package itself, also gets the version attribute that the root
    // element carries.
    if ("/".equals(path))
      mEntries.append(" manifest:version=\"1.2\"");
    mEntries.append("/>");
  }

  /**
   * The argument only selects the overload: the part's class supplies the PATH, and the instance
   * is not used.
   */
  public void addFileEntry(ContentXml part) {
    addFileEntry("text/xml", ContentXml.PATH);
  }

  public void addFileEntry(StylesXml part) {
    addFileEntry("text/xml", StylesXml.PATH);
  }

  public void addFileEntry(MetaXml part) {
    addFileEntry("text/xml", MetaXml.PATH);
  }

  public void addFileEntry(SettingsXml part) {
    addFileEntry("text/xml", SettingsXml.PATH);
  }

  public void outputTo(ZIPWriter out) throws IOException {
    out.putNextEntry(new ZipEntry("META-INF/manifest.xml"));
    out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    out.print("<manifest:manifest" +
              " xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\"" +
              " manifest:version=\"1.2\">");
    out.print(mEntries.toString());
    out.print("</manifest:manifest>");
    out.closeEntry();
  }
}
