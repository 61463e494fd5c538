/*
 * Turns positioned drawing calls into flow content for a FlowGenerator. Text, images, leaders and
 * page numbers become chunks of the current Paragraph, and endParagraph hands that paragraph to
 * the open list item or to the flow generator. Positions and graphics calls are dropped, so only
 * the order of calls shapes the output. Structural calls for pages, headers, footers, tables,
 * cells and lists end the open paragraph first, so its content lands before the change. Font and
 * colour are kept here and turned into a flow font only when needed; the result is cached until
 * one of them changes.
 */
package oracle.xdo.generator.pseudo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import oracle.xdo.common.font.Font;
import oracle.xdo.common.font.Type1Font;
import oracle.xdo.common.image.ImageReader;
import oracle.xdo.flowgenerator.CellAttribute;
import oracle.xdo.flowgenerator.FlowGenerator;
import oracle.xdo.flowgenerator.List;
import oracle.xdo.flowgenerator.ListItem;
import oracle.xdo.flowgenerator.ListStyleManager;
import oracle.xdo.flowgenerator.PageInfo;
import oracle.xdo.flowgenerator.Paragraph;
import oracle.xdo.flowgenerator.RowAttribute;
import oracle.xdo.flowgenerator.TableAttribute;
import oracle.xdo.flowgenerator.VerticalAlign;
import oracle.xdo.flowgenerator.chunks.Chunk;
import oracle.xdo.flowgenerator.chunks.FlashObject;
import oracle.xdo.flowgenerator.chunks.Leader;
import oracle.xdo.flowgenerator.chunks.PageNumber;
import oracle.xdo.flowgenerator.chunks.Tab;
import oracle.xdo.flowgenerator.chunks.Text;
import oracle.xdo.generator.Generator;
import oracle.xdo.generator.Image;

/**
 * Generator that turns the output of laid-out areas into flow content: the areas' text, images,
 * leaders and page numbers become chunks of paragraphs, lists and tables handed to a
 * FlowGenerator (ODT, XLSX...). Positions drawn with are ignored; only the order counts.
 * Fonts are measured with the standard Type 1 font metrics.
 */
public class FlowLayoutGenerator extends Generator
{
  /**
   * The flow generator that all content is handed to, set once by the constructor.
   */
  protected FlowGenerator mFlow;
  protected Properties mProps = new Properties();

  /**
   * The open paragraph, or null; para() creates one when content arrives without startParagraph.
   */
  private Paragraph mPara;
  /**
   * Alignment given to paragraphs that para() creates.
   */
  private int mAlignment = Paragraph.ALIGN_START;
  /**
   * The outermost open list; nested lists add their items to it.
   */
  private List mList;
  /**
   * Nesting depth of startList calls; the list is handed on only when it falls back to 0.
   */
  private int mListDepth;
  /**
   * The item that receives ended paragraphs, or null outside an item.
   */
  private ListItem mListItem;
  // the paragraph of the list item's label is open again for the body's first paragraph
  private boolean mLabel;

  /**
   * Cached flow font; null means it is rebuilt from family, style, size and colour on next use.
   */
  private oracle.xdo.flowgenerator.Font mFlowFont;
  private String mFamily = "Helvetica";
  private int mStyle;
  private float mSize = 12f;
  /**
   * -1 until a colour is set.
   */
  private int mColor = -1;

  public FlowLayoutGenerator(FlowGenerator flow)
  {
    mFlow = flow;
  }

  public FlowGenerator getFlowGenerator()
  {
    return mFlow;
  }

  // ------------------------------------------------------------------ paragraphs and lists

  /** Begins a paragraph; the text drawn until endParagraph goes into it. */
  public void startParagraph(int align, float startMargin, float endMargin, float spaceBefore,
                             float spaceAfter, int bgColor)
  {
    // After a one-paragraph label is reopened, the body's first paragraph does not start a new
    // one: a space is drawn and its text follows the label on the same line, and its alignment and
    // margins are dropped.
    if (mLabel)
    {
      mLabel = false;
      drawText(" ");
      return;
    }
    // Any earlier paragraph is ended first so content stays in call order.
    endParagraph();
    mPara = new Paragraph();
    mPara.setAlignment(align);
    mPara.setStartMargin(startMargin);
    mPara.setEndMargin(endMargin);
    mPara.setSpaceBefore(spaceBefore);
    mPara.setSpaceAfter(spaceAfter);
    mPara.setBackgroundColor(bgColor);
  }

  /** Ends the open paragraph, if any, handing it to the list item or the flow generator. */
  public void endParagraph()
  {
    // Cleared here so a reopened label paragraph ends like any other.
    mLabel = false;
    if (mPara == null)
      return;
    Paragraph p = mPara;
    // Cleared before handing on so no later chunk can reach a paragraph that is already delivered.
    mPara = null;
    // Inside a list item, paragraphs become the item's body instead of going to the flow
    // generator.
    if (mListItem != null)
      mListItem.addParagraph(p);
    else
      mFlow.addParagraph(p);
  }

