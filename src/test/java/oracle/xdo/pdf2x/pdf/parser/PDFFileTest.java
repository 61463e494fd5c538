/*
 * Builds a one-page PDF in memory, writing the catalog, page tree, page, content stream, font and
 * info objects with an exact xref table. The tests then read it with PDFFile in several forms.
 * Damaged forms move the objects away from their recorded offsets or cut off the cross reference.
 * Other forms come from qpdf, which rewrites the file into object and xref streams or encrypts it.
 * checkDocument is the shared check: it walks from the root to the page's content, font and the
 * info title. Parts that need the qpdf program are skipped through Assume when it cannot be run.
 */
package oracle.xdo.pdf2x.pdf.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.xdo.pdf2x.pdf.parser.objects.PDFArray;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFDictionary;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFNumber;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFStream;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFString;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 *  Reads PDF files written by hand and by qpdf: xref table, xref and object streams, a damaged
 *  cross reference, and encrypted files.
 */
public class PDFFileTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The parentheses inside the shown text are escaped, so the literal tests string escapes within
   * stream data.
   */
  static final String TEXT = "BT /F1 24 Tf 72 700 Td (Hello \\(parsed\\)) Tj ET";

  /** A one-page PDF with an xref table; junk is put after the header without fixing offsets. */
  static byte[] handWritten(String junk) throws IOException
  {
    // Entry i becomes object i + 1. Object 6 is the info dictionary, and its title is a hex string
    // with a FEFF byte-order mark that checkDocument expects to read as "Parse".
    String[] objs = {
      "<< /Type /Catalog /Pages 2 0 R >>",
      "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
      "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R"
        + " /Resources << /Font << /F1 5 0 R >> >> >>",
      "<< /Length " + TEXT.length() + " >>\nstream\n" + TEXT + "\nendstream",
      "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
      "<< /Title <FEFF00500061007200730065> >>" };
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // iso8859-1 turns each char into one byte, so the byte offsets recorded below equal char
    // positions. The second line is a comment with high bytes.
    out.write("%PDF-1.4\n%\u00e2\u00e3\n".getBytes("iso8859-1"));
    List<Integer> offsets = new ArrayList<Integer>();
    for (int i = 0; i < objs.length; i++)
    {
      // The offset is taken before "N 0 obj" is written, so each xref entry points at the object
      // header.
      offsets.add(out.size());
      out.write(((i + 1) + " 0 obj\n" + objs[i] + "\nendobj\n").getBytes("iso8859-1"));
    }
    int xref = out.size();
    // The subsection covers objects 0 to 6. Entry 0 is the free head with generation 65535. Each
    // "%010d 00000 n \n" entry is exactly 20 bytes, as the xref table format requires.
    StringBuffer b = new StringBuffer("xref\n0 " + (objs.length + 1) + "\n0000000000 65535 f \n");
    for (int off: offsets)
      b.append(String.format("%010d 00000 n \n", off));
    b.append("trailer\n<< /Size " + (objs.length + 1) + " /Root 1 0 R /Info 6 0 R >>\nstartxref\n"
             + xref + "\n%%EOF\n");
    out.write(b.toString().getBytes("iso8859-1"));
    byte[] pdf = out.toByteArray();
    // With no junk, the offsets, xref table and startxref are all consistent.
    if (junk.length() == 0) return pdf;
    String s = new String(pdf, "iso8859-1");
    // The junk goes after the header and before object 1, while the xref and startxref still hold
    // the old offsets. Every recorded position then lands junk.length() bytes before its object.
    int at = s.indexOf("1 0 obj");
    return (s.substring(0, at) + junk + s.substring(at)).getBytes("iso8859-1");
  }

  static void checkDocument(PDFFile file) throws IOException
  {
    PDFDictionary pages = (PDFDictionary)file.getRoot().get("/Pages", true);
    assertEquals(1, ((PDFNumber)pages.get("/Count", true)).getIntValue());
    PDFDictionary page = (PDFDictionary)((PDFArray)pages.get("/Kids", true)).elemetAt(0, true);
    PDFStream content = (PDFStream)page.get("/Contents", true);
    // trim allows for whitespace around the decoded stream data.
    assertEquals(TEXT, new String(content.getDecodedData(), "iso8859-1").trim());
    PDFDictionary font = (PDFDictionary)((PDFDictionary)((PDFDictionary)page.get("/Resources", true))
                                        .get("/Font", true)).get("/F1", true);
    assertEquals("/Helvetica", font.get("/BaseFont", true).toString());
    assertEquals("Parse", ((PDFString)file.getInfo().get("/Title", true)).getValue());
  }

  private File write(String name, byte[] data) throws IOException
  {
    File f = new File(tmp.getRoot(), name);
    Files.write(f.toPath(), data);
    return f;
  }

  static void qpdf(String... args) throws Exception
  {
    List<String> cmd = new ArrayList<String>();
    cmd.add("qpdf");
    for (String a: args) cmd.add(a);
    // Merging stderr into stdout puts all of qpdf's messages in the failure text. The output is
    // read to the end before waitFor, so a full pipe cannot block the process.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    int rc = p.waitFor();
    // 3 = success with warnings
    assertTrue("qpdf " + cmd + ": " + out, rc == 0 || rc == 3);
  }

  static boolean haveQpdf()
  {
    try
    {
      // Any failure to start qpdf counts as not installed, so the qpdf-dependent parts are skipped
      // instead of failing.
      return new ProcessBuilder("qpdf", "--version").start().waitFor() == 0;
    } catch (Exception e)
    {
      return false;
    }
  }

  @Test
  public void readsXrefTableXrefStreamAndObjectStreams() throws Exception
  {
    File plain = write("plain.pdf", handWritten(""));
    PDFFile file = new PDFFile(plain.getPath(), null);
    checkDocument(file);
    // The count matches the trailer /Size of 7, which includes free entry 0.
    assertEquals(7, file.getNumberOfObjects());
    file.close();

    // Everything after this needs qpdf. The plain-file part above still runs without it.
    Assume.assumeTrue("qpdf is installed", haveQpdf());
    File packed = new File(tmp.getRoot(), "packed.pdf");
    qpdf("--object-streams=generate", "--compress-streams=y", "--recompress-flate",
         plain.getPath(), packed.getPath());
    String raw = new String(Files.readAllBytes(packed.toPath()), "iso8859-1");
    // The raw bytes must hold an object stream and an xref stream and no classic xref table, so
    // the second read goes through the stream paths.
    assertTrue(raw.contains("/ObjStm") && raw.contains("/XRef") && !raw.contains("\nxref"));
    checkDocument(new PDFFile(packed.getPath(), null));
  }

  @Test
  public void damagedCrossReferenceIsRebuiltByScanning() throws Exception
  {
    // every xref offset is 40 bytes off
    File shifted = write("shifted.pdf", handWritten("% forty bytes of junk before objects .\n"));
    // Every xref offset points too early, and the document must still be read in full.
    checkDocument(new PDFFile(shifted.getPath(), null));

    // cross reference and trailer cut off
    String s = new String(handWritten(""), "iso8859-1");
    // The first "xref" in the text is the table keyword, so cutting there drops the table, the
    // trailer and startxref. getRoot must still give the catalog, though no trailer names it.
    File cut = write("cut.pdf", s.substring(0, s.indexOf("xref")).getBytes("iso8859-1"));
    PDFFile file = new PDFFile(cut.getPath(), null);
    assertEquals("/Catalog", file.getRoot().get("/Type", true).toString());
    PDFDictionary pages = (PDFDictionary)file.getRoot().get("/Pages", true);
    assertEquals(1, ((PDFNumber)pages.get("/Count", true)).getIntValue());

    // Five bytes with no PDF header and no objects must be rejected with an IOException.
    File notPdf = write("not.pdf", "hello".getBytes());
    try
    {
      new PDFFile(notPdf.getPath(), null);
      fail("not a PDF");
    } catch (IOException expected)
    {
    }
  }

  @Test
  public void opensFilesEncryptedByQpdf() throws Exception
  {
    Assume.assumeTrue("qpdf is installed", haveQpdf());
    File plain = write("plain.pdf", handWritten(""));
    // The three modes are 40-bit RC4, 128-bit RC4 and 128-bit AES.
    String[][] modes = { { "40" }, { "128", "--use-aes=n" }, { "128", "--use-aes=y" } };
    for (String[] mode: modes)
    {
      // Mode length and last option give distinct names: enc140.pdf, enc2--use-aes=n.pdf and
      // enc2--use-aes=y.pdf.
      File enc = new File(tmp.getRoot(), "enc" + mode.length + mode[mode.length - 1] + ".pdf");
      List<String> args = new ArrayList<String>();
      // This flag lets qpdf write the older RC4 modes. "--" ends the encryption options before the
      // input and output paths.
      args.add("--allow-weak-crypto");
      args.add("--encrypt");
      args.add("upw");
      args.add("opw");
      for (String m: mode) args.add(m);
      args.add("--");
      args.add(plain.getPath());
      args.add(enc.getPath());
      qpdf(args.toArray(new String[0]));

      // Both the user and the owner password must open the file.
      for (String pw: new String[] { "upw", "opw" })
      {
        Properties props = new Properties();
        props.setProperty("pdf-open-password", pw);
        PDFFile file = new PDFFile(enc.getPath(), props);
        checkDocument(file);
      }
      try
      {
        // Without a password the user password "upw" is not supplied, so opening must fail with
        // GeneralSecurityException rather than a plain IOException.
        new PDFFile(enc.getPath(), null);
        fail("opened without the password: " + enc);
      } catch (GeneralSecurityException expected)
      {
      }
    }
  }

  /** Encrypted with object streams and a wrong startxref: the scan indexes them once the key is known. */
  @Test
  public void rebuildsEncryptedFileWithObjectStreams() throws Exception
  {
    Assume.assumeTrue("qpdf is installed", haveQpdf());
    File plain = write("plain.pdf", handWritten(""));
    File enc = new File(tmp.getRoot(), "encstm.pdf");
    qpdf("--object-streams=generate", "--encrypt", "upw", "opw", "128", "--use-aes=y", "--",
         plain.getPath(), enc.getPath());
    String s = new String(Files.readAllBytes(enc.toPath()), "iso8859-1");
    // Adding 10 skips "startxref" and its newline. The real offset is replaced by 1, so the file
    // can only be read by rebuilding its cross reference.
    int at = s.lastIndexOf("startxref") + 10;
    File damaged = write("damaged.pdf", (s.substring(0, at) + "1\n%%EOF\n").getBytes("iso8859-1"));
    Properties props = new Properties();
    props.setProperty("pdf-open-password", "upw");
    checkDocument(new PDFFile(damaged.getPath(), props));
  }
}
