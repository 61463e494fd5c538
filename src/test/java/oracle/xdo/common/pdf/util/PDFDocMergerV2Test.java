/*
 * Merges one readable input, one that needs a user password and one encrypted with an empty user
 * password. It checks that processSkippingEncrypted leaves out only the file it cannot open and
 * returns that file's position.
 */
package oracle.xdo.common.pdf.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 *  The merger that skips documents it can not open and tells which.
 */
public class PDFDocMergerV2Test
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void skipsEncryptedInputsAndReportsWhere() throws Exception
  {
    File a = SamplePDF.file(tmp.newFile(), null, "first");
    // With these qpdf-style options the file opens only with the user password "user".
    File locked = SamplePDF.file(tmp.newFile(), new String[] { "--encrypt", "user", "owner", "128", "--use-aes=y", "--" }, "locked");
    File open = SamplePDF.file(tmp.newFile(), new String[] { "--encrypt", "", "owner", "128", "--use-aes=y", "--" }, "open");
    File out = tmp.newFile();
    PDFDocMergerV2 merger = new PDFDocMergerV2(new File[] { a, locked, open }, out);
    Integer[] skipped = merger.processSkippingEncrypted();

    // Positions count from zero, so 1 is the locked second input. The empty-password file is still
    // merged.
    assertArrayEquals(new Integer[] { 1 }, skipped);
    String text = SamplePDF.text(out);
    assertTrue(text, text.contains("first") && text.contains("open") && !text.contains("locked"));
  }
}
