/*
 * Replaces Helvetica with the DejaVu Sans TrueType file in two ways. The first uses main with an
 * XML configuration file; the second uses setConfig on a document encrypted by PDFSecurityUtil.
 * pdffonts must show the new font and no Helvetica, and the text must still be extractable.
 */
package oracle.xdo.common.pdf.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 *  Replacing a standard font by an embedded TrueType font named in a configuration file.
 */
public class PDFFontSubstituterTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void embedsTheConfiguredTrueTypeFont() throws Exception
  {
    String ttf = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
    // On machines without this font file the test is skipped rather than failed.
    Assume.assumeTrue(new File(ttf).isFile());
    File in = SamplePDF.file(tmp.newFile(), new String[] { "--object-streams=generate" }, "Substituted text");
    File cfg = tmp.newFile("xdo.cfg");
    // The configuration maps the font family Helvetica to the TrueType file at ttf.
    Files.write(cfg.toPath(), ("<config xmlns=\"http://xmlns.oracle.com/oxp/config/\"><fonts>"
      + "<font family=\"Helvetica\"><truetype path=\"" + ttf + "\"/></font></fonts></config>").getBytes("UTF-8"));
    File out = tmp.newFile();

    // The arguments are "-config" with its file, then the input and the output.
    PDFFontSubstituter.main(new String[] { "-config", cfg.getPath(), in.getPath(), out.getPath() });

    String check = SamplePDF.run("qpdf", "--check", out.getPath());
    assertFalse(check, check.contains("WARNING"));
    String fonts = SamplePDF.run("pdffonts", out.getPath());
    // (?s) lets .* cross line breaks, so the pattern finds a row showing type TrueType, encoding
    // WinAnsi and embedded "yes" anywhere in the table.
    assertTrue(fonts, fonts.contains("DejaVu Sans") && fonts.matches("(?s).*TrueType\\s+WinAnsi\\s+yes.*"));
    assertFalse(fonts, fonts.contains("Helvetica"));
    assertTrue(SamplePDF.text(out).contains("Substituted text"));
  }

  @Test
  public void substitutesInADocumentThisLibraryEncrypted() throws Exception
  {
    String ttf = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
    Assume.assumeTrue(new File(ttf).isFile());
    File in = SamplePDF.file(tmp.newFile(), null, "Locked text");
    File enc = tmp.newFile();
    java.util.Properties props = new java.util.Properties();
    props.setProperty("pdf-security", "true");
    props.setProperty("pdf-open-password", "user");
    props.setProperty("pdf-permissions-password", "owner");
    // Produces an encrypted input; both passwords are handed to the substituter below.
    assertTrue(new PDFSecurityUtil(in.getPath(), enc.getPath()).encrypt(props));
    File out = tmp.newFile();

    PDFFontSubstituter sub = new PDFFontSubstituter(enc.getPath());
    sub.setConfig("pdf-open-password", "user");
    sub.setConfig("pdf-permissions-password", "owner");
    // The same mapping as the XML file, as a key: "font-substitute." plus the family name, with
    // the value "truetype." plus the path.
    sub.setConfig("font-substitute.Helvetica", "truetype." + ttf);
    // The calls run in order: process does the substitution, outputTo writes the result, and close
    // comes last.
    sub.process();
    sub.outputTo(out.getPath());
    sub.close();

    // The tools get the user password, so the checks also work when the output is still encrypted.
    String fonts = SamplePDF.run("pdffonts", "-upw", "user", out.getPath());
    assertTrue(fonts, fonts.contains("DejaVu Sans") && !fonts.contains("Helvetica"));
    assertTrue(SamplePDF.run("pdftotext", "-upw", "user", out.getPath(), "-").contains("Locked text"));
  }
}
