/*
 * Writes the parser's objects out as a complete PDF. It writes the header, then each object whose
 * alloc flag is "n" and whose text is not empty, in the order of the parser's number list. Next
 * come a new cross reference table covering numbers 0 to the highest one, a trailer with /Root,
 * /Info, /Encrypt and /ID, and startxref. Offsets are tracked by counting bytes as they are
 * written, since ISO-8859-1 gives one byte per character.
 */
package oracle.xdo.template.pdf;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.Vector;

/**
 *  Writes the objects of a PDFParser as a PDF: header, every object in use (String or byte[]
 *  texts) in object number order, a fresh cross reference table and the trailer with /Root,
 *  /Info, /Encrypt and /ID.
 */
public class PDFWriter
{
  private PDFParser mParser;

  public PDFWriter(PDFParser parser)
  {
    mParser = parser;
  }

  public boolean generatePDF(OutputStream out) throws IOException
  {
    generate(out);
    return true;
  }

  /**
   *  changed: the document is a changed one; the second part of its /ID is made new.
   */
  public void generate(OutputStream out, boolean changed) throws IOException
  {
    // When changed, only the second half of the /ID is replaced; the first half is kept from the
    // parser when it has one.
    generate(out, changed ? newFileID()[1] : null);
  }

  public void generate(OutputStream out) throws IOException
  {
    generate(out, (String)null);
  }

  private void generate(OutputStream out, String newID) throws IOException
  {
    Hashtable storage = mParser.getObjectStorage();
    Vector numbers = mParser.getObjectNumbers();
    Vector reuse = mParser.getReuseNumbers();
    Vector flags = mParser.getAllocFlags();

    // Table size is the highest object number plus one, and at least 1 so entry 0 exists; for
    // example, numbers {1, 5, 3} give size 6.
    int size = 1;
    for (int i = 0; i < numbers.size(); i++)
      size = Math.max(size, ((Integer)numbers.elementAt(i)).intValue() + 1);
    long[] offsets = new long[size];
    int[] gens = new int[size];

    long pos = write(out, "%PDF-" + mParser.getVersion() + "\r\n%\u00e2\u00e3\u00cf\u00d3\r\n");
    for (int i = 0; i < numbers.size(); i++)
    {
      int n = ((Integer)numbers.elementAt(i)).intValue();
      // Object 0 and entries not flagged "n" are skipped, so they end up as free entries in the
      // table.
      if (n == 0 || !"n".equals(flags.elementAt(i)))
        continue;
      Object obj = storage.get(numbers.elementAt(i));
      // String texts are encoded as ISO-8859-1 so the byte count matches the character count and
      // pos stays exact.
      byte[] bytes = obj instanceof byte[] ? (byte[])obj
        : obj == null ? null : ((String)obj).getBytes("ISO-8859-1");
      if (bytes == null || bytes.length == 0)
        continue;
      // An offset of 0 marks an object as not written; the header makes every real offset greater
      // than 0.
      offsets[n] = pos;
      gens[n] = ((Integer)reuse.elementAt(i)).intValue();
      out.write(bytes);
      pos += bytes.length;
      // A CRLF is added when an object does not end in a newline, so the next object starts on its
      // own line; those bytes also advance pos.
      if (bytes[bytes.length - 1] != '\n')
        pos += write(out, "\r\n");
    }

    StringBuffer xref = new StringBuffer("xref\r\n0 " + size + "\r\n");
    for (int n = 0; n < size; n++)
    {
      // A written object gets a 10-digit offset and a 5-digit generation, so offset 15 with
      // generation 0 gives "0000000015 00000 n".
      if (offsets[n] > 0)
        xref.append(String.format("%010d %05d n\r\n", offsets[n], gens[n]));
      else
        xref.append(n == 0 ? "0000000000 65535 f\r\n" : "0000000000 00001 f\r\n");
    }
    StringBuffer trailer = new StringBuffer("trailer\r\n<< /Size " + size);
    trailer.append(" /Root ").append(mParser.getRootKey()).append(' ')
      .append(generation(mParser.getRootKey())).append(" R");
    // /Info is listed only if that object was actually written.
    if (mParser.getInfoKey() != null && offsets[mParser.getInfoKey().intValue()] > 0)
      trailer.append(" /Info ").append(mParser.getInfoKey()).append(' ')
        .append(generation(mParser.getInfoKey())).append(" R");
    if (mParser.isEncrypted())
      trailer.append(" /Encrypt ").append(mParser.getEncryptValue());
    String[] id = mParser.getFileID();
    if (id == null)
      id = newFileID();
    else if (newID != null)
      id = new String[] { id[0], newID };
    trailer.append(" /ID [<").append(id[0]).append("> <").append(id[1]).append(">] >>\r\n");
    write(out, xref.toString());
    write(out, trailer.toString());
    // pos stopped at the end of the objects, so it is the byte offset of "xref".
    write(out, "startxref\r\n" + pos + "\r\n%%EOF\r\n");
    out.flush();
  }

  private int generation(Integer key)
  {
    // The generation is the reuse number at the key's index in the number list, or 0 when the key
    // is absent.
    int i = mParser.getObjectNumbers().indexOf(key);
    return i < 0 ? 0 : ((Integer)mParser.getReuseNumbers().elementAt(i)).intValue();
  }

  private static String[] newFileID()
  {
    try
    {
      // MD5 yields 16 bytes, which become 32 hex characters; a fresh ID uses the same value for
      // both halves.
      byte[] d = MessageDigest.getInstance("MD5")
        .digest((System.currentTimeMillis() + "_" + Math.random()).getBytes("ISO-8859-1"));
      StringBuffer hex = new StringBuffer();
      for (byte b: d)
        hex.append(String.format("%02x", b & 0xff));
      return new String[] { hex.toString(), hex.toString() };
    } catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  private static long write(OutputStream out, String s) throws IOException
  {
    byte[] b = s.getBytes("ISO-8859-1");
    out.write(b);
    return b.length;
  }
}
