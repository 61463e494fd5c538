package oracle.xdo.common.pdf.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assume;

/**
 *  Test input: small PDFs written here, and the qpdf / pdftotext tools that reshape and check them.
 */
public class SamplePDF
{
  /** A PDF with one page per text, each showing its text in Helvetica. */
  public static byte[] pages(String... texts) throws IOException
  {
    int n = texts.length;
    List<String> objs = new ArrayList<String>();
    objs.add("<< /Type /Catalog /Pages 2 0 R >>");
    StringBuffer kids = new StringBuffer();
    for (int i = 0; i < n; i++)
      kids.append(4 + 2 * i).append(" 0 R ");
    objs.add("<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>");
    objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
    for (int i = 0; i < n; i++)
    {
      // Texts go into a literal string unescaped, so they must not hold unbalanced parentheses or
      // backslashes.
      String text = "BT /F1 24 Tf 72 700 Td (" + texts[i] + ") Tj ET";
      objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents " + (5 + 2 * i)
               + " 0 R /Resources << /Font << /F1 3 0 R >> >> >>");
      // /Length counts the content without the newlines around it.
      objs.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
    }
    return objects(objs.toArray(new String[0]));
  }

  /** A PDF of the given objects, numbered from 1; object 1 is the catalog. */
  public static byte[] objects(String... objs) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write("%PDF-1.4\n".getBytes("iso8859-1"));
    List<Integer> offsets = new ArrayList<Integer>();
    for (int i = 0; i < objs.length; i++)
    {
      // Offsets are byte positions, which match character counts because ISO-8859-1 writes one
      // byte per character.
      offsets.add(out.size());
      out.write(((i + 1) + " 0 obj\n" + objs[i] + "\nendobj\n").getBytes("iso8859-1"));
    }
    int xref = out.size();
    // Each xref entry is exactly 20 bytes, the space before the newline included.
    StringBuffer b = new StringBuffer("xref\n0 " + (objs.length + 1) + "\n0000000000 65535 f \n");
    for (int off: offsets)
      b.append(String.format("%010d 00000 n \n", off));
    b.append("trailer\n<< /Size " + (objs.length + 1) + " /Root 1 0 R >>\nstartxref\n" + xref
             + "\n%%EOF\n");
    out.write(b.toString().getBytes("iso8859-1"));
    return out.toByteArray();
  }

  /** Write the pages to file, then let qpdf rewrite it with the given options (when any). */
  public static File file(File file, String[] qpdfOptions, String... texts) throws Exception
  {
    // Without options the written pages are the file; otherwise qpdf rewrites a sibling .in.pdf
    // into it.
    if (qpdfOptions == null || qpdfOptions.length == 0)
    {
      Files.write(file.toPath(), pages(texts));
      return file;
    }
    File plain = new File(file.getPath() + ".in.pdf");
    Files.write(plain.toPath(), pages(texts));
    List<String> args = new ArrayList<String>(Arrays.asList(qpdfOptions));
    args.add(plain.getPath());
    args.add(file.getPath());
    run("qpdf", args.toArray(new String[0]));
    return file;
  }

  /** Run a tool; fails unless it ends well (qpdf's 3 = warnings only). Skips when not installed. */
  public static String run(String tool, String... args) throws Exception
  {
    List<String> cmd = new ArrayList<String>();
    cmd.add(tool);
    cmd.addAll(Arrays.asList(args));
    Process p;
    try
    {
      p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    } catch (IOException e)
    {
      // A tool that cannot be started skips the test instead of failing it.
      Assume.assumeNoException(tool + " is installed", e);
      return null;
    }
    // Output is read to the end before waitFor, so a full pipe cannot stall the tool.
    String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
    int rc = p.waitFor();
    // Any other non-zero exit code fails the test, with the tool's output in the message.
    if (rc != 0 && !(tool.equals("qpdf") && rc == 3))
      throw new AssertionError(cmd + " ended with " + rc + ": " + out);
    return out;
  }

  /** The text of a PDF, by pdftotext. */
  public static String text(File pdf) throws Exception
  {
    return run("pdftotext", "-layout", pdf.getPath(), "-");
  }
}
