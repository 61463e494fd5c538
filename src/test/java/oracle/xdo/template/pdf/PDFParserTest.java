/*
 * Round-trips PDF files through PDFParser and PDFWriter and checks the output with the qpdf tool
 * and by extracting its text. Each test builds input with the SamplePDF helpers or by editing
 * their bytes, parses it with default storage or with a named storage class and the temp folder
 * path, and writes it to a fresh temp file.
 */
package oracle.xdo.template.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

import oracle.xdo.common.pdf.util.SamplePDF;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 *  Object-text parsing and writing: files qpdf reshaped (object and cross reference streams,
 *  linearized, incrementally updated) and a damaged one come back as valid PDFs with their text.
 */
public class PDFParserTest
{
  /**
   * Each test gets its own folder, removed afterwards; every input and output file lives in it.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Parses in, optionally with a storage class name and the temp folder path, then writes the
   * parser's content to a new file and returns that file.
   */
  private File roundTrip(File in, String storage) throws Exception
  {
    PDFParser parser;
    FileInputStream fin = new FileInputStream(in);
    try
    {
      parser = storage == null ? new PDFParser(fin)
        : new PDFParser(fin, storage, tmp.getRoot().getPath());
    } finally
    {
      // The input is closed as soon as the parser is built, so the writer works only from what the
      // parser has already taken in.
      fin.close();
    }
    File out = tmp.newFile();
    OutputStream os = new FileOutputStream(out);
    new PDFWriter(parser).generatePDF(os);
    os.close();
    return out;
  }

  @Test
  public void roundTripKeepsDocument() throws Exception
  {
    // Three input shapes (plain, object streams, linearized) times two storages give six round
    // trips.
    String[][] variants = { {}, { "--object-streams=generate" }, { "--linearize" } };
    for (String[] options: variants)
      for (String storage: new String[] { null, "oracle.xdo.template.pdf.util.ScalableHashtable" })
      {
        File out = roundTrip(SamplePDF.file(tmp.newFile(), options, "alpha", "beta"), storage);
        String check = SamplePDF.run("qpdf", "--check", out.getPath());
        // Any qpdf warning fails the test, and the text must keep alpha before beta.
        assertFalse(check, check.contains("WARNING"));
        String text = SamplePDF.text(out);
        assertTrue(text, text.indexOf("alpha") >= 0 && text.indexOf("beta") > text.indexOf("alpha"));
      }
  }

  @Test
  public void objectStreamsBecomePlainObjects() throws Exception
  {
    File in = SamplePDF.file(tmp.newFile(), new String[] { "--object-streams=generate" }, "x");
    PDFParser parser = new PDFParser(new FileInputStream(in));
    // The root object is kept as complete text, from its object header through endobj, with CRLF
    // line ends.
    String catalog = (String)parser.getObjectStorage().get(parser.getRootKey());
    assertTrue(catalog, catalog.startsWith(parser.getRootKey() + " 0 obj\r\n<<"));
    assertTrue(catalog, catalog.endsWith("\r\nendobj\r\n") && catalog.contains("/Pages"));
    // No stored object is an object stream or a cross-reference stream: their contents come back
    // as plain objects.
    for (Object text: parser.getObjectStorage().values())
      assertFalse(String.valueOf(text), ((String)text).contains("/ObjStm") || ((String)text).contains("/XRef"));
    // Object numbers and allocation flags are parallel lists, and entry 0 is free.
    assertEquals(parser.getObjectNumbers().size(), parser.getAllocFlags().size());
    assertEquals("f", parser.getAllocFlags().elementAt(0));
  }

