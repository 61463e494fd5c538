/*
 * Encrypts a one-page document with PDFSecurityUtil at two encryption levels, checks each result
 * with qpdf, then decrypts it with PDFSecurityUtil. Each round checks the algorithm, the
 * permissions, the page text and an annotation string. A wrong owner password must make decrypt
 * return false.
 */
package oracle.xdo.common.pdf.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 *  Encrypting a document with the pdf-security properties and decrypting it again.
 */
public class PDFSecurityUtilTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private boolean encrypt(File in, File out, Properties props) throws Exception
  {
    // The output stream is closed after encrypt so that the file is complete before qpdf reads it.
    OutputStream os = new FileOutputStream(out);
    boolean done = new PDFSecurityUtil(new FileInputStream(in), os).encrypt(props);
    os.close();
    return done;
  }

  private boolean decrypt(File in, File out, String user, String owner) throws Exception
  {
    OutputStream os = new FileOutputStream(out);
    // Like encrypt above, but with the given user and owner passwords passed to decrypt.
    boolean done = new PDFSecurityUtil(new FileInputStream(in), os).decrypt(user, owner);
    os.close();
    return done;
  }

  @Test
  public void encryptsWithAesOrRc4AndDecryptsWithBothPasswords() throws Exception
  {
    File in = tmp.newFile();
    java.nio.file.Files.write(in.toPath(), SamplePDF.objects(
      "<< /Type /Catalog /Pages 2 0 R >>",
      "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
      "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R"
        + " /Resources << /Font << /F1 5 0 R >> >> /Annots [6 0 R] >>",
      "<< /Length 44 >>\nstream\nBT /F1 24 Tf 72 700 Td (Secret \\(text\\)) Tj ET\nendstream",
      "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
      "<< /Type /Annot /Subtype /Text /Rect [0 0 10 10] /Contents (Note <1>) >>"));
    // Level "2" must show AESv2 string encryption in qpdf, and level "1" revision 3 (R = 3).
    for (String level: new String[] { "2", "1" })
    {
      Properties props = new Properties();
      props.setProperty("pdf-security", "true");
      props.setProperty("pdf-open-password", "user");
      props.setProperty("pdf-permissions-password", "owner");
      props.setProperty("pdf-encryption-level", level);
      // The test expects "2" to allow high-resolution printing while "modify other" stays not
      // allowed.
      props.setProperty("pdf-printing-allowed", "2");
      File enc = tmp.newFile();
      assertTrue(encrypt(in, enc, props));

      String show = SamplePDF.run("qpdf", "--password=user", "--show-encryption", enc.getPath());
      assertTrue(show, show.contains(level.equals("2") ? "string encryption method: AESv2" : "R = 3"));
      assertTrue(show, show.contains("print high resolution: allowed") && show.contains("modify other: not allowed"));
      File plain = tmp.newFile();
      SamplePDF.run("qpdf", "--password=user", "--decrypt", enc.getPath(), plain.getPath());
      assertTrue(SamplePDF.text(plain).contains("Secret (text)"));
      // Object 6 is the annotation, and its /Contents string with "<" and ">" must come back
      // unchanged from the encrypted file.
      assertTrue(SamplePDF.run("qpdf", "--password=user", "--show-object=6", enc.getPath()).contains("(Note <1>)"));

      File back = tmp.newFile();
      // Decrypting with the wrong owner password returns false; with the right owner password it
      // succeeds.
      assertFalse(decrypt(enc, back, "user", "wrong"));
      assertTrue(decrypt(enc, back, "user", "owner"));
      String check = SamplePDF.run("qpdf", "--check", back.getPath());
      // After decrypt, qpdf must see an unencrypted file with no warnings.
      assertTrue(check, check.contains("File is not encrypted") && !check.contains("WARNING"));
      assertTrue(SamplePDF.text(back).contains("Secret (text)"));
    }
    // without pdf-security nothing is done
    assertFalse(encrypt(in, tmp.newFile(), new Properties() {{ setProperty("pdf-open-password", "x"); }}));
  }
}
