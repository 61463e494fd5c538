package oracle.xdo.template;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

import org.junit.Test;

public class FOProcessorTest
{
  static final String XSL =
    "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
    + " xmlns:fo='http://www.w3.org/1999/XSL/Format'>"
    + "<xsl:template match='/'><fo:root>"
    + "<fo:layout-master-set><fo:simple-page-master master-name='A4' page-width='210mm' page-height='297mm' margin='20mm'>"
    + "<fo:region-body margin-top='15mm'/><fo:region-before extent='10mm'/></fo:simple-page-master></fo:layout-master-set>"
    + "<fo:page-sequence master-reference='A4'>"
    + "<fo:static-content flow-name='xsl-region-before'><fo:block>Page <fo:page-number/> of <fo:page-number-citation ref-id='end'/></fo:block></fo:static-content>"
    + "<fo:flow flow-name='xsl-region-body'>"
    + "<fo:block font-size='16pt' font-weight='bold' space-after='6pt'><xsl:value-of select='/orders/title'/></fo:block>"
    + "<xsl:for-each select='/orders/order'><fo:block>Order <xsl:value-of select='@id'/> for <fo:inline font-style='italic'><xsl:value-of select='customer'/></fo:inline></fo:block></xsl:for-each>"
    + "<fo:list-block><fo:list-item><fo:list-item-label end-indent='label-end()'><fo:block>*</fo:block></fo:list-item-label>"
    + "<fo:list-item-body start-indent='body-start()'><fo:block>Listed item</fo:block></fo:list-item-body></fo:list-item></fo:list-block>"
    + "<fo:block break-before='page' id='end'>Closing words</fo:block>"
    + "</fo:flow></fo:page-sequence></fo:root></xsl:template></xsl:stylesheet>";

  static byte[] data(int orders)
  {
    StringBuffer sb = new StringBuffer("<orders><title>Order Report</title>");
    for (int i = 1; i <= orders; i++)
      sb.append("<order id='").append(i).append("'><customer>Customer ").append(i).append("</customer></order>");
    return sb.append("</orders>").toString().getBytes(StandardCharsets.UTF_8);
  }

  static byte[] run(byte format, int orders) throws Exception
  {
    FOProcessor p = new FOProcessor();
    p.setData(new ByteArrayInputStream(data(orders)));
    p.setTemplate(new ByteArrayInputStream(XSL.getBytes(StandardCharsets.UTF_8)));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    p.setOutput(out);
    p.setOutputFormat(format);
    p.generate();
    return out.toByteArray();
  }

  static String pdfText(byte[] pdf) throws Exception
  {
    File f = File.createTempFile("fotest", ".pdf");
    try (FileOutputStream o = new FileOutputStream(f)) { o.write(pdf); }
    Process pr = new ProcessBuilder("pdftotext", "-layout", f.getPath(), "-").start();
    String text = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    pr.waitFor();
    f.delete();
    return text;
  }

  static String zipText(byte[] zip, String entry) throws Exception
  {
    ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
    for (java.util.zip.ZipEntry e; (e = in.getNextEntry()) != null;)
      if (e.getName().equals(entry))
        return new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("<[^>]*>", "");
    return "";
  }

  @Test
  public void flowFormatsGetTheSameText() throws Exception
  {
    String xlsx = zipText(run(FOProcessor.FORMAT_XLSX, 3), "xl/sharedStrings.xml");
    assertTrue(xlsx, xlsx.contains("Order Report") && xlsx.contains("Order 3 for Customer 3"));
    String odt = zipText(run(FOProcessor.FORMAT_ODT, 3), "content.xml");
    assertTrue(odt, odt.contains("Order 2 for Customer 2") && odt.contains("Listed item"));
    String html = new String(run(FOProcessor.FORMAT_HTML, 3), StandardCharsets.UTF_8).replaceAll("<[^>]*>", "");
    assertTrue(html, html.contains("Order 1 for Customer 1") && html.contains("Closing words"));
  }

  @Test
  public void xmlAndTemplateGivePdfPagesWithHeadersAndBreaks() throws Exception
  {
    String text = pdfText(run(FOProcessor.FORMAT_PDF, 60));
    assertTrue(text, text.contains("Order Report"));
    assertTrue(text, text.contains("Order 60 for Customer 60"));
    assertTrue(text, text.contains("Listed item"));
    String[] pages = text.split("\f");
    int n = 0;
    for (String p : pages)
      if (p.trim().length() > 0) n++;
    // 60 orders take two pages, the closing block starts a third
    assertEquals(3, n);
    assertTrue(text, text.contains("Page 1 of 3"));
    assertTrue(pages[2], pages[2].contains("Page 3 of 3") && pages[2].contains("Closing words"));
  }
}