  /**
   * Creates the paragraph on demand with the current alignment and default margins.
   */
  private Paragraph para()
  {
    if (mPara == null)
    {
      mPara = new Paragraph();
      mPara.setAlignment(mAlignment);
    }
    return mPara;
  }

  public void addChunk(Chunk c)
  {
    para().addChunk(c);
  }

  public void setAlignment(byte align)
  {
    mAlignment = align;
    // Applied to the open paragraph only while it is empty; once it has content, the new alignment
    // waits for the next paragraph.
    if (mPara != null && mPara.getContents().isEmpty())
      mPara.setAlignment(align);
  }

  /** Begins a list (nested lists add their items to the outermost one); lengths in points. */
  public void startList(byte dir, float top, float bottom, float left, float right)
  {
    endParagraph();
    // Only the outermost call creates the List; inner calls only raise the depth.
    if (mListDepth++ == 0)
      mList = new List(dir, top, bottom, left, right);
  }

  public void endList()
  {
    endParagraph();
    // An endList with no open list is ignored.
    if (mListDepth == 0)
      return;
    if (--mListDepth == 0)
    {
      List l = mList;
      mList = null;
      // The item reference is cleared with the list, so later paragraphs go to the flow generator.
      mListItem = null;
      mFlow.addList(l);
    }
  }

  public void startListItem(int level, int style, float indent, float adjust)
  {
    endParagraph();
    // An item outside any list opens an implicit left-to-right list with zero margins at depth 1;
    // endList or close hands it on.
    if (mList == null)
      startList((byte) Paragraph.DIRECTION_LTR, 0, 0, 0, 0);
    mListItem = new ListItem(level, style, indent, adjust);
    mList.addListItem(mListItem);
  }

  /** The list item's label is written: a label of one paragraph takes the body's first paragraph on its line. */
  public void endListItemLabel()
  {
    // Needs an open list item.
    java.util.Vector body = mListItem.getListBody();
    // Only with no paragraph open and exactly one paragraph in the body: it is taken back out and
    // reopened, so a label "1." and body text "First" become one paragraph "1. First".
    if (mPara == null && body.size() == 1)
    {
      mPara = (Paragraph) body.remove(0);
      mLabel = true;
    }
  }

  public void endListItem()
  {
    endParagraph();
    mListItem = null;
  }

  private String mVerticalAlign;

  /** vertical-align of the following inline images (null = baseline). */
  public void setVerticalAlign(String align)
  {
    // Matched by name in valign for each later image.
    mVerticalAlign = align;
  }

  public ListStyleManager getListStyles()
  {
    return mFlow.getListStyles();
  }

  // ------------------------------------------------------------------ text

  /** Font of the following text; decoration bit 1 underline, 2 line-through. */
  public void setFont(String family, int style, float size, byte decoration)
  {
    mFamily = family;
    // Only the two lowest style bits are kept; decoration bits then add the flow font's underline
    // and strikethrough.
    mStyle = style & 3;
    mSize = size;
    int st = mStyle;
    if ((decoration & 1) != 0)
      st |= oracle.xdo.flowgenerator.Font.UNDERLINE;
    if ((decoration & 2) != 0)
      st |= oracle.xdo.flowgenerator.Font.STRIKETHROUGH;
    mStyle = st;
    // Built with the current colour; a later setColor clears it.
    mFlowFont = mFlow.getFont(family, st, size, mColor);
  }

  public void setFont(Font font)
  {
    if (font != null)
      setFont(font.getFamily(), font.getStyle(), font.getSize(), (byte) 0);
  }

  private oracle.xdo.flowgenerator.Font flowFont()
  {
    if (mFlowFont == null)
      mFlowFont = mFlow.getFont(mFamily, mStyle, mSize, mColor);
    return mFlowFont;
  }

  public void drawText(String str)
  {
    // Null or empty text adds nothing and does not create a paragraph.
    if (str == null || str.length() == 0)
      return;
    oracle.xdo.flowgenerator.Font f = flowFont();
    // drawText("Hel") then drawText("lo") in one font leave a single chunk "Hello"; a colour
    // change between them starts a new chunk, because setColor drops the cached font.
    java.util.Vector c = para().getContents();
    // text in the same font as the text before it joins it
    if (!c.isEmpty() && c.lastElement() instanceof Text && f.equals(((Text) c.lastElement()).getFont()))
      c.setElementAt(new Text(((Text) c.lastElement()).getText() + str, f), c.size() - 1);
    else
      para().addChunk(new Text(str, f));
  }

