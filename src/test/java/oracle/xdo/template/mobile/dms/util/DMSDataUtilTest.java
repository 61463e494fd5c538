/*
 * Checks the unit, text and value helpers: pixel lengths at 0.75pt and 96 pixels per inch, whole
 * doubles shown without decimals, and line splitting. It also covers lists of values formatted
 * into an XML document and a stream copy that must pass a write failure on.
 */
package oracle.xdo.template.mobile.dms.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;

import oracle.xdo.template.mobile.dms.common.IData;
import oracle.xdo.template.mobile.dms.common.internal.DMSNumberFormatter;
import oracle.xml.parser.v2.XMLDocument;

import org.junit.Test;
import org.w3c.dom.NodeList;

/**
 * The measure, text and list-of-values helpers the renderers use.
 */
public class DMSDataUtilTest
{
  @Test
  public void convertsMeasuresAndSplitsText()
  {
    // Only the pixel token of a compound value is converted; none and the color pass through.
    assertEquals("36.0pt none #000000", DMSDataUtil.convertCompoundMeasure("48px none #000000"));
    assertEquals("1.0in", DMSDataUtil.getConvertedLengthFromPixels("96px", "in"));
    assertEquals("36.0pt", DMSDataUtil.getConvertedLengthFromPixels("48px", "pt"));
    assertEquals("11", DMSDataUtil.formatDoubleZeroDecimal("11.0"));
    // Both \n and \r\n end a line, and the empty line between two breaks is kept as an empty
    // string.
    assertEquals(Arrays.asList("a", "b", "", "c"), DMSDataUtil.splitLines("a\nb\r\n\r\nc"));
  }

  @Test
  public void formatsListsOfValues()
  {
    // FM9,990.00 gives grouping and two decimals, so 7 shows as 7.00.
    XMLDocument doc = DMSDataUtil.createFormattedLOVsDocument(Arrays.asList("1234.5", "7"),
      new DMSNumberFormatter("FM9,990.00", "oracle", Locale.US), IData.TYPE.DOUBLE);
    NodeList formatted = doc.getElementsByTagName("formatted-value");
    assertEquals("1,234.50", formatted.item(0).getTextContent());
    assertEquals("7.00", formatted.item(1).getTextContent());
    assertEquals("1,234.50", DMSDataUtil.valueToText(1234.5, new DMSNumberFormatter("FM9,990.00", "oracle", Locale.US)));
    // with no formatter a double shows its own digits
    assertEquals("0.1", DMSDataUtil.convertViewValue(0.1, IData.TYPE.DOUBLE, null));
  }

  @Test(expected = IOException.class)
  public void streamCopyThatCannotWriteFails() throws Exception
  {
    // The sink fails on its first byte, and the copy must throw that IOException rather than
    // swallow it.
    DMSDataUtil.convertInputStreamToOutputStream(new ByteArrayInputStream(new byte[] { 1, 2 }), new OutputStream()
    {
      public void write(int b) throws IOException
      {
        throw new IOException("No space left on device");
      }
    });
  }
}
