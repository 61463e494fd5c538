/*
 * Writes meta.xml with the product name from MetaInfo as the generator and the time of the call as
 * the creation date. The root element reuses the namespace list shared with ContentXml, which
 * declares office and meta among others.
 */
package oracle.xdo.flowgenerator.odt;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.ZipEntry;

import oracle.xdo.common.MetaInfo;
import oracle.xdo.generator.util.XMLEscape;
import oracle.xdo.generator.util.ZIPWriter;

/**
 * meta.xml: the generator and the creation time.
 */
public class MetaXml {

  public static final String PATH = "meta.xml";

  public void outputTo(ZIPWriter out) throws IOException {
    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    // The pattern has no zone designator, so the time is formatted in UTC rather than the server's
    // default zone.
    fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
    out.putNextEntry(new ZipEntry(PATH));
    out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    out.print("<office:document-meta" + ContentXml.NAMESPACES + "><office:meta>");
    out.print("<meta:generator>" +
              XMLEscape.escape(MetaInfo.getProduct()) +
              "</meta:generator>");
    out.print("<meta:creation-date>" + fmt.format(new Date()) + "</meta:creation-date>");
    out.print("</office:meta></office:document-meta>");
    out.closeEntry();
  }
}