  public void setColor(float r, float g, float b)
  {
    // Components in 0 to 1 are scaled to 0 to 255, e.g. 0.5 gives Math.round(127.5) = 128.
    setColor(Math.round(r * 255), Math.round(g * 255), Math.round(b * 255));
  }

  public void setColor(int r, int g, int b)
  {
    // Packs components in 0 to 255 as 0xRRGGBB, e.g. (255, 128, 0) gives 0xFF8000.
    int c = (r << 16) | (g << 8) | b;
    // The cached font is dropped only on an actual change, so repeated calls keep adjacent text in
    // one chunk.
    if (c != mColor)
    {
      mColor = c;
      mFlowFont = null;
    }
  }

  public void setGray(float level)
  {
    setColor(level, level, level);
  }

  /** A leader of a LeaderArea PATTERN_ kind: dots become a dot leader, others a tab. */
  public void addLeader(byte pattern, float length)
  {
    // Pattern 2 gives a dot leader and any other pattern a plain tab; the length is not used.
    if (pattern == 2)
      para().addChunk(new Leader(Leader.STYLE_DOTS));
    else
      para().addChunk(new Tab(flowFont()));
  }

  public void addPageNumber()
  {
    // The number chunk carries the current font so it is styled like the text around it.
    para().addChunk(new PageNumber(flowFont()));
  }

  public void newLine()
  {
    para().addChunk(new oracle.xdo.flowgenerator.chunks.LineBreak());
  }

  // ------------------------------------------------------------------ pages, header, tables

  public void newPage(PageInfo info)
  {
    endParagraph();
    mFlow.newPage(info);
  }

  /**
   * The page size is not passed on.
   */
  public void newPage(float width, float height)
  {
    endParagraph();
    mFlow.newPage();
  }

  public void newPage()
  {
    endParagraph();
    mFlow.newPage();
  }

  public void startHeader()
  {
    // Ending the paragraph first keeps body text out of the header, and in the header/footer pairs
    // below, header or footer text out of the body.
    endParagraph();
    mFlow.startHeader();
  }

  public void endHeader()
  {
    endParagraph();
    mFlow.endHeader();
  }

  public void startFooter()
  {
    endParagraph();
    mFlow.startFooter();
  }

  public void endFooter()
  {
    endParagraph();
    mFlow.endFooter();
  }

  public void startTable(TableAttribute ta)
  {
    endParagraph();
    mFlow.startTable(ta);
  }

  public void startRow(RowAttribute ra)
  {
    // Rows do not end the paragraph; cells do in endCell, so cell text is handed on before the
    // cell closes.
    mFlow.startRow(ra);
  }

  public void startCell(CellAttribute ca)
  {
    mFlow.startCell(ca);
  }

  public void endCell()
  {
    endParagraph();
    mFlow.endCell();
  }

  public void endRow()
  {
    mFlow.endRow();
  }

  public void endTable()
  {
    endParagraph();
    mFlow.endTable();
  }

  // ------------------------------------------------------------------ images

  /** An image held by its bytes, measured with ImageReader. */
  static class FlowImage extends Image
  {
    /**
     * Data and measurements copied from the ImageReader after a successful load.
     */
    String mURI;
    byte[] mData;
    int mW, mH, mXRes, mYRes, mType;

    FlowImage(String uri, ImageReader r)
    {
      mURI = uri;
      mData = r.getBytes();
      mW = r.getWidth();
      mH = r.getHeight();
      mXRes = r.getXResolution();
      mYRes = r.getYResolution();
      mType = r.getFormat();
    }

    public String getURI() { return mURI; }
    public int getWidth() { return mW; }
    public int getHeight() { return mH; }
    public int getXResolution() { return mXRes; }
    public int getYResolution() { return mYRes; }
    public int getType() { return mType; }
    /**
     * The name is the URI, null for images loaded from bytes.
     */
    public String getName() { return mURI; }
  }

  public Image getImage(String uri)
  {
    ImageReader r = new ImageReader();
    // Null when the reader cannot load the image.
    return r.load(uri) ? new FlowImage(uri, r) : null;
  }

  public Image getImage(byte[] buffer)
  {
    ImageReader r = new ImageReader();
    return r.load(buffer) ? new FlowImage(null, r) : null;
  }

  public void drawImage(float x, float y, float width, float height, Image image)
  {
    drawImage(x, y, width, height, image, null);
  }

  public void drawImage(float x, float y, float width, float height, Image image, String alt)
  {
    // A null image is ignored; x and y are never used.
    if (image == null)
      return;
    // Only a FlowImage carries bytes; other images are referenced by their URI.
    byte[] data = image instanceof FlowImage ? ((FlowImage) image).mData : null;
    if (data != null)
      para().addChunk(new oracle.xdo.flowgenerator.chunks.Image(data, width, height, alt, valign(), null));
    else
      para().addChunk(new oracle.xdo.flowgenerator.chunks.Image(image.getURI(), width, height, alt, valign(), null));
  }

