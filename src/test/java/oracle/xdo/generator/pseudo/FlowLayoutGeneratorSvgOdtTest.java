/*
 * Renders an XSL-FO document to ODT through FOProcessorTest's generate helper and unzips the
 * result into a map from entry name to text. It checks that an SVG island and a DVT chart both
 * became SVG pictures, each framed at its instream-foreign-object's width and height. It also
 * checks that the SVG media type is listed in the manifest.
 */
package oracle.xdo.generator.pseudo;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.xdo.template.FOProcessor;
import oracle.xdo.template.FOProcessorTest;

import org.junit.Test;

public class FlowLayoutGeneratorSvgOdtTest
{
  @Test
  public void odtHasTheSvgAndChartOfTheFoAtTheirSize() throws Exception
  {
    String fo = "<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'><fo:layout-master-set>"
      + "<fo:simple-page-master master-name='p'><fo:region-body margin='1in'/></fo:simple-page-master></fo:layout-master-set>"
      + "<fo:page-sequence master-reference='p'><fo:flow flow-name='xsl-region-body'><fo:block>"
      + "<fo:instream-foreign-object width='144pt' height='72pt'><svg xmlns='http://www.w3.org/2000/svg' width='144' height='72'>"
      + "<rect width='144' height='72' fill='blue'/></svg></fo:instream-foreign-object></fo:block>"
      + "<fo:block><fo:instream-foreign-object content-type='application/dvt' width='300pt' height='200pt'>"
      + "<Graph graphType='BAR_VERT_CLUST'/></fo:instream-foreign-object></fo:block></fo:flow></fo:page-sequence></fo:root>";
    HashMap<String, String> parts = new HashMap<String, String>();
    ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(FOProcessorTest.generate(fo, FOProcessor.FORMAT_ODT)));
    // On a ZipInputStream, readAllBytes reads only the current entry, so each part's text is
    // stored under its own name.
    for (ZipEntry e; (e = in.getNextEntry()) != null;)
      parts.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
    String content = parts.get("content.xml");
    // The order matters: the SVG's frame comes before the chart's. [^>]* keeps each size on the
    // element directly before its draw:image.
    assertTrue(content, content.matches("(?s).*svg:width=\"144pt\" svg:height=\"72pt\"[^>]*><draw:image xlink:href=\"Pictures/image1.svg\""
      + ".*svg:width=\"300pt\" svg:height=\"200pt\"[^>]*><draw:image xlink:href=\"Pictures/image2.svg\".*"));
    assertTrue(parts.get("Pictures/image1.svg"), parts.get("Pictures/image1.svg").contains("<rect"));
    assertTrue(parts.get("META-INF/manifest.xml").contains("\"image/svg+xml\""));
  }
}