  @Test
  public void incrementalUpdateReplacesObjects() throws Exception
  {
    String s = new String(SamplePDF.pages("old text"), "ISO-8859-1");
    // Reads the old cross-reference offset: the text after "startxref" and its newline, 10
    // characters in all, up to %%EOF.
    int prev = Integer.parseInt(s.substring(s.lastIndexOf("startxref") + 10, s.lastIndexOf("%%EOF")).trim());
    String content = "BT /F1 24 Tf 72 700 Td (new text) Tj ET";
    StringBuffer b = new StringBuffer(s);
    int off = b.length();
    // Appends a new object 5 whose stream shows new text; the old text must then be gone, so the
    // later definition has to win.
    b.append("5 0 obj\n<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream\nendobj\n");
    int xref = b.length();
    // The update section lists free object 0 and object 5 at its byte offset padded to 10 digits,
    // and its trailer links to the earlier section through /Prev.
    b.append("xref\n0 1\n0000000000 65535 f \n5 1\n" + String.format("%010d", off) + " 00000 n \n"
             + "trailer\n<< /Size 6 /Root 1 0 R /Prev " + prev + " >>\nstartxref\n" + xref + "\n%%EOF\n");
    File in = tmp.newFile();
    java.nio.file.Files.write(in.toPath(), b.toString().getBytes("ISO-8859-1"));
    String text = SamplePDF.text(roundTrip(in, null));
    assertTrue(text, text.contains("new text") && !text.contains("old text"));
  }

  @Test
  public void damagedCrossReferenceIsRebuiltByScanning() throws Exception
  {
    byte[] pdf = SamplePDF.pages("scanned");
    String s = new String(pdf, "ISO-8859-1");
    // shift every object so the xref offsets are all wrong, and break startxref
    s = s.replace("%PDF-1.4\n", "%PDF-1.4\n% padding padding\n").replace("startxref\n", "startxref\n9");
    File in = tmp.newFile();
    java.nio.file.Files.write(in.toPath(), s.getBytes("ISO-8859-1"));
    File out = roundTrip(in, null);
    // Only the extracted text is asserted; the output of this check is not inspected.
    SamplePDF.run("qpdf", "--check", out.getPath());
    assertTrue(SamplePDF.text(out).contains("scanned"));
  }

  @Test
  public void encryptedFileKeepsItsEncryption() throws Exception
  {
    // Encrypts with 128-bit AES and both a user and an owner password.
    File in = SamplePDF.file(tmp.newFile(), new String[] { "--encrypt", "user", "owner", "128", "--use-aes=y", "--" }, "secret");
    PDFParser parser = new PDFParser(new FileInputStream(in));
    assertTrue(parser.isEncrypted());
    assertNotNull(parser.getFileID());
    // After the round trip qpdf must still decrypt the output with the user password and find the
    // text.
    File out = roundTrip(in, null);
    String dec = tmp.newFile().getPath();
    SamplePDF.run("qpdf", "--password=user", "--decrypt", out.getPath(), dec);
    assertTrue(SamplePDF.text(new File(dec)).contains("secret"));
  }

  /** A stream dictionary ending in a hex string right before ">>", with a wrong /Length. */
  @Test
  public void hexStringAtTheEndOfAStreamDictionary() throws Exception
  {
    String content = "BT /F1 24 Tf 72 700 Td (hex end) Tj ET";
    File in = tmp.newFile();
    // The five objects refer to one another as 1 to 5 in the order listed; in the last one the hex
    // string <41> closes right into the dictionary's >>.
    java.nio.file.Files.write(in.toPath(), SamplePDF.objects(
      "<< /Type /Catalog /Pages 2 0 R >>",
      "<< /Type /Pages /Kids [4 0 R] /Count 1 >>",
      "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
      "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 5 0 R /Resources << /Font << /F1 3 0 R >> >> >>",
      "<< /Length 99 /Tag <41>>>\nstream\n" + content + "\nendstream"));
    File out = roundTrip(in, null);
    String check = SamplePDF.run("qpdf", "--check", out.getPath());
    assertFalse(check, check.contains("WARNING"));
    assertTrue(SamplePDF.text(out).contains("hex end"));
  }
}
