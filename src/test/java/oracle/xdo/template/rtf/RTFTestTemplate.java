package oracle.xdo.template.rtf;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Hashtable;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.xdo.common.font.Font;
import oracle.xdo.template.rtf.basic.RTFMargin;
import oracle.xdo.template.rtf.basic.RTFText;
import oracle.xdo.template.rtf.group.RTFBackgroundGroup;
import oracle.xdo.template.rtf.group.RTFColorGroup;
import oracle.xdo.template.rtf.group.RTFFontGroup;
import oracle.xdo.template.rtf.group.RTFGroupProvider;
import oracle.xdo.template.rtf.group.RTFInfoGroup;
import oracle.xdo.template.rtf.group.RTFListGroup;
import oracle.xdo.template.rtf.group.RTFListOverrideGroup;
import oracle.xdo.template.rtf.group.RTFStyleSheetGroup;
import oracle.xdo.template.rtf.group.RTFUserPropGroup;
import oracle.xdo.template.rtf.util.ContextPool;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The template side a paragraph works with in the tests: the header groups (font f0 Arial,
 * colors 1 red, 2 blue), a text filter that writes the text (and its tokens) as it is, and a
 * text measure of 6pt per character (120 twips).
 */
public class RTFTestTemplate implements RTFGroupProvider, RTF2FOTextFilter, PDFPropertyProvider
{
  /**
   * Every paragraph read by this instance is written into this one document, so a second convert
   * call writes into the same flow and block as the first.
   */
  public final FOTemplate.FODocument mDoc = new FOTemplate.FODocument();
  public final Element mFlow;
  public final Element mBlock;
  private final RTFFontGroup mFonts = new RTFFontGroup();
  private final RTFColorGroup mColors = new RTFColorGroup();
  private final RTFMargin mMargin = new RTFMargin();
  /**
   * Running layout length that the paragraph adds to and resets through the three layout methods
   * below; it starts at zero for each new instance.
   */
  private float mLayout = 0f;

  public RTFTestTemplate()
  {
    // These events mirror the table entry {\f0\fswiss Arial;}, which makes font 0 a swiss-family
    // Arial.
    mFonts.begingroup();
    mFonts.handleKeyword("f", 0);
    mFonts.handleKeyword("fswiss");
    mFonts.handleText("Arial;");
    mFonts.endgroup();
    // The first semicolon, with no color keywords before it, closes the automatic color. The next
    // two entries become red (255,0,0) and blue (0,0,255), the colors that \cf1 and \cf2 select.
    mColors.handleText(";");
    mColors.handleKeyword("red", 255);
    mColors.handleText(";");
    mColors.handleKeyword("blue", 255);
    mColors.handleText(";");
    // The tables are registered under mDoc, so they must exist before any paragraph built on this
    // document is read or transformed.
    ContextPool.addContext(mDoc, RTFTextTokenTypes.GLOBAL_SETTINGS, new Hashtable());
    ContextPool.addContext(mDoc, RTFTextTokenTypes.TOC_MAP, new Hashtable());
    RTFProperty.setRuntimeObj(mDoc, "parser", this);
    // The flow is the document's content element, and the block inside it is where convert has the
    // paragraph write.
    mFlow = FOTemplate.createFOElement(mDoc, "flow");
    mDoc.appendChild(mFlow);
    mBlock = FOTemplate.createFOBlockElement(mDoc);
    mFlow.appendChild(mBlock);
  }

  /**
   * Reads the RTF into the paragraph, as the template parser hands it on.
   */
  public RTFParagraph read(String rtf) throws IOException
  {
    final RTFParagraph p = new RTFParagraph(this);
    // Font 0 is the only font in mFonts.
    p.setF(0);
    // ISO-8859-1 turns each char from 0 to 255 into a single byte of the same value, so RTF
    // control text and escapes reach the reader unchanged.
    new RTFReader(new ByteArrayInputStream(rtf.getBytes("ISO-8859-1"))).parse(new RTFReader.Handler()
    {
      public void begingroup() { p.begingroup(); }
      public void endgroup() { p.endgroup(); }
      public void keyword(String word) { p.parseKeyword(word); }
      public void keyword(String word, int parameter) { p.parseKeyword(word, parameter); }
      public void text(String text) { p.parseText(text); }
    });
    return p;
  }

  /**
   * Reads the RTF into a paragraph, writes it into the flow and returns the flow as XML.
   */
  public String convert(String rtf) throws IOException
  {
    RTFParagraph p = read(rtf);
    // markFinal is called before getTransformedFO, the order convert keeps for each paragraph it
    // writes.
    p.markFinal();
    p.getTransformedFO(mDoc, mFlow, mBlock);
    return xml(mFlow);
  }

  /**
   * A w x h PNG picture as the hex text of \\pict data.
   */
  public static String pngHex(int w, int h) throws IOException
  {
    // A new BufferedImage is all zero, so the picture is black; the hex digits are lowercase, two
    // per byte.
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB),
                                "png", out);
    StringBuilder sb = new StringBuilder();
    for (byte b : out.toByteArray())
    {
      sb.append(String.format("%02x", b & 0xff));
    }
    return sb.toString();
  }

  /**
   * An identity transform without an XML declaration, so the string starts at the node's own tag.
   * Checked exceptions are wrapped so callers need no throws clause.
   */
  public static String xml(Node n)
  {
    try
    {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter sw = new StringWriter();
      t.transform(new DOMSource(n), new StreamResult(sw));
      return sw.toString();
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  public oracle.xml.parser.v2.XMLDocument getDocument()
  {
    return mDoc;
  }

  /**
   * The hidden, cleanup and inform flags are ignored; the text goes under the context node as it
   * is.
   */
  public void handleText(FOContext foc, String text, boolean hidden, boolean cleanup, boolean inform)
  {
    RTFTextToken.writeText(mDoc, foc.getContextNode(), text);
  }

  public RTFFontGroup getFontGroup() { return mFonts; }
  public RTFColorGroup getColorGroup() { return mColors; }
  /**
   * This group and the five after it are new and empty on each call, so nothing set on one
   * survives to the next call. Fonts, colors and the margin are the only shared state.
   */
  public RTFStyleSheetGroup getStyleSheetGroup() { return new RTFStyleSheetGroup(); }
  public RTFInfoGroup getInfoGroup() { return new RTFInfoGroup(); }
  public RTFListGroup getListGroup() { return new RTFListGroup(); }
  public RTFListOverrideGroup getListOverrideGroup() { return new RTFListOverrideGroup(); }
  public RTFBackgroundGroup getBackgroundGroup() { return new RTFBackgroundGroup(); }
  public RTFUserPropGroup getUserPropGroup() { return new RTFUserPropGroup(); }
  public RTFMargin getMargin() { return mMargin; }

  public void addLayoutLength(float length) { mLayout += length; }
  public float getLayoutLength() { return mLayout; }
  public void setLayoutLength(float length) { mLayout = length; }
  public float getLabelLayoutLength() { return 0f; }
  /**
   * For example, "abc" measures 3 × 120 = 360 twips, which is 18pt.
   */
  public float getLayoutStrlen(RTFText text) { return text.getText().length() * 120f; }
  /**
   * For example, a size of 24 gives a line height of 28.8.
   */
  public float getLineHeight(RTFText text) { return text.getSize() * 1.2f; }
  public Font getPDFFont(RTFText text) { return null; }
}
