/*
 * Renders a one-item XSL-FO list to ODT through FOProcessorTest.generate and reads content.xml
 * from the zip. It checks that the label "1." and the body text land in one paragraph, that no
 * bullet list level is written, and that the list style has an empty number format and a 24pt left
 * margin. That margin matches the list block's provisional-distance-between-starts.
 */
package oracle.xdo.flowgenerator.odt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

import org.junit.Test;

import oracle.xdo.template.FOProcessor;
import oracle.xdo.template.FOProcessorTest;

public class ListRenderFoLabelTest
{
  /** An FO list item's label is its own text: the ODT list style adds no bullet, and keeps the indent. */
  @Test
  public void foLabelGetsNoBulletOfTheListStyle() throws Exception
  {
    // The FO has a 300pt page with a 20pt margin and one list item, whose label block is "1." and
    // whose body is "Alpha point".
    String fo = "<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'><fo:layout-master-set>"
      + "<fo:simple-page-master master-name='p' page-width='300pt' page-height='300pt' margin='20pt'><fo:region-body/>"
      + "</fo:simple-page-master></fo:layout-master-set><fo:page-sequence master-reference='p'><fo:flow flow-name='xsl-region-body'>"
      + "<fo:list-block provisional-distance-between-starts='24pt'><fo:list-item><fo:list-item-label end-indent='label-end()'>"
      + "<fo:block>1.</fo:block></fo:list-item-label><fo:list-item-body start-indent='body-start()'><fo:block>Alpha point</fo:block>"
      + "</fo:list-item-body></fo:list-item></fo:list-block></fo:flow></fo:page-sequence></fo:root>";
    ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(FOProcessorTest.generate(fo, FOProcessor.FORMAT_ODT)));
    while (!zip.getNextEntry().getName().equals("content.xml"));
    String xml = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
    // The label, a space and the body must be one text run.
    assertTrue(xml, xml.contains(">1. Alpha point<"));
    assertFalse(xml, xml.contains("text:list-level-style-bullet"));
    // The empty num-format means the list style adds no number or bullet of its own. The zero text
    // indent with a 24pt margin keeps the body's indent.
    assertTrue(xml, xml.contains("style:num-format=\"\"") && xml.contains("fo:text-indent=\"0pt\" fo:margin-left=\"24pt\""));
  }
}
