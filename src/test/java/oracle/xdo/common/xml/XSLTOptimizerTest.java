/*
 * Checks that XSLTOptimizer, a SAX1 DocumentHandler filter, cuts runs of plain result markup out
 * of a stylesheet into an XSLTSectionCollection, leaving numbered placeholder elements. It then
 * checks that XSLTMerger replays those sections into the same event stream as the untouched
 * stylesheet. Writer turns SAX1 events into text so whole streams can be compared, and parse feeds
 * a string through XDOSAXParser to any handler.
 */
package oracle.xdo.common.xml;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.HandlerBase;
import org.xml.sax.SAXException;

public class XSLTOptimizerTest {
  /** Writes SAX1 events as markup. */
  private static class Writer extends HandlerBase {
    StringBuilder sb = new StringBuilder();

    /**
     * Attributes are written in list order without escaping, which is enough to compare two
     * streams from the same parser.
     */
    public void startElement(String name, AttributeList atts) {
      sb.append('<').append(name);
      for (int i = 0; i < atts.getLength(); i++)
        sb.append(' ').append(atts.getName(i)).append("=\"").append(atts.getValue(i)).append('"');
      sb.append('>');
    }

    public void endElement(String name) {
      sb.append("</").append(name).append('>');
    }

    public void characters(char[] ch, int start, int length) {
      sb.append(ch, start, length);
    }
  }

  private static final String XSL = "<xsl:stylesheet xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
    + " xmlns:fo='http://www.w3.org/1999/XSL/Format'><xsl:template match='/'><fo:root>"
    + "<fo:block font-size='10pt'>Title <fo:inline>bold</fo:inline></fo:block>"
    + "<xsl:for-each select='ROW'><fo:block>Name: <xsl:value-of select='NAME'/></fo:block></xsl:for-each>"
    + "<fo:block color='{COLOR}'>dyn</fo:block>"
    + "</fo:root></xsl:template></xsl:stylesheet>";

  private static void parse(String xml, DocumentHandler handler) throws Exception {
    XDOSAXParser parser = new XDOSAXParser(null);
    parser.setDocumentHandler(handler);
    parser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  /** The job: plain result markup is cut out into numbered sections and the merger puts it back in place. */
  @Test
  public void sectionsReplayToTheOriginal() throws Exception {
    Writer original = new Writer();
    parse(XSL, original);

    XSLTSectionCollection sections = new XSLTSectionCollection();
    Writer optimized = new Writer();
    // The optimizer sits between parser and writer, forwarding events and filling the collection
    // as it goes.
    parse(XSL, new XSLTOptimizer(optimized, sections));
    String opt = optimized.sb.toString();
    // three runs of plain markup: before the loop, and in the loop before and after the value
    assertEquals(3, sections.getStartSize());
    // Each placeholder is named by its run's index and is empty; the markup lives only in the
    // collection. xsl:for-each and xsl:value-of stay in place, so data-driven output still comes
    // from the stylesheet.
    assertTrue(opt, opt.contains("<fo:root><_0><xsl:for-each select=\"ROW\"><_1><xsl:value-of select=\"NAME\">"
                                 + "</xsl:value-of></_1><_2></_2></xsl:for-each>"));
    // an element with a {...} attribute stays in the stylesheet
    assertTrue(opt, opt.contains("<fo:block color=\"{COLOR}\">dyn</fo:block>"));

    Writer merged = new Writer();
    // The merger swaps each placeholder for its stored section. Equality with the original proves
    // nothing was lost or reordered.
    parse(opt, new XSLTMerger(merged, sections));
    assertEquals(original.sb.toString(), merged.sb.toString());
  }

  /** xsl:text with output escaping disabled is refused. */
  @Test(expected = SAXException.class)
  public void refusesDisabledEscaping() throws Exception {
    // The one-argument constructor takes no collection; the refusal surfaces as a SAXException
    // from the parse itself.
    parse("<xsl:stylesheet xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:template match='/'>"
          + "<xsl:text disable-output-escaping='yes'>&lt;</xsl:text></xsl:template></xsl:stylesheet>",
          new XSLTOptimizer(new Writer()));
  }
}
