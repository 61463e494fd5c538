/*
 * Writes settings.xml with an empty office:settings element; its root element reuses the namespace
 * declarations of ContentXml.
 */
package oracle.xdo.flowgenerator.odt;

import java.io.IOException;
import java.util.zip.ZipEntry;

import oracle.xdo.generator.util.ZIPWriter;

/**
 * settings.xml: no application settings, so readers use their defaults.
 */
public class SettingsXml {

  public static final String PATH = "settings.xml";

  public void outputTo(ZIPWriter out) throws IOException {
    out.putNextEntry(new ZipEntry(PATH));
    out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    out.print("<office:document-settings" + ContentXml.NAMESPACES +
              "><office:settings/></office:document-settings>");
    out.closeEntry();
  }
}
