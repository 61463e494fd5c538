/*
 * Builds a single-item FO list, renders it to HTML through FOProcessorTest's generate helper, and
 * checks that the label text and the first block of the body come out next to each other in the
 * text.
 */
package oracle.xdo.template.fo.area;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import oracle.xdo.template.FOProcessor;
import oracle.xdo.template.FOProcessorTest;

public class ListItemFlowLabelTest
{
  /** In flow output a list item's label and the first paragraph of its body share a line. */
  @Test
  public void labelAndBodyShareAParagraph() throws Exception
  {
    // The label sets end-indent to label-end() and the body sets start-indent to body-start(),
    // which is the usual pairing that places the label beside the body instead of above it.
    String fo = "<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'><fo:layout-master-set>"
      + "<fo:simple-page-master master-name='p' page-width='300pt' page-height='300pt' margin='20pt'><fo:region-body/>"
      + "</fo:simple-page-master></fo:layout-master-set><fo:page-sequence master-reference='p'><fo:flow flow-name='xsl-region-body'>"
      + "<fo:list-block><fo:list-item><fo:list-item-label end-indent='label-end()'><fo:block>1.</fo:block></fo:list-item-label>"
      + "<fo:list-item-body start-indent='body-start()'><fo:block>Alpha</fo:block></fo:list-item-body>"
      + "</fo:list-item></fo:list-block></fo:flow></fo:page-sequence></fo:root>";
    // The regex removes every tag and keeps only the text, so "1. Alpha" is found only when the
    // label and the body text are separated by exactly one space, with no block boundary between
    // them.
    String html = new String(FOProcessorTest.generate(fo, FOProcessor.FORMAT_HTML), StandardCharsets.UTF_8).replaceAll("<[^>]*>", "");
    assertTrue(html, html.contains("1. Alpha"));
  }
}
