/*
 * Generates PDF/UA and PDF/A from a one-block XSL-FO document. The PDF/UA output must carry the
 * structure tree root and mark info of tagged PDF. The PDF/A run has no TrueType font, so it must
 * fail with a message naming the Helvetica family and must not leave its output file behind.
 */
package oracle.xdo.template;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import oracle.xdo.XDOException;

import org.junit.Test;

public class FOProcessorPdfuaPdfaTest
{
  static final String FO = "<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'><fo:layout-master-set>"
    + "<fo:simple-page-master master-name='p'><fo:region-body margin='1in'/></fo:simple-page-master></fo:layout-master-set>"
    + "<fo:page-sequence master-reference='p'><fo:flow flow-name='xsl-region-body'><fo:block>Hello</fo:block>"
    + "</fo:flow></fo:page-sequence></fo:root>";

  /**
   * No template is set: the FO document itself is the data, and each test sets its own output.
   */
  static FOProcessor processor(byte format)
  {
    FOProcessor p = new FOProcessor();
    p.setData(new ByteArrayInputStream(FO.getBytes(StandardCharsets.UTF_8)));
    p.setOutputFormat(format);
    return p;
  }

  @Test
  public void pdfuaIsTaggedPdf() throws Exception
  {
    FOProcessor p = processor(FOProcessor.FORMAT_PDFUA);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    p.setOutput(out);
    p.generate();
    String pdf = out.toString("ISO-8859-1");
    assertTrue(pdf.contains("/StructTreeRoot") && pdf.contains("/MarkInfo"));
  }

  @Test
  public void pdfaWithoutTrueTypeFontNamesTheFontAndLeavesNoFile() throws Exception
  {
    // createTempFile creates the file, so the final check shows that the failed generate removed
    // it.
    File f = File.createTempFile("fopdfa", ".pdf");
    FOProcessor p = processor(FOProcessor.FORMAT_PDFA);
    p.setOutput(f.getPath());
    try
    {
      p.generate();
      fail();
    }
    catch (XDOException e)
    {
      // The message is also the assertion text, so a failing check shows what was thrown.
      assertTrue(e.getMessage(), e.getMessage().contains("font family Helvetica"));
    }
    assertFalse(f.exists());
  }
}
