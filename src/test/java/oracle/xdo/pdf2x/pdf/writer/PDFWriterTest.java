/*
 * write assembles the same document on a PDFWriter each time: root, page tree, page, content
 * stream, font, a separate length object and info. It then closes the writer and requires that no
 * errors were recorded. check puts a written file through three consumers. qpdf --check must find
 * no errors. qpdf must decrypt it to uncompressed QDF, where the content text and font appear
 * literally. PDFFile must read it back to the same content, title and producer. Each test varies
 * only the writer properties and the security object, and is skipped when qpdf cannot run.
 */
package oracle.xdo.pdf2x.pdf.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.xdo.common.pdf.filter.DeflateFilter;
import oracle.xdo.common.security.PDFPermissions;
import oracle.xdo.common.security.PDFStandardSecurity;
import oracle.xdo.pdf2x.pdf.parser.PDFFile;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFArray;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFDictionary;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFNumber;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFRef;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFStream;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFString;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 *  Builds a one-page PDF from objects and writes it with PDFWriter: plain, with object streams,
 *  and encrypted (RC4 40 and 128 bit, AES 128). qpdf checks each file and decrypts it with the
 *  password; PDFFile reads it back.
 */
public class PDFWriterTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static final String TEXT = "BT /F1 24 Tf 72 700 Td (Written \\(1\\)) Tj ET";
  private static final String FILE_ID = "00112233445566778899AABBCCDDEEFF";

  /**
   * Entries are key and value pairs, with values written as PDF syntax such as "2 0 R". An odd
   * count fails at entries[i + 1].
   */
  private static PDFDictionary dict(int objNo, String... entries)
  {
    PDFDictionary d = new PDFDictionary();
    d.setObjectNo(objNo);
    d.setGenerationNo(0);
    for (int i = 0; i < entries.length; i += 2)
      d.put(entries[i], entries[i + 1]);
    return d;
  }

  private File write(String name, PDFWriterProps props, PDFStandardSecurity security)
    throws Exception
  {
    File f = new File(tmp.getRoot(), name);
    OutputStream os = new FileOutputStream(f);
    PDFWriter writer = new PDFWriter(os, props);
    // A null security writes an unencrypted file.
    writer.setSecurity(security);

    writer.setRoot(dict(1, "/Type", "/Catalog", "/Pages", "2 0 R"));
    writer.addObject(dict(2, "/Type", "/Pages", "/Kids", "[3 0 R]", "/Count", "1"));
    writer.addObject(dict(3, "/Type", "/Page", "/Parent", "2 0 R", "/MediaBox", "[0 0 612 792]",
                          "/Contents", "4 0 R", "/Resources", "<< /Font << /F1 5 0 R >> >>"));
    // The content is deflated and its /Length refers to object 6, a number created as 0 below.
    // qpdf --check reports stream errors, so the file passes only if the stream length in the
    // output is correct.
    PDFStream content = new PDFStream(dict(4, "/Filter", "/FlateDecode", "/Length", "6 0 R"),
                                      DeflateFilter.deflate(TEXT.getBytes("iso8859-1")));
    writer.addObject(content);
    writer.addObject(dict(5, "/Type", "/Font", "/Subtype", "/Type1", "/BaseFont", "/Helvetica"));
    PDFNumber length = new PDFNumber("0");
    length.setObjectNo(6);
    length.setGenerationNo(0);
    writer.addObject(length);
    PDFDictionary info = dict(7, "/Producer", "(pdf2x writer test)");
    // The title is a hex string, which check expects to read back as "Written".
    info.put("/Title", new PDFString("<FEFF005700720069007400740065006E>"));
    writer.setInfo(info);
    // The writer is closed before the stream it writes to, and only then are its collected errors
    // checked.
    writer.close();
    os.close();
    assertTrue(writer.getErrors().toString(), writer.getErrors().isEmpty());
    return f;
  }

  private static String qpdf(String... args) throws Exception
  {
    List<String> cmd = new ArrayList<String>();
    cmd.add("qpdf");
    for (String a: args) cmd.add(a);
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    // Unlike the accepted warning exit code elsewhere, any nonzero exit fails here.
    assertEquals("qpdf " + cmd + ": " + out, 0, p.waitFor());
    return out;
  }

  private void check(File pdf, String password) throws Exception
  {
    // An empty --password= is given for unencrypted files.
    String pw = "--password=" + (password == null ? "" : password);
    String out = qpdf(pw, "--check", pdf.getPath());
    assertTrue(out, out.contains("No syntax or stream encoding errors found"));

    File plain = new File(pdf.getPath() + ".plain.pdf");
    // --qdf with object streams disabled writes uncompressed objects, so the text and "/BaseFont
    // /Helvetica" can be found by plain string search.
    qpdf(pw, "--decrypt", "--qdf", "--object-streams=disable", pdf.getPath(), plain.getPath());
    String text = new String(Files.readAllBytes(plain.toPath()), "iso8859-1");
    assertTrue(text, text.contains(TEXT) && text.contains("/BaseFont /Helvetica"));

    Properties props = new Properties();
    if (password != null) props.setProperty("pdf-open-password", password);
    PDFFile file = new PDFFile(pdf.getPath(), props);
    PDFDictionary pages = (PDFDictionary)file.getRoot().get("/Pages", true);
    PDFObject page = ((PDFArray)pages.get("/Kids", true)).elemetAt(0, true);
    assertEquals(TEXT, new String(((PDFStream)page.get("/Contents", true)).getDecodedData(), "iso8859-1"));
    assertEquals("Written", ((PDFString)file.getInfo().get("/Title", true)).getValue());
    assertEquals("pdf2x writer test", ((PDFString)file.getInfo().get("/Producer", true)).getValue());
  }

  private static boolean haveQpdf()
  {
    try
    {
      return new ProcessBuilder("qpdf", "--version").start().waitFor() == 0;
    } catch (Exception e)
    {
      return false;
    }
  }

  @Test
  public void writesPlainAndObjectStreamFiles() throws Exception
  {
    Assume.assumeTrue("qpdf is installed", haveQpdf());
    check(write("plain.pdf", new PDFWriterProps(), null), null);

    PDFWriterProps props = new PDFWriterProps();
    props.setProperty("pdf-use-xref-stream", "true");
    props.setProperty("pdf-use-object-stream", "true");
    // Each object stream is limited to 2 objects. The raw file must then show object and xref
    // streams and no classic xref table.
    props.setProperty("pdf-max-objects-in-stream", "2");
    File packed = write("packed.pdf", props, null);
    String raw = new String(Files.readAllBytes(packed.toPath()), "iso8859-1");
    assertTrue(raw.contains("/ObjStm") && raw.contains("/Type /XRef") && !raw.contains("\r\nxref"));
    check(packed, null);
  }

  @Test
  public void writesEncryptedFilesQpdfDecrypts() throws Exception
  {
    Assume.assumeTrue("qpdf is installed", haveQpdf());
    byte[] id = new byte[16];
    // Each hex pair of FILE_ID becomes one byte. For example, "FF" parses to 255 and is cast to
    // -1.
    for (int i = 0; i < 16; i++) id[i] = (byte)Integer.parseInt(FILE_ID.substring(2 * i, 2 * i + 2), 16);
    // Columns are the revision (checked as "R ="), the key length in bits, the algorithm, and the
    // permissions (checked as "P =").
    int[][] levels = {
      { 2, 40, PDFStandardSecurity.ALGORITHM_RC4, PDFPermissions.get40BitPermissions(false, true, true, true) },
      { 3, 128, PDFStandardSecurity.ALGORITHM_RC4, PDFPermissions.get128BitPermissions(2, 0, false, true) },
      { 4, 128, PDFStandardSecurity.ALGORITHM_AES, PDFPermissions.get128BitPermissions(1, 4, true, true) } };
    for (int[] l: levels)
    {
      PDFWriterProps props = new PDFWriterProps();
      props.setProperty("pdf-fileid", FILE_ID);
      // Only revision 4 also uses xref and object streams, so encrypted object streams are covered
      // with AES.
      if (l[0] == 4)
      {
        props.setProperty("pdf-use-xref-stream", "true");
        props.setProperty("pdf-use-object-stream", "true");
      }
      PDFStandardSecurity sec = new PDFStandardSecurity("user", "owner", id, l[0], l[3], l[1], true, l[2]);
      File f = write("enc" + l[0] + ".pdf", props, sec);
      String raw = new String(Files.readAllBytes(f.toPath()), "iso8859-1");
      // At revision 4, the font dictionary sits inside an encrypted object stream, so "Helvetica"
      // must not appear in the raw bytes. At the other revisions it stays a plain dictionary, and
      // names are not encrypted.
      assertTrue(!raw.contains("Helvetica") || l[0] != 4);   // object streams are encrypted too
      // Both the user and the owner password must pass every check.
      check(f, "user");
      check(f, "owner");
      String show = qpdf("--password=user", "--show-encryption", f.getPath());
      assertTrue(show, show.contains("R = " + l[0]) && show.contains("P = " + l[3]));
    }
  }
}
