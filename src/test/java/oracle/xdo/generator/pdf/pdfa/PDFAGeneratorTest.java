/*
 * Writes PDF/A files through PDFAGenerator and inspects them with qpdf and pdftotext, run as
 * external processes. One test checks the markers a PDF/A-2B file carries: header version, XMP
 * part and conformance, output intent and CIDSet. The other checks that a gray ICC output profile
 * turns RGB colour calls into gray operators.
 */
package oracle.xdo.generator.pdf.pdfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import oracle.xdo.common.font.TrueTypeFont;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PDFAGeneratorTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static String run(String... cmd) throws Exception
  {
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    InputStream in = p.getInputStream();
    byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) > 0; )
      out.write(buf, 0, n);
    p.waitFor();
    // ISO-8859-1 maps every byte to one char, so binary stream bytes in qpdf's output do not break
    // the string matching.
    return out.toString("ISO-8859-1") + "\nexit=" + p.exitValue();
  }

  /**
   * PDF/A-2B: version 1.7 header, XMP metadata naming the part and conformance, an sRGB
   * output intent, and only embedded fonts (the standard Type 1 names are not registered, so
   * the TrueType font stands in), with CIDSet.
   */
  @Test
  public void pdfa2b() throws Exception
  {
    File pdf = tmp.newFile("a.pdf");
    PDFAGenerator gen = new PDFAGenerator();
    Properties props = new Properties();
    props.setProperty("pdfa-version", "PDF/A-2B");
    props.setProperty("pdf-document-title", "Archive");
    // The *.* wildcard registers the file for every style of the family.
    props.setProperty("font.DejaVu.*.*", "truetype./usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
    gen.setProperties(props);
    gen.open(pdf.getPath());
    gen.newPage();
    assertTrue(gen.getFont("Helvetica", 0, 12f).getBaseFont() instanceof TrueTypeFont);
    gen.setFont(gen.getFont("Helvetica", 0, 12f));
    gen.setTextPosition(72f, 72f);
    gen.drawText("Archived text");
    gen.close();

    byte[] bytes = Files.readAllBytes(pdf.toPath());
    // The first eight bytes of the file are its version header.
    assertEquals("%PDF-1.7", new String(bytes, 0, 8, "ISO-8859-1"));
    String check = run("qpdf", "--check", pdf.getPath());
    assertTrue(check, check.endsWith("exit=0") && !check.contains("WARNING"));
    String qdf = run("qpdf", "--qdf", "--object-streams=disable", pdf.getPath(), "-");
    assertTrue(qdf.contains("<pdfaid:part>2</pdfaid:part>"));
    assertTrue(qdf.contains("<pdfaid:conformance>B</pdfaid:conformance>"));
    // GTS_PDFA1 is the output intent subtype that PDF/A uses for all its parts, part 2 included.
    assertTrue(qdf.contains("/S /GTS_PDFA1"));
    assertTrue(qdf.contains("/CIDSet"));
    assertTrue(qdf.contains("Archive"));
    assertTrue(run("pdftotext", pdf.getPath(), "-").contains("Archived text"));
  }

  /** With a gray output profile, colours are given as gray levels. */
  @Test
  public void grayOutputIntent() throws Exception
  {
    File icc = tmp.newFile("gray.icc");
    // Java's built-in gray profile is written to a file, because the property takes a path.
    Files.write(icc.toPath(), ICC_Profile.getInstance(ColorSpace.CS_GRAY).getData());
    File pdf = tmp.newFile("g.pdf");
    PDFAGenerator gen = new PDFAGenerator();
    Properties props = new Properties();
    props.setProperty("pdfa-icc-profile-data", icc.getPath());
    props.setProperty("pdfa-icc-profile-info", "Gray");
    gen.setProperties(props);
    gen.open(pdf.getPath());
    gen.newPage();
    gen.setColor(255, 255, 255);
    gen.fillRect(10f, 10f, 20f, 20f);
    gen.close();

    String qdf = run("qpdf", "--qdf", "--object-streams=disable", pdf.getPath(), "-");
    // /N 1 is the component count of the embedded profile stream: one channel.
    assertTrue(qdf.contains("/N 1"));
    // White (255,255,255) becomes gray level 1 for both fill (g) and stroke (G), and no RGB fill
    // operator remains.
    assertTrue(qdf, qdf.matches("(?s).*\\n1 g 1 G\\r?\\n.*"));
    assertTrue(!qdf.contains(" rg"));
  }
}
