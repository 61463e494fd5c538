/*
 * Checks that FlowPagedHTMLGenerator resolves page numbers in footers. Each loop pass builds a
 * footer with the current page number and a total-pages chunk, then starts a page holding body
 * text.
 */
package oracle.xdo.generator.pseudo;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import oracle.xdo.flowgenerator.PageInfo;
import oracle.xdo.flowgenerator.chunks.TotalNumberOfPages;

public class FlowHTMLGeneratorPageNumberTest
{
  /** Each page's footer shows its page number and the page count. */
  @Test
  public void footersShowPageNumberAndCount() throws Exception
  {
    FlowPagedHTMLGenerator gen = new FlowPagedHTMLGenerator();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    gen.open(out);
    for (int i = 0; i < 2; i++)
    {
      gen.startFooter();
      gen.drawText("Page ");
      gen.addPageNumber();
      gen.drawText(" of ");
      // The total is only known after the last page, yet the first footer must also show 2.
      gen.addChunk(new TotalNumberOfPages());
      gen.endFooter();
      gen.newPage(new PageInfo());
      gen.drawText("Body");
    }
    gen.close();
    // Stripping tags lets the footer pieces read as one phrase even if they sit in separate
    // elements.
    String html = out.toString("UTF-8").replaceAll("<[^>]*>", "");
    assertTrue(html, html.contains("Page 1 of 2") && html.contains("Page 2 of 2"));
  }
}
