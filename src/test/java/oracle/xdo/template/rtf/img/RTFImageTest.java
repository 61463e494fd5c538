/*
 * Tests how RTFImage turns \pict groups into FO. read() feeds RTFReader events into a picture
 * object, and block() gives a fresh FO block in its own document. getTransformedFO then appends
 * the picture's FO element to that block, and the assertions check the element's kind, size,
 * border, alt text and embedded data. Pictures are built in the test itself: PNGs through ImageIO
 * and a metafile through WMFBuilder, both hex-encoded as \pict data. A separate test checks the
 * color filters that createFilters picks from shape properties, on single pixels and on a drawn
 * PNG.
 */
package oracle.xdo.template.rtf.img;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.xdo.common.image.ImageFilter;
import oracle.xdo.template.rtf.FOTemplate;
import oracle.xdo.template.rtf.RTFReader;
import oracle.xdo.template.rtf.group.RTFColor;
import oracle.xdo.template.rtf.img.wmf2svg.WMFBuilder;
import oracle.xml.parser.v2.XMLDocument;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RTFImageTest
{
  /**
   * A PNG picture with its goal size, scale, alt text and border becomes an fo:external-graphic
   * holding the same PNG in a data: URI; the blip uid's hex is not picture data.
   */
  @Test
  public void pngPictureBecomesExternalGraphic() throws Exception
  {
    byte[] png = png(0xff3366);
    Vector colors = new Vector();
    RTFColor red = new RTFColor();
    red.setRed(255);
    colors.addElement(red);
    // Width: 600 twips is 30pt, and \picscalex50 halves it to 15pt. Height: 300 twips is 15pt. The
    // border width is 30 twips, or 1.5pt.
    RTFImage image = read("{\\pict{\\*\\picprop\\shplid1025{\\sp{\\sn wzDescription}{\\sv Company logo}}}"
                          + "\\brdrt\\brdrs\\brdrw30\\brdrcf1\\picw2\\pich1\\picwgoal600\\pichgoal300\\picscalex50"
                          + "\\pngblip{\\*\\blipuid 00112233}" + hex(png) + "}");
    // \brdrcf1 resolves to this vector's only element, red, as the border-top-color assertion
    // checks.
    image.setColors(colors);
    Element block = block();
    image.getTransformedFO((XMLDocument)block.getOwnerDocument(), block, block);

    assertTrue(image.shown());
    assertEquals(600, image.getPicwgoal());
    assertEquals(50, image.getPicscalex());
    Element g = (Element)block.getFirstChild();
    assertEquals("fo:external-graphic", g.getNodeName());
    assertEquals("15.0pt", g.getAttribute("content-width"));
    assertEquals("15.0pt", g.getAttribute("content-height"));
    assertEquals("Company logo", g.getAttribute("xdofo:alt"));
    assertEquals("solid", g.getAttribute("border-top-style"));
    assertEquals("1.5pt", g.getAttribute("border-top-width"));
    assertEquals("#ff0000", g.getAttribute("border-top-color"));
    // Only top-border keywords were given, and DOM getAttribute returns "" for an absent
    // attribute.
    assertEquals("", g.getAttribute("border-left-style"));
    String src = g.getAttribute("src");
    String prefix = "url('data:image/png;base64,";
    assertTrue(src, src.startsWith(prefix) && src.endsWith("')"));
    // The substring strips the data-URI prefix and the closing "')", leaving only the base64 text.
    assertArrayEquals(png, Base64.getDecoder().decode(src.substring(prefix.length(), src.length() - 2)));
  }

  /**
   * A metafile picture (no placeable header, as RTF stores it) becomes SVG in an
   * fo:instream-foreign-object of the goal size.
   */
  @Test
  public void metafilePictureBecomesSVG() throws Exception
  {
    RTFImage image = read("{\\pict\\wmetafile8\\picw2540\\pich2540\\picwgoal1440\\pichgoal720 " + hex(redSquare()) + "}");
    Element block = block();
    image.getTransformedFO((XMLDocument)block.getOwnerDocument(), block, block);

    assertTrue(image.shown());
    Element ifo = (Element)block.getFirstChild();
    assertEquals("fo:instream-foreign-object", ifo.getNodeName());
    assertEquals("image/svg+xml", ifo.getAttribute("content-type"));
    // 1440 twips is 72pt and 720 twips is 36pt; the values come from \picwgoal and \pichgoal.
    assertEquals("72.0pt", ifo.getAttribute("width"));
    assertEquals("36.0pt", ifo.getAttribute("height"));
    Element svg = (Element)ifo.getFirstChild();
    assertEquals("svg", svg.getNodeName());
    String text = toXML(svg);
    assertTrue(text, text.contains("#FF0000"));

    // SVG text with the template's xlink prefix (a bitmap in a metafile) goes in as it is
    RTFSVGUtil.createSVGCall((XMLDocument)block.getOwnerDocument(), block,
                             "<svg><image xlink:href=\"data:image/png;base64,AA==\"/></svg>", 10f, 10f, false);
    // createSVGCall appends a new element to the block, so the last child is the one just made;
    // its first child holds the href.
    Element bitmap = (Element)((Element)block.getLastChild()).getFirstChild();
    assertEquals("data:image/png;base64,AA==", bitmap.getAttribute("xlink:href"));
  }

  /**
   * The \nonshppict replacement is left out after its \shppict picture was shown, but shown when
   * no \shppict picture came first; an EMF picture is not shown.
   */
  @Test
  public void replacementAndUnsupportedPictures() throws Exception
  {
    Element block = block();
    XMLDocument doc = (XMLDocument)block.getOwnerDocument();
    RTFImage shp = read("{\\pict\\picw1\\pich1\\pngblip " + hex(png(0)) + "}");
    // The keyword is given after reading and before transforming, so this PNG counts as a \shppict
    // picture when the \nonshppict one below is handled.
    shp.parseKeyword("shppictEX");
    shp.getTransformedFO(doc, block, block);
    RTFImage non = read("{\\nonshppict{\\pict\\wmetafile8\\picwgoal1440\\pichgoal720 " + hex(redSquare()) + "}}");
    non.getTransformedFO(doc, block, block);
    assertTrue(shp.shown());
    assertFalse(non.shown());
    // Only the shown PNG added a child; the left-out replacement added none.
    assertEquals(1, block.getChildNodes().getLength());

    RTFImage alone = read("{\\nonshppict{\\pict\\wmetafile8\\picwgoal1440\\pichgoal720 " + hex(redSquare()) + "}}");
    alone.getTransformedFO(doc, block, block);
    // This one is transformed into the same document after the left-out one, and it is shown.
    assertTrue(alone.shown());

    RTFImage emf = read("{\\pict\\emfblip\\picwgoal1440\\pichgoal720 0102}");
    emf.getTransformedFO(doc, block, block);
    assertFalse(emf.shown());
    // The EMF added no child, so the count is the PNG plus the second metafile.
    assertEquals(2, block.getChildNodes().getLength());
  }

  /**
   * The picture's shape properties pick color filters: gray, black and white, brightness.
   */
  @Test
  public void shapePropertiesChooseColorFilters() throws Exception
  {
    // With no properties, no filters are made.
    assertEquals(0, RTFImage.createFilters(new Hashtable()).length);

    Hashtable props = new Hashtable();
    props.put("pictureGray", "1");
    // The alpha byte 0x80 passes through, and pure red becomes gray 0x4c on all three channels.
    assertEquals(0x804c4c4c, apply(RTFImage.createFilters(props), 0x80ff0000));
    props.put("pictureBiLevel", "1");
    // With the bi-level filter added, the gray 0x4c from red becomes black, while 0xc0 gray
    // becomes white.
    assertEquals(0x00000000, apply(RTFImage.createFilters(props), 0x00ff0000));
    assertEquals(0x00ffffff, apply(RTFImage.createFilters(props), 0x00c0c0c0));

    props = new Hashtable();
    props.put("pictureBrightness", Integer.valueOf(0x8000));
    // A brightness of 0x8000 adds 0x7f to each channel and caps it at 0xff: 0xff stays 0xff, 0x00
    // becomes 0x7f, and 0x10 becomes 0x8f.
    assertEquals(0x00ff7f8f, apply(RTFImage.createFilters(props), 0x00ff0010));

    // the PNG of a gray picture is drawn gray
    RTFImage image = read("{\\pict{\\*\\picprop{\\sp{\\sn pictureGray}{\\sv 1}}}\\picw1\\pich1\\pngblip "
                          + hex(png(0xff0000)) + "}");
    Element block = block();
    image.getTransformedFO((XMLDocument)block.getOwnerDocument(), block, block);
    String src = ((Element)block.getFirstChild()).getAttribute("src");
    // The src has the form url('data:...,<base64>'), so the text after the first comma, minus the
    // last two chars, is the PNG.
    byte[] data = Base64.getDecoder().decode(src.substring(src.indexOf(',') + 1, src.length() - 2));
    // getRGB includes an alpha byte, which the mask drops before comparing.
    int rgb = ImageIO.read(new ByteArrayInputStream(data)).getRGB(0, 0) & 0xffffff;
    assertEquals(0x4c4c4c, rgb);
  }

  private static String toXML(Node n) throws Exception
  {
    StringWriter sw = new StringWriter();
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(n), new StreamResult(sw));
    return sw.toString();
  }

  private static int apply(ImageFilter[] filters, int pixel)
  {
    // A one-element array serves as both input and output, so each filter works in place and the
    // next filter sees the previous result.
    int[] p = { pixel };
    for (ImageFilter f : filters)
      f.applyFilter(p, p);
    return p[0];
  }

  /**
   * Reads RTF into a picture as RTFParagraph hands it on: the picture is made at \pict or
   * \nonshppict, then gets the keywords, text and groups until its group closes.
   */
  static RTFImage read(String rtf) throws Exception
  {
    // A one-element array, because the anonymous handler can only assign to a captured final
    // variable through an element.
    final RTFImage[] image = new RTFImage[1];
    new RTFReader(new ByteArrayInputStream(rtf.getBytes("ISO-8859-1"))).parse(new RTFReader.Handler()
    {
      public void begingroup()
      {
        if (image[0] != null)
          image[0].begingroup();
      }

      public void endgroup()
      {
        if (image[0] != null)
          image[0].endgroup();
      }

      public void keyword(String word)
      {
        // The first \pict or \nonshppict creates the picture. A \pict met later, as inside
        // \nonshppict, goes to that same picture as a keyword. The input must open with one of
        // these words before any keyword with a parameter or any text arrives, since those two
        // handlers call the picture directly.
        if (image[0] == null && (word.equals("pict") || word.equals("nonshppict")))
          image[0] = new RTFImage();
        if (image[0] != null)
          image[0].parseKeyword(word);
      }

      public void keyword(String word, int parameter)
      {
        image[0].parseKeyword(word, parameter);
      }

      public void text(String text)
      {
        image[0].parseText(text);
      }
    });
    return image[0];
  }

  /**
   * Each call makes its own XMLDocument, so pictures from different tests never share a document.
   */
  static Element block()
  {
    XMLDocument doc = new XMLDocument();
    Element block = FOTemplate.createFOElement(doc, "block");
    doc.appendChild(block);
    return block;
  }

  static String hex(byte[] data)
  {
    StringBuilder sb = new StringBuilder();
    // Masking with 0xff stops negative bytes from sign-extending, so byte -1 prints as "ff", not
    // "ffffffff".
    for (byte b : data)
      sb.append(String.format("%02x", b & 0xff));
    return sb.toString();
  }

  static byte[] png(int rgb) throws Exception
  {
    // A 2 × 1 image with both pixels the given color; TYPE_INT_RGB keeps no alpha.
    BufferedImage img = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
    img.setRGB(0, 0, rgb);
    img.setRGB(1, 0, rgb);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, "png", out);
    return out.toByteArray();
  }

  /**
   * A metafile as RTF holds it (no placeable header): a red square on a 100 x 100 window.
   */
  static byte[] redSquare()
  {
    byte[] wmf = new WMFBuilder()
      .record(0x020B, 0, 0)                 // SETWINDOWORG
      .record(0x020C, 100, 100)             // SETWINDOWEXT
      .record(0x02FC, 0, 0x00FF, 0, 0)      // CREATEBRUSHINDIRECT solid red
      .record(0x012D, 0)                    // SELECTOBJECT
      .record(0x041B, 90, 90, 10, 10)       // RECTANGLE
      .record(0x0000)
      .toBytes(100, 100, 1440, 1);
    // The first 22 bytes of the builder's output are cut off. The rest is what the metafile tests
    // hex-encode after \wmetafile8.
    return Arrays.copyOfRange(wmf, 22, wmf.length);
  }
}