  private VerticalAlign valign()
  {
    if (mVerticalAlign == null)
      return null;
    // The code is the name's position plus 1, so "baseline" gives 1 and "text-bottom" 6; unknown
    // names give null.
    String[] names = { "baseline", "middle", "sub", "super", "text-top", "text-bottom" };
    for (int i = 0; i < names.length; i++)
      if (names[i].equals(mVerticalAlign))
        return new VerticalAlign(i + 1, null);
    return null;
  }

  public void drawFlash(float x, float y, float width, float height, byte[] flash)
  {
    para().addChunk(new FlashObject(flash, width, height));
  }

  /** An SVG object becomes an image of SVG data in ODT; the spreadsheet writer takes raster images only. */
  public void drawSVG(float x, float y, float width, float height, String svg)
  {
    // Only the ODT generator gets SVG here; for other flow generators nothing is added, and
    // FlowHTMLGenerator overrides this method.
    if (mFlow instanceof oracle.xdo.flowgenerator.odt.ODTGenerator)
      para().addChunk(new oracle.xdo.flowgenerator.chunks.Image(
        svg.trim().getBytes(java.nio.charset.StandardCharsets.UTF_8), width, height, null, valign(), null));
  }

  // ------------------------------------------------------------------ fonts

  private static final String[][] TYPE1 = {
    {"helvetica", "Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique"},
    {"times", "Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic"},
    {"courier", "Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique"}
  };

  public Font getFont(String family, int style, float size)
  {
    // A null family becomes "" and so falls through to Helvetica.
    String f = family == null ? "" : family.toLowerCase();
    String[] names = TYPE1[0];
    // Families starting with "times" or equal to "serif" use Times, "courier" or "monospace" use
    // Courier, all others Helvetica.
    if (f.startsWith("times") || f.equals("serif"))
      names = TYPE1[1];
    else if (f.startsWith("courier") || f.equals("monospace"))
      names = TYPE1[2];
    // Column 1 + (style & 3) of the row picks the face, e.g. "Times New Roman" with style 3 gives
    // Times-BoldItalic.
    return new Font(family, style, size, new Type1Font(names[1 + (style & 3)]));
  }

  /**
   * Font registration does nothing, and isRegistered always answers false.
   */
  public void registerTrueTypeFont(String family, int style, String fontpath, int idx)
  {
  }

  public void registerType1Font(String family, int style, String fontpath)
  {
  }

  public boolean isRegistered(String family, int style)
  {
    return false;
  }

  // ------------------------------------------------------------------ document

  public void open(String filepath) throws IOException
  {
    mFlow.open(filepath);
  }

  public void open(OutputStream out)
  {
    mFlow.open(out);
  }

  public void close()
  {
    endParagraph();
    // Open lists are closed so their items reach the flow generator before it writes the document.
    while (mListDepth > 0)
      endList();
    mFlow.close();
  }

  public void initProperties()
  {
    // Resets only this object's properties; the flow generator keeps whatever it was given.
    mProps = new Properties();
  }

  public void setProperties(Properties props)
  {
    mProps = props;
    mFlow.setProperties(props);
  }

  public Properties getProperties()
  {
    return mProps;
  }

  public void setLocale(String locale)
  {
    mFlow.setLocale(locale);
  }

  // ------------------------------------------------------------------ drawing that flow output has no use for

  public void setCoordinateSystem(int coordinateSystem) { }
  /**
   * Positions, graphics, clipping, rotation, links and outlines have no place in flow output;
   * these calls are ignored.
   */
  public void setTextPosition(float x, float y) { }
  public void setTextLineHeight(float lineheight) { }
  public void drawLine(float x0, float y0, float x1, float y1) { }
  public void drawRect(float x, float y, float width, float height) { }
  public void fillRect(float x, float y, float width, float height) { }
  public void drawPath(float[] x, float[] y, int numPoints) { }
  public void fillPath(float[] x, float[] y, int numPoints) { }
  public void fillPathEO(float[] x, float[] y, int numPoints) { }
  public void setLineWidth(float width) { }
  public void setDashPattern(int[] dashpat, int phase) { }
  public void startClip(float llx, float lly, float width, float height) { }
  public void endClip() { }
  public void startRotation(float angle, float centerX, float centerY, float moveX, float moveY) { }
  public void endRotation() { }
  public void setLinkSrc(String linkID, float x, float y, float width, float height, int usePdfNamedDest) { }
  public void setLinkDest(String linkID, float x, float y, int usePdfNamedDest) { }
  public void setLinkURI(float x, float y, float width, float height, String uri) { }
  public void newOutline(String thisID, String parentID, String text, int style, int color,
                         String internalDest, String uriDest, int open, int usePdfNamedDest) { }
}
