/*
 * Writes small PDFs through PDFGenerator into a temporary folder and checks them with command-line
 * tools: qpdf, pdftotext, pdfinfo, pdffonts, pdftoppm and fontforge, whose merged output run
 * captures. Each test keeps the same order: set properties, open, draw on pages, close, then
 * inspect the file. The SVG tests rasterise pages at 72 dpi, so one pixel is one point, and sample
 * colours at computed positions. The fonts and tools must be installed on the host, since run
 * throws when a command cannot start.
 */
package oracle.xdo.generator.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import javax.imageio.ImageIO;

import oracle.xdo.common.font.Font;
import oracle.xdo.generator.Generator;
import oracle.xdo.generator.Image;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PDFGeneratorTest
{
  /**
   * System DejaVu Sans file that the TrueType tests register by path.
   */
  private static final String DEJAVU = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";

  /**
   * Each test gets a fresh directory that is deleted afterwards, so fixed file names do not
   * collide between tests.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Runs a command with stderr merged into stdout and returns all output, then a last line
   * "exit=N". Tests check success with endsWith("exit=0").
   */
  private static String run(String... cmd) throws Exception
  {
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    InputStream in = p.getInputStream();
    byte[] buf = new byte[4096];
    // The loop drains the pipe before waitFor, so a process with a lot of output cannot block on a
    // full buffer; read returns -1 at end of stream.
    for (int n; (n = in.read(buf)) > 0; )
      out.write(buf, 0, n);
    p.waitFor();
    // exitValue is only valid once waitFor has returned.
    return out.toString("UTF-8") + "\nexit=" + p.exitValue();
  }

  /**
   * Encodes a 4 x 2 PNG with a red top row. The bottom row is left zero: black in RGB, fully
   * transparent in ARGB. With alpha, the red row is half transparent (alpha 0x80).
   */
  private static byte[] png(boolean alpha) throws Exception
  {
    BufferedImage img = new BufferedImage(4, 2, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 4; x++)
      img.setRGB(x, 0, alpha ? 0x80ff0000 : 0xff0000);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, "png", out);
    return out.toByteArray();
  }

  /**
   * One page with text in a standard Type 1 font and in an embedded TrueType font, graphics,
   * an image with alpha, a link, a named destination and a bookmark: a valid PDF whose text
   * reads back.
   */
  @Test
  public void textFontsGraphicsAndLinks() throws Exception
  {
    File pdf = tmp.newFile("out.pdf");
    PDFGenerator gen = new PDFGenerator();
    Properties props = new Properties();
    // Registers DejaVu for its plain style as a TrueType file; getFont("DejaVu", 0, ...) below
    // resolves through this entry.
    props.setProperty("font.DejaVu.normal.normal", "truetype." + DEJAVU);
    props.setProperty("pdf-document-title", "Generator test");
    gen.setProperties(props);
    gen.open(pdf.getPath());
    // settings made before the first page apply to it, and start no page of their own
    gen.setColor(0, 128, 0);
    // Refers to the destination "later", which is only defined after text is drawn on the page.
    gen.newOutline("b0", null, "Early", 0, -1, "later", null, 0, 0);
    gen.newPage(595f, 842f);

    // Style 1 selects bold, so Helvetica maps to the standard Type 1 font Helvetica-Bold; pdffonts
    // later shows it is not embedded.
    Font helv = gen.getFont("Helvetica", 1, 14f);
    assertEquals("Helvetica-Bold", ((oracle.xdo.common.font.Type1Font) helv.getBaseFont()).getLogicalName());
    gen.setFont(helv);
    gen.setTextPosition(72f, 100f);
    // The parentheses need escaping in a PDF string and é needs WinAnsi encoding; reading back the
    // same string proves both.
    gen.drawText("Hello (PDF) caf\u00e9");

    Font dejavu = gen.getFont("DejaVu", 0, 12f);
    gen.setFont(dejavu);
    gen.setColor(0, 0, 255);
    gen.setTextPosition(72f, 130f);
    // Greek and Cyrillic lie outside WinAnsi, so they need the embedded font. The second drawText
    // continues where the first ended, because the extracted text shows the two joined on one
    // line.
    gen.drawText("\u0394\u03b5\u03bb\u03c4\u03b1 ");
    gen.drawText("\u0436\u0443\u043a");
    // The two destinations differ in their last argument, and so do the outlines the qdf checks
    // expect: Start refers to "top" by name, while Early refers to "later" through an object
    // reference.
    gen.setLinkDest("top", 72f, 90f, 1);
    gen.setLinkDest("later", 72f, 120f, 0);

    gen.setLineWidth(2f);
    // Dash pattern of 3 units on and 1 off, starting at phase 0.
    gen.setDashPattern(new int[] {3, 1}, 0);
    gen.drawLine(72f, 140f, 300f, 140f);
    // The 100 x 50 clip is smaller than the 200 x 100 rectangle, so only part of the fill shows.
    // startClip and endClip bracket the fill the same way startRotation and endRotation bracket
    // the rectangle below.
    gen.startClip(72f, 150f, 100f, 50f);
    gen.fillRect(72f, 150f, 200f, 100f);
    gen.endClip();
    gen.startRotation(90f, 400f, 400f, 0f, 0f);
    gen.drawRect(380f, 390f, 40f, 20f);
    gen.endRotation();
    // Three x and three y values with a count of 3 form a filled triangle.
    gen.fillPath(new float[] {300, 350, 325}, new float[] {300, 300, 250}, 3);

    // getImage decodes the PNG bytes. Width 4 is the source pixel size, not the 40-point box that
    // drawImage scales the image into.
    Image img = gen.getImage(png(true));
    assertNotNull(img);
    assertEquals(4, img.getWidth());
    gen.drawImage(72f, 300f, 40f, 20f, img);

    // The link area matches the image's box, so the image jumps to "top".
    gen.setLinkSrc("top", 72f, 300f, 40f, 20f, 1);
    gen.setLinkURI(72f, 330f, 40f, 20f, "http://127.0.0.1/doc");
    // Start is coloured 0xff0000 and flagged as an open outline with a child. Link names "b1" as
    // its parent and targets a URI instead of a destination.
    gen.newOutline("b1", null, "Start", 1, 0xff0000, "top", null, 0, 1);
    gen.newOutline("b2", "b1", "Link", 0, -1, null, "http://127.0.0.1/x", 0, 0);
    gen.close();

    // Passing needs both qpdf's clean-check message and exit code 0.
    String check = run("qpdf", "--check", pdf.getPath());
    assertTrue(check, check.contains("No syntax or stream encoding errors") && check.endsWith("exit=0"));
    String text = run("pdftotext", "-layout", pdf.getPath(), "-");
    assertTrue(text, text.contains("Hello (PDF) caf\u00e9"));
    assertTrue(text, text.contains("\u0394\u03b5\u03bb\u03c4\u03b1 \u0436\u0443\u043a"));
    String info = run("pdfinfo", pdf.getPath());
    // (?s) lets .* cross lines; "Pages:" must be followed by 1 and then the end of the line.
    assertTrue(info, info.matches("(?s).*Title:\\s+Generator test.*Pages:\\s+1\n.*"));
    assertTrue(info, info.matches("(?s).*Page size:\\s+595 x 842 pts.*"));
    String qdf = run("qpdf", "--qdf", "--object-streams=disable", pdf.getPath(), "-");
    // the bookmark made before its destination points to it; the named one by name
    assertTrue(qdf, qdf.matches("(?s).*/Dest \\d+ 0 R\\s+/Next \\d+ 0 R\\s+/Parent \\d+ 0 R\\s+/Title \\(Early\\).*"));
    assertTrue(qdf, qdf.matches("(?s).*/Dest /top.*/Title \\(Start\\).*"));
    // The setColor(0, 128, 0) made before the first page appears as the fill colour 128 / 255 ≈
    // 0.502, so it carried into the page.
    assertTrue(qdf, qdf.contains("0 0.502 0 rg"));
    String fonts = run("pdffonts", pdf.getPath());
    // Helvetica-Bold is unembedded. DejaVu is an embedded subset, with six capital letters and "+"
    // before its name, as a CID TrueType font with Identity-H; the two "yes" columns are emb and
    // sub.
    assertTrue(fonts, fonts.matches("(?s).*Helvetica-Bold\\s+Type 1\\s+WinAnsi\\s+no.*"));
    assertTrue(fonts, fonts.matches("(?s).*[A-Z]{6}\\+DejaVu Sans\\s+CID TrueType\\s+Identity-H\\s+yes\\s+yes.*"));
  }

  /**
   * Tagged output: the layout areas become structure elements holding the text and images
   * drawn inside them, a link area holds its annotation, and rules are artifacts.
   */
  @Test
  public void taggedOutput() throws Exception
  {
    File pdf = tmp.newFile("tagged.pdf");
    PDFGenerator gen = new PDFGenerator();
    Properties props = new Properties();
    // Turns on structure tagging, which makes layout areas become structure elements.
    props.setProperty("pdf-tagged-output", "true");
    gen.setProperties(props);
    gen.open(pdf.getPath());
    gen.newPage(300f, 300f);
    gen.setFont(gen.getFont("Helvetica", 0, 10f));
    // Areas nest like the structure tree: MAIN_REFERENCE outside, a BLOCK paragraph inside it, and
    // a BASIC_LINK inside the paragraph. Each begin is closed by its matching end, innermost
    // first.
    gen.beginLayoutArea(Generator.LayoutArea.MAIN_REFERENCE, null);
    gen.beginLayoutArea(Generator.LayoutArea.BLOCK, null);
    gen.setTextPosition(20f, 30f);
    gen.drawText("First paragraph");
    gen.beginLayoutArea(Generator.LayoutArea.BASIC_LINK, null);
    gen.drawText(" see link");
    // The URI annotation is made while BASIC_LINK is open, and struct-text shows an Object under
    // the Link element.
    gen.setLinkURI(20f, 20f, 100f, 12f, "http://127.0.0.1/");
    gen.endLayoutArea(Generator.LayoutArea.BASIC_LINK);
    gen.endLayoutArea(Generator.LayoutArea.BLOCK);
    // Drawn after BLOCK has ended, this rule is expected as an artifact ("/Artifact BMC") rather
    // than tagged content.
    gen.drawLine(20f, 40f, 200f, 40f);
    Properties attrs = new Properties();
    // ALT gives the figure its alternative text, which appears as the string (A red bar) in the
    // raw file; BBOX gives its box as four coordinates.
    attrs.put(Generator.LayoutAttributes.ALT, "A red bar");
    attrs.put(Generator.LayoutAttributes.BBOX, new float[] {20f, 50f, 60f, 70f});
    gen.beginLayoutArea(Generator.LayoutArea.INSTREAM_FOREIGN_OBJECT, attrs);
    gen.drawImage(20f, 50f, 40f, 20f, gen.getImage(png(false)));
    gen.endLayoutArea(Generator.LayoutArea.INSTREAM_FOREIGN_OBJECT);
    gen.endLayoutArea(Generator.LayoutArea.MAIN_REFERENCE);
    // The second page's BLOCK must appear as one more P under the same Document, after the Figure.
    gen.newPage();
    gen.beginLayoutArea(Generator.LayoutArea.BLOCK, null);
    gen.setTextPosition(20f, 30f);
    gen.drawText("Second page");
    gen.endLayoutArea(Generator.LayoutArea.BLOCK);
    gen.close();

    String check = run("qpdf", "--check", pdf.getPath());
    assertTrue(check, check.endsWith("exit=0") && !check.contains("WARNING"));
    assertTrue(run("pdfinfo", pdf.getPath()).matches("(?s).*Tagged:\\s+yes.*"));
    String struct = run("pdfinfo", "-struct-text", pdf.getPath());
    // Indentation shows depth in struct-text output: P is two spaces under Document, and Link is
    // four spaces under P. \b keeps "P" from matching a longer element name.
    assertTrue(struct, struct.matches("(?s)Document.*\n  P\\b.*\"First paragraph\".*\n    Link\\b.*\" see link\".*"
      + "Object .*\n  Figure.*\n  P\\b.*\"Second page\".*"));
    assertTrue(struct, struct.contains("/Alt") || struct.contains("A red bar") || struct.contains("Figure"));
    String raw = run("qpdf", "--qdf", "--object-streams=disable", pdf.getPath(), "-");
    assertTrue(raw.contains("/Artifact BMC"));
    assertTrue(raw.contains("(A red bar)"));
  }

  /**
   * Returns a pixel's green channel after asserting that red and blue are zero, so the pixel lies
   * on the black-to-green scale.
   */
  private static int green(BufferedImage page, int x, int y)
  {
    int rgb = page.getRGB(x, y);
    assertEquals(0, (rgb >> 16) & 0xff);
    assertEquals(0, rgb & 0xff);
    return (rgb >> 8) & 0xff;
  }

  /**
   * An SVG drawing scaled into its box: shapes, an arc path, a group transform, a linear
   * gradient, and text; checked on the rendered page. With gradients turned off the gradient
   * paints in its first colour.
   */
  @Test
  public void svg() throws Exception
  {
    // The gradient square is SVG x 25..50, which is page x 100..150 at y 75. Near full green at
    // its left edge, about 255 / 2 ≈ 127 in the middle, and near black at the right.
    BufferedImage page = drawSVG(false);
    assertTrue(green(page, 101, 75) > 240);
    int mid = green(page, 125, 75);
    assertTrue(String.valueOf(mid), mid > 115 && mid < 140);
    assertTrue(green(page, 149, 75) < 15);
    // With gradients off, the square is pure first-stop green even at the right edge.
    page = drawSVG(true);
    assertEquals(0x00ff00, page.getRGB(125, 75) & 0xffffff);
    assertEquals(0x00ff00, page.getRGB(149, 75) & 0xffffff);
  }

  /**
   * A radial gradient of three stops: its colours from the centre outwards; and an image
   * given as a data URI, upright (its red top row at the top).
   */
  @Test
  public void svgRadialGradient() throws Exception
  {
    File pdf = tmp.newFile("radial.pdf");
    PDFGenerator gen = new PDFGenerator();
    gen.open(pdf.getPath());
    gen.newPage(100f, 100f);
    // The rect fills the whole page with the gradient. The image's 20 x 10 box stretches the 4 x 2
    // PNG five times each way, so its red row covers page y 0..5 and its black row y 5..10.
    gen.drawSVG(0f, 0f, 100f, 100f, "<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 100 100'>"
      + "<radialGradient id='r'><stop offset='0%' stop-color='#ff0000'/>"
      + "<stop offset='50%' stop-color='#00ff00'/><stop offset='100%' stop-color='#0000ff'/>"
      + "</radialGradient><rect width='100' height='100' fill='url(#r)'/>"
      + "<image x='0' y='0' width='20' height='10' xmlns:xlink='http://www.w3.org/1999/xlink'"
      + " xlink:href='data:image/png;base64," + java.util.Base64.getEncoder().encodeToString(png(false))
      + "'/></svg>");
    gen.close();
    String check = run("qpdf", "--check", pdf.getPath());
    assertTrue(check, check.endsWith("exit=0") && !check.contains("WARNING"));
    run("pdftoppm", "-r", "72", "-png", "-singlefile", pdf.getPath(), tmp.getRoot() + "/radial");
    BufferedImage page = ImageIO.read(new File(tmp.getRoot(), "radial.png"));
    // (50,50) is the gradient centre. (50,75) is 25 out of a radius of 50, which is the 50% stop.
    // (98,98) lies beyond the radius, where the last stop colour is kept.
    int c = page.getRGB(50, 50), m = page.getRGB(50, 75), e = page.getRGB(98, 98);
    assertTrue(Integer.toHexString(c), ((c >> 16) & 0xff) > 230 && ((c >> 8) & 0xff) < 25);
    assertTrue(Integer.toHexString(m), ((m >> 8) & 0xff) > 230 && ((m >> 16) & 0xff) < 25);
    assertEquals(0x0000ff, e & 0xffffff);
    // Red above black at x 10 proves the image is not flipped.
    assertEquals(0xff0000, page.getRGB(10, 2) & 0xffffff);
    assertEquals(0x000000, page.getRGB(10, 7) & 0xffffff);
  }

  private BufferedImage drawSVG(boolean noGradients) throws Exception
  {
    // The flag is part of the file name, so the two calls made by svg() write separate files.
    File pdf = tmp.newFile("svg" + noGradients + ".pdf");
    PDFGenerator gen = new PDFGenerator();
    Properties props = new Properties();
    // When true, gradients are painted in their first colour, as svg() checks.
    props.setProperty("pdf-dvt-no-opacity-no-gradient-shading", String.valueOf(noGradients));
    gen.setProperties(props);
    gen.open(pdf.getPath());
    gen.newPage(200f, 200f);
    // The arc path is a quarter disc. From the centre (12.5, 37.5) it goes up 10 units, arcs
    // clockwise with radius 10 to (22.5, 37.5), and closes.
    String svg = "<svg xmlns='http://www.w3.org/2000/svg' width='100' height='100' viewBox='0 0 50 50'>"
      + "<defs><linearGradient id='g'><stop offset='0' stop-color='#00ff00'/>"
      + "<stop offset='1' stop-color='#000000'/></linearGradient></defs>"
      + "<rect x='0' y='0' width='25' height='25' fill='rgb(255,0,0)'/>"
      + "<g transform='translate(25 0)'><rect width='25' height='25' style='fill:url(#g)'/></g>"
      + "<path d='M12.5 37.5 L12.5 27.5 A10 10 0 0 1 22.5 37.5 Z' fill='blue'/>"
      + "<circle cx='37.5' cy='37.5' r='10' fill='none' stroke='black' stroke-width='2'/>"
      + "<text x='25' y='49' font-size='4' text-anchor='middle' font-family='Helvetica'>SVG text</text>"
      + "</svg>";
    // the 100 x 100 box at 50, 50 (from the top): 2 points per SVG unit
    gen.drawSVG(50f, 50f, 100f, 100f, svg);
    gen.close();

    String check = run("qpdf", "--check", pdf.getPath());
    assertTrue(check, check.endsWith("exit=0") && !check.contains("WARNING"));
    // The SVG text element must come out as real, extractable text.
    assertTrue(run("pdftotext", pdf.getPath(), "-").contains("SVG text"));
    run("pdftoppm", "-r", "72", "-png", "-singlefile", pdf.getPath(), tmp.getRoot() + "/page" + noGradients);
    BufferedImage page = ImageIO.read(new File(tmp.getRoot(), "page" + noGradients + ".png"));
    // Page point = 50 + 2 × SVG coordinate. The quarter disc maps to centre (75,125) with radius
    // 20: (82,122) is inside it, and (88,112) is 18.4 from the centre but past the chord, where
    // the x and y offsets add to 26 > 20. The circle maps to centre (125,125) with radius 20 and a
    // 4-wide stroke.
    assertEquals(0xff0000, page.getRGB(75, 75) & 0xffffff);    // red square
    assertEquals(0x0000ff, page.getRGB(82, 122) & 0xffffff);   // inside the quarter disc
    assertEquals(0x0000ff, page.getRGB(88, 112) & 0xffffff);   // between its chord and arc
    assertEquals(0xffffff, page.getRGB(58, 102) & 0xffffff);   // outside it
    assertEquals(0x000000, page.getRGB(145, 125) & 0xffffff);  // the circle's stroke
    assertEquals(0xffffff, page.getRGB(125, 125) & 0xffffff);  // its unfilled centre
    assertEquals(0xffffff, page.getRGB(30, 30) & 0xffffff);    // outside the box
    return page;
  }

  /** Text in a font the SVG defines is drawn with a Type 3 font made of its glyph outlines. */
  @Test
  public void svgFont() throws Exception
  {
    File pdf = tmp.newFile("svgfont.pdf");
    PDFGenerator gen = new PDFGenerator();
    gen.open(pdf.getPath());
    gen.newPage(200f, 100f);
    // Glyph units scale by font-size / units-per-em = 50 / 1000 = 0.05 points. A's 1000-unit
    // advance becomes 50 points and its square spans 5..45 within it; B is 25 wide and 20 high.
    String svg = "<svg xmlns='http://www.w3.org/2000/svg' width='200' height='100'>"
      + "<defs><font id='box' horiz-adv-x='1000'><font-face font-family='Boxes' units-per-em='1000'"
      + " ascent='800' descent='-200'/>"
      + "<glyph unicode='A' horiz-adv-x='1000' d='M100 0 L900 0 L900 800 L100 800 Z'/>"
      + "<glyph unicode='B' horiz-adv-x='500' d='M0 0 L500 0 L250 400 Z'/></font></defs>"
      + "<text x='20' y='80' font-family='Boxes' font-size='50'>AAB</text></svg>";
    gen.drawSVG(0f, 0f, 200f, 100f, svg);
    gen.close();

    String check = run("qpdf", "--check", pdf.getPath());
    assertTrue(check, check.endsWith("exit=0") && !check.contains("WARNING"));
    // pdffonts reports the outline-built font as Type 3. pdftotext recovering "AAB" shows the
    // glyphs still map back to characters.
    assertTrue(run("pdffonts", pdf.getPath()).contains("Type 3"));
    assertTrue(run("pdftotext", pdf.getPath(), "-").contains("AAB"));
    run("pdftoppm", "-r", "72", "-png", "-singlefile", pdf.getPath(), tmp.getRoot() + "/t3");
    BufferedImage page = ImageIO.read(new File(tmp.getRoot(), "t3.png"));
    // first A covers x 25..65, y 40..80; the gap between the two As at x 68..72
    assertEquals(0x000000, page.getRGB(45, 60) & 0xffffff);
    assertEquals(0xffffff, page.getRGB(70, 60) & 0xffffff);
    assertEquals(0x000000, page.getRGB(95, 60) & 0xffffff);
    // B: a triangle from x 120 to 145 at the baseline
    assertEquals(0x000000, page.getRGB(132, 76) & 0xffffff);
    assertEquals(0xffffff, page.getRGB(150, 76) & 0xffffff);
  }

  /** A Type 1 font file (with its metrics file beside it) is embedded. */
  @Test
  public void embeddedType1() throws Exception
  {
    File dir = tmp.newFolder("t1");
    String pfb = new File(dir, "NimbusSans-Regular.pfb").getPath();
    // FontForge writes the font again with its PFM beside it
    String ff = run("fontforge", "-lang=ff", "-c", "Open($1); Generate($2, \"\", 0x2)",
                    "/usr/share/fonts/X11/Type1/NimbusSans-Regular.pfb", pfb);
    // The generator is given only the .pfb path, so the metrics file has to sit next to it.
    assertTrue(ff, new File(dir, "NimbusSans-Regular.pfm").exists());

    File pdf = tmp.newFile("t1.pdf");
    PDFGenerator gen = new PDFGenerator();
    Properties props = new Properties();
    // Here the type1. prefix carries a file path, which gets the font embedded.
    props.setProperty("font.Nimbus.normal.normal", "type1." + pfb);
    gen.setProperties(props);
    gen.open(pdf.getPath());
    gen.setFont(gen.getFont("Nimbus", 0, 12f));
    gen.setTextPosition(72f, 72f);
    gen.drawText("Embedded Type1");
    gen.close();

    String check = run("qpdf", "--check", pdf.getPath());
    assertTrue(check, check.endsWith("exit=0") && !check.contains("WARNING"));
    String fonts = run("pdffonts", pdf.getPath());
    // The trailing "yes" is pdffonts' emb column.
    assertTrue(fonts, fonts.matches("(?s).*NimbusSans-Regular\\s+Type 1\\s+WinAnsi\\s+yes.*"));
    assertTrue(run("pdftotext", pdf.getPath(), "-").contains("Embedded Type1"));
  }

  /** Flash content becomes an embedded file played by a rich media annotation over the box. */
  @Test
  public void flash() throws Exception
  {
    File pdf = tmp.newFile("flash.pdf");
    PDFGenerator gen = new PDFGenerator();
    gen.open(pdf.getPath());
    gen.newPage(200f, 200f);
    gen.drawFlash(10f, 20f, 100f, 50f, "FWS-flash-movie-bytes".getBytes("ISO-8859-1"));
    gen.close();
    String check = run("qpdf", "--check", pdf.getPath());
    assertTrue(check, check.endsWith("exit=0") && !check.contains("WARNING"));
    String qdf = run("qpdf", "--qdf", "--object-streams=disable", pdf.getPath(), "-");
    assertTrue(qdf.contains("/Subtype /RichMedia"));
    // The box is measured from the top of the 200-point page. y 20 with height 50 gives PDF y 200
    // − 20 − 50 = 130 up to 200 − 20 = 180, and x runs 10..110.
    assertTrue(qdf.matches("(?s).*/Rect \\[\\s*10\\s+130\\s+110\\s+180\\s*\\].*"));
    assertTrue(qdf.contains("/ExtensionLevel 3"));
    // The "/" in the MIME type is written as #2F inside a PDF name, and the movie bytes follow
    // "stream" as given.
    assertTrue(qdf.matches("(?is).*/Subtype /application#2Fx-shockwave-flash.*stream\\s+FWS-flash-movie-bytes.*"));
  }

  /** With pdf-security the document is encrypted and opens with the user password only. */
  @Test
  public void encrypted() throws Exception
  {
    File pdf = tmp.newFile("enc.pdf");
    PDFGenerator gen = new PDFGenerator();
    Properties props = new Properties();
    props.setProperty("pdf-security", "true");
    props.setProperty("pdf-open-password", "user");
    props.setProperty("pdf-permissions-password", "owner");
    gen.setProperties(props);
    gen.open(pdf.getPath());
    gen.setFont(gen.getFont("Times", 0, 12f));
    gen.setTextPosition(72f, 72f);
    gen.drawText("Secret text");
    gen.close();

    // With the user password qpdf can decrypt and check the file; its output names an AES cipher.
    String check = run("qpdf", "--password=user", "--check", pdf.getPath());
    assertTrue(check, check.contains("AESv2") || check.contains("AES"));
    assertTrue(check, check.endsWith("exit=0"));
    // Without a password qpdf cannot open the file at all.
    assertTrue(run("qpdf", "--check", pdf.getPath()).contains("invalid password"));
    String text = run("pdftotext", "-upw", "user", pdf.getPath(), "-");
    assertTrue(text, text.contains("Secret text"));
  }
}
