/*
 * Converts a text file to PDF with PDFExporter and reads the result back with pdftotext. It then
 * checks both failure paths: false for an output that cannot be written, and FileNotFoundException
 * for a missing input.
 */
package oracle.xdo.common.pdf.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PDFExporterTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void convertsOfficeDocumentToPdf() throws Exception
  {
    // Fails early here if the external library is absent, before convert is tried.
    assertTrue(PDFExporter.checkLibrary());
    File in = tmp.newFile("letter.txt");
    Files.write(in.toPath(), "Quarterly letter 42".getBytes(StandardCharsets.UTF_8));
    File out = new File(tmp.getRoot(), "letter.pdf");
    assertTrue(new PDFExporter().convert(in.getPath(), out.getPath(), 120000));

    Process p = new ProcessBuilder("pdftotext", out.getPath(), "-").redirectErrorStream(true).start();
    // The output is read fully before waitFor, and error output is merged into the same text for
    // the assertion message.
    String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    p.waitFor();
    assertTrue(text, text.contains("Quarterly letter 42"));
  }

  @Test
  public void failedConversionAndMissingInput() throws Exception
  {
    File in = tmp.newFile("broken.txt");
    File out = new File(tmp.getRoot(), "no-such-dir/out.pdf");
    // The output folder does not exist, so convert must report failure by returning false rather
    // than by throwing.
    assertFalse(new PDFExporter().convert(in.getPath(), out.getPath(), 120000));
    try {
      new PDFExporter().convert(new File(tmp.getRoot(), "missing.doc").getPath(), out.getPath(), 1000);
      // Reached only if no exception came, and it then fails the test.
      assertTrue(false);
    } catch (FileNotFoundException expected) {
    }
  }
}
