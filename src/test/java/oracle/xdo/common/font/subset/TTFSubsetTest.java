/*
 * Tests that subset DejaVu Sans for PDF through a PDFTTFSubset wrapped around a TTFTrueTypeSubset.
 * Text is passed to addString first, which records the glyphs used and returns them as hex. Only
 * after that are the font objects written, numbered on from the object number given to the
 * constructor. The FontFile2 stream is found by a regular expression, inflated and loaded again as
 * a TrueTypeFont, so its name, widths and glyph data can be compared with the source font. A
 * hand-built one-page PDF then puts the objects in a real file, plain and RC4-encrypted, for the
 * external poppler and qpdf tools to read.
 */
package oracle.xdo.common.font.subset;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import org.junit.Test;

import oracle.xdo.common.font.TrueTypeFont;
import oracle.xdo.common.security.PDFStandardSecurity;

/** Subsetting a TrueType font (fonts-dejavu-core) and writing it as PDF font objects. */
public class TTFSubsetTest {
  /**
   * All three tests load this installed font file, and the width numbers asserted in pdfObjects
   * hold only for this exact font.
   */
  private static final String DEJAVU = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";

  /**
   * Decompresses a FlateDecode (zlib) stream in one go, writing chunks of up to 8192 bytes until
   * the Inflater reports the end of the stream.
   */
  private static byte[] inflate(byte[] data) throws Exception {
    Inflater inf = new Inflater();
    inf.setInput(data);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] b = new byte[8192];
    while (!inf.finished()) {
      out.write(b, 0, inf.inflate(b));
    }
    return out.toByteArray();
  }

  /** The job: subset to the glyphs a text uses; the subset loads again with the same widths. */
  @Test
  public void subsetLoadsWithSameWidths() throws Exception {
    TrueTypeFont ttf = new TrueTypeFont(DEJAVU, 0);
    PDFTTFSubset pdf = new PDFTTFSubset(new TTFTrueTypeSubset(ttf), 10);
    // "Hello " plus A grave and the euro sign makes eight characters, so the encoded form must be
    // 8 × 4 = 32 hex digits.
    String text = "Hello \u00c0\u20ac";
    // the text comes back as glyph indexes, 4 hex digits each
    String encoded = (String) pdf.addString(text);
    assertEquals(text.length() * 4, encoded.length());
    // The first four hex digits are the glyph of 'H', so the encoding keeps the text's order, one
    // glyph per character.
    assertEquals(ttf.charToIndex('H'), Integer.parseInt(encoded.substring(0, 4), 16));

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The returned count must equal the bytes actually written, which makes it usable as an xref
    // offset step.
    long len = pdf.writeFontFile2(out);
    assertEquals(out.size(), len);
    String obj = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    // With 10 as the first number, the font file is object 13. Objects are numbered from that base
    // in the order Type0, CIDType2, FontDesc, FontFile2, ToUnicode.
    assertTrue(obj.startsWith("13 0 obj\n"));
    // Group 1 is the compressed stream length and group 2 (/Length1) is the length of the inflated
    // font. m.end() is the first byte of the stream data.
    Matcher m = Pattern.compile("/Length (\\d+) /Filter /FlateDecode /Length1 (\\d+) >>\nstream\n").matcher(obj);
    assertTrue(obj, m.find());
    // Exactly /Length bytes are taken after "stream\n", so the check also proves that /Length is
    // right.
    byte[] stream = java.util.Arrays.copyOfRange(out.toByteArray(), m.end(), m.end() + Integer.parseInt(m.group(1)));
    byte[] font = inflate(stream);
    assertEquals(Integer.parseInt(m.group(2)), font.length);
    assertTrue(font.length < new File(DEJAVU).length() / 4);

    // Reloading the subset from bytes shows that the tables written form a font the same reader
    // accepts.
    TrueTypeFont sub = new TrueTypeFont(font, 0);
    assertEquals(ttf.getFullName(), sub.getFullName());
    assertEquals(ttf.getWidth(text, 12f), sub.getWidth(text, 12f), 0f);
    // "Zebra" is mostly letters not in the text, yet its width still matches. The reloaded subset
    // therefore reports the source widths even for glyphs it carries no outline for.
    assertEquals(ttf.getWidth("Zebra", 12f), sub.getWidth("Zebra", 12f), 0f);
    assertNotNull(sub.getGlyphData(sub.charToIndex('H')));
    // Glyph 0 is the TrueType .notdef glyph, kept even though no character maps to it.
    assertNotNull(sub.getGlyphData(0));
    // glyphs of characters not used are empty; the component glyphs of a composite (A of the A grave) stay
    assertNull(sub.getGlyphData(sub.charToIndex('Z')));
    assertNotNull(sub.getGlyphData(sub.charToIndex('A')));
    // the JDK's font reader takes the subset as a font too
    java.awt.Font awt = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, new ByteArrayInputStream(font));
    assertTrue(awt.canDisplay('H'));
  }

  /** The PDF objects of the subset: numbering, widths, ToUnicode, and nothing added meaning the whole font. */
  @Test
  public void pdfObjects() throws Exception {
    TrueTypeFont ttf = new TrueTypeFont(DEJAVU, 0);
    // Base 20, so the five objects are expected as 20 to 24.
    PDFTTFSubset pdf = new PDFTTFSubset(new TTFTrueTypeSubset(ttf), 20);
    pdf.addString("AB");
    int a = ttf.charToIndex('A');
    String[] objs = new String[5];
    for (int i = 0; i < 5; i++) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      switch (i) {
      case 0: pdf.writeType0(out); break;
      case 1: pdf.writeCIDType2(out); break;
      case 2: pdf.writeFontDesc(out); break;
      case 3: pdf.writeFontFile2(out); break;
      default: pdf.writeToUnicode(out);
      }
      objs[i] = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
      // Each object must open with its own "n 0 obj" line and close with "endobj", so they can be
      // placed in a file back to back.
      assertTrue(objs[i], objs[i].startsWith((20 + i) + " 0 obj\n") && objs[i].endsWith("endobj\n"));
    }
    assertTrue(objs[0].contains("/Encoding /Identity-H /DescendantFonts [ 21 0 R ] /ToUnicode 24 0 R"));
    // The base font name is a six-capital subset tag plus '+', and the space in the name is
    // written as the PDF name escape #20.
    assertTrue(objs[0].matches("(?s).*/BaseFont /[A-Z]{6}\\+DejaVu#20Sans .*"));
    // A and B are neighbours in DejaVu Sans: one run of widths, 1401 and 1405 of 2048
    assertTrue(objs[1], objs[1].contains("/W [ " + a + " [ 684 686 ] ]"));
    // Without setGenCIDSet the descriptor has no CIDSet reference.
    assertTrue(objs[2].contains("/FontFile2 23 0 R") && !objs[2].contains("/CIDSet"));
    // The 7 skips the "stream\n" keyword and line end. The data ends before the final
    // "\nendstream".
    int start = objs[4].indexOf("stream\n") + 7;
    byte[] raw = objs[4].substring(start, objs[4].lastIndexOf("\nendstream")).getBytes(StandardCharsets.ISO_8859_1);
    String cmap = new String(inflate(raw), StandardCharsets.ISO_8859_1);
    // The CMap maps two glyphs, one per character of "AB". The glyph of A is written as four
    // uppercase hex digits and maps to U+0041.
    assertTrue(cmap, cmap.contains("2 beginbfchar\n<" + String.format("%04X", a) + "> <0041>\n"));

    // PDF/A: the CIDSet names the glyphs used
    pdf.setGenCIDSet(true);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    pdf.writeFontDesc(out);
    // The CIDSet becomes object 25, the number after the ToUnicode object (base + 5).
    assertTrue(out.toString("ISO-8859-1").contains("/CIDSet 25 0 R"));

    // a font file written before any text is the whole font (font substitution embeds it so)
    out = new ByteArrayOutputStream();
    // This is a fresh subset with base 1 and no addString call before writing.
    new PDFTTFSubset(new TTFTrueTypeSubset(ttf), 1).writeFontFile2(out);
    String whole = out.toString("ISO-8859-1");
    Matcher m = Pattern.compile("/Length (\\d+) /Filter /FlateDecode /Length1 (\\d+) >>\nstream\n").matcher(whole);
    assertTrue(m.find());
    TrueTypeFont full = new TrueTypeFont(inflate(java.util.Arrays.copyOfRange(out.toByteArray(), m.end(),
                                                 m.end() + Integer.parseInt(m.group(1)))), 0);
    // 'Z' never went through addString here, yet its glyph has outline data.
    assertNotNull(full.getGlyphData(full.charToIndex('Z')));
  }

  /** A one-page PDF whose text is set in the subset font (objects 5-9), encrypted when security is given. */
  private static byte[] pdfWithSubset(String text, PDFStandardSecurity sec, byte[] id) throws Exception {
    // Base 5, so the font objects 5 to 9 follow the four page objects written by hand.
    PDFTTFSubset sub = new PDFTTFSubset(new TTFTrueTypeSubset(new TrueTypeFont(DEJAVU, 0)), 5);
    sub.setSecurity(sec);
    // The hex glyph codes go inside <> as a PDF hex string for the Tj operator. The font is
    // selected as F1, which the page resources bind to object 5.
    byte[] content = ("BT /F1 24 Tf 72 700 Td <" + sub.addString(text) + "> Tj ET").getBytes(StandardCharsets.ISO_8859_1);
    if (sec != null) {
      // The content stream is encrypted as object 4, generation 0, because the standard security
      // handler derives each object's key from its number and generation.
      content = sec.encrypt(content, 4, 0);
    }
    ByteArrayOutputStream pdf = new ByteArrayOutputStream();
    // Offsets are collected in object-number order, so list position i holds the offset of object
    // i + 1 for the xref table.
    java.util.List<Integer> offsets = new java.util.ArrayList<Integer>();
    pdf.write("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
    String[] objs = {
      "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n",
      "2 0 obj\n<< /Type /Pages /Kids [3 0 R] /Count 1 >>\nendobj\n",
      "3 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 5 0 R >> >>"
        + " /Contents 4 0 R >>\nendobj\n",
      "4 0 obj\n<< /Length " + content.length + " >>\nstream\n" };
    for (String o : objs) {
      offsets.add(pdf.size());
      pdf.write(o.getBytes(StandardCharsets.ISO_8859_1));
    }
    pdf.write(content);
    pdf.write("\nendstream\nendobj\n".getBytes(StandardCharsets.ISO_8859_1));
    // Each offset is taken just before its object is written, so it points at that object's "n 0
    // obj" line.
    offsets.add(pdf.size()); sub.writeType0(pdf);
    offsets.add(pdf.size()); sub.writeCIDType2(pdf);
    offsets.add(pdf.size()); sub.writeFontDesc(pdf);
    offsets.add(pdf.size()); sub.writeFontFile2(pdf);
    offsets.add(pdf.size()); sub.writeToUnicode(pdf);
    StringBuffer tail = new StringBuffer();
    // /Size counts the objects plus the free entry 0.
    String trailer = "/Size " + (offsets.size() + 1) + " /Root 1 0 R";
    if (sec != null) {
      // The tail is still empty here, so pdf.size() is where object 10 will start.
      offsets.add(pdf.size());
      // This dictionary is written by hand, so its values have to agree with the settings passed
      // to PDFStandardSecurity in subsetFontInPdf.
      tail.append("10 0 obj\n<< /Filter /Standard /V 2 /R 3 /Length 128 /O <" + hex(sec.getO()) + "> /U <"
                  + hex(sec.getU()) + "> /P " + sec.getPermissions() + " >>\nendobj\n");
      trailer = "/Size " + (offsets.size() + 1) + " /Root 1 0 R /Encrypt 10 0 R /ID [<" + hex(id) + "> <" + hex(id) + ">]";
    }
    // The tail holds only ISO-8859-1 single-byte characters, so its character length equals its
    // byte length, and startxref lands just after the encrypt object.
    int xref = pdf.size() + tail.length();
    // Entry 0 is the head of the free list, with generation 65535.
    tail.append("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
    for (int o : offsets) {
      // Each entry is exactly 20 bytes: a 10-digit offset, a space, a 5-digit generation, a space,
      // "n", a space and a newline.
      tail.append(String.format("%010d 00000 n \n", o));
    }
    tail.append("trailer\n<< " + trailer + " >>\nstartxref\n" + xref + "\n%%EOF\n");
    pdf.write(tail.toString().getBytes(StandardCharsets.ISO_8859_1));
    return pdf.toByteArray();
  }

  /**
   * Masking with 0xff stops negative bytes from printing as sign-extended values. For example,
   * (byte) 0xfe gives "fe".
   */
  private static String hex(byte[] b) {
    StringBuffer sb = new StringBuffer();
    for (byte x : b) {
      sb.append(String.format("%02x", x & 0xff));
    }
    return sb.toString();
  }

  private static String run(String... cmd) throws Exception {
    // Standard error is merged into standard output, so a failing tool's message shows up as the
    // assertion text.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // All output is read before waitFor, so the child process cannot block on a full pipe.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(out, 0, p.waitFor());
    return out;
  }

  /** The subset font in a PDF page, plain and encrypted: poppler finds it embedded and reads the text back. */
  @Test
  public void subsetFontInPdf() throws Exception {
    // The Greek Omega adds a character from a third script, beyond the earlier tests.
    String text = "Hello \u00c0 \u20ac \u03a9";
    byte[] id = "0123456789abcdef".getBytes(StandardCharsets.ISO_8859_1);
    Path dir = Files.createTempDirectory("ttfsubset");
    Path plain = Files.write(dir.resolve("plain.pdf"), pdfWithSubset(text, null, id));
    Path secret = Files.write(dir.resolve("secret.pdf"), pdfWithSubset(text,
      new PDFStandardSecurity("pw", "owner", id, 3, -4, 128, true, PDFStandardSecurity.ALGORITHM_RC4), id));
    // pdffonts must list the subset-tagged name as CID TrueType with Identity-H, embedded, subset
    // and with a Unicode map.
    assertTrue(run("pdffonts", plain.toString()).matches("(?s).*[A-Z]{6}\\+DejaVu Sans +CID TrueType +Identity-H +yes yes yes .*"));
    // pdftotext writes to standard output with "-". Getting the text back depends on the ToUnicode
    // CMap, and trim drops the trailing page break.
    assertEquals(text, run("pdftotext", plain.toString(), "-").trim());
    // For the encrypted file, poppler opens it with the user password "pw".
    assertEquals(text, run("pdftotext", "-upw", "pw", secret.toString(), "-").trim());
    // qpdf's structural check fails through run's exit-code assertion if the xref offsets or the
    // encryption are inconsistent.
    run("qpdf", "--check", "--password=pw", secret.toString());
  }
}
