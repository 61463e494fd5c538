package oracle.xdo.template.rtf;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.xdo.common.font.BaseFont;
import oracle.xdo.common.font.Font;
import oracle.xdo.common.font.Type1Font;
import oracle.xdo.template.rtf.basic.RTFMargin;
import oracle.xdo.template.rtf.basic.RTFText;
import oracle.xdo.template.rtf.group.RTFBackgroundGroup;
import oracle.xdo.template.rtf.group.RTFColor;
import oracle.xdo.template.rtf.group.RTFColorGroup;
import oracle.xdo.template.rtf.group.RTFDocVarGroup;
import oracle.xdo.template.rtf.group.RTFFontGroup;
import oracle.xdo.template.rtf.group.RTFGroup;
import oracle.xdo.template.rtf.group.RTFGroupProvider;
import oracle.xdo.template.rtf.group.RTFInfoGroup;
import oracle.xdo.template.rtf.group.RTFListGroup;
import oracle.xdo.template.rtf.group.RTFListOverrideGroup;
import oracle.xdo.template.rtf.group.RTFStyleSheetGroup;
import oracle.xdo.template.rtf.group.RTFUserPropGroup;
import oracle.xdo.template.rtf.util.ContextPool;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads an RTF layout template (events of RTFReader) into an XSL-FO stylesheet (FOTemplate):
 * the header groups (fonts, colors, styles, lists, info, document variables) go to their
 * RTFGroup; body text and formatting go to an RTFParagraph per formatting run, which writes
 * fo:block / fo:inline; sections give the page masters, \header and \footer groups the static
 * contents; table rows (\trowd \cellx \cell \row, nested by \itap) become fo:table; \listtext
 * labels become fo:list-item. The text of the paragraphs comes back through handleText, where
 * the &lt;?...?&gt; statements are compiled into XSL: fields (format-date/-number in a mask),
 * for-each, for-each-group, if, choose, sort, templates, variables, parameters, imports and page
 * breaks between loop items.
 * <p>
 * An XSL statement opens where its start tag is written; at its end tag the nodes between the
 * two are moved into it, at the level of the nearest element holding both (a whole table row
 * when start and end lie in cells of one row), so a loop that starts in the first cell of a row
 * and ends in the last cell repeats the row.
 */
public class RTFTemplateParser
  implements RTFReader.Handler, RTFGroupProvider, RTF2FOTextFilter, PDFPropertyProvider, RTFTextTokenTypes
{
  /** Destinations that hold nothing for the layout. */
  private static final String[] SKIPPED =
  { "filetbl", "revtbl", "pntext", "pnseclvl", "xe", "tc", "ftnsep", "ftnsepc", "aftnsep", "aftnsepc", "template" };

  /** Keywords that add text to the paragraph, so the run of text goes on. */
  private static final String TEXT_WORDS =
    " tab line u lquote rquote ldblquote rdblquote endash emdash bullet zwj zwnj chpgn par page ";

  /**
   * Group 1 is the kind and group 4 the text after ':'; a kind with no ':' must end the statement.
   */
  private static final Pattern STATEMENT = Pattern.compile(
    "(for-each-group|for-each|if|choose|when|otherwise|sort|call-template|call|template|variable|param|import"
    + "|split-by-page-break)(@[\\w-]+)?\\s*(:|$)(.*)", Pattern.DOTALL);
  /**
   * Only these kinds take an end tag; sort, call-template, variable, param, import and
   * split-by-page-break stand alone.
   */
  private static final Pattern END = Pattern.compile(
    "end\\s+(for-each-group|for-each|if|choose|when|otherwise|template)\\s*", Pattern.DOTALL);
  /**
   * A bare element name such as ORDER or a.b-c, with no path, axis or function.
   */
  private static final Pattern NAME = Pattern.compile("[A-Za-z_][\\w.\\-]*");
  /**
   * The lazy match ends the expression at the first ';', so the mask may hold further semicolons.
   */
  private static final Pattern FORMAT = Pattern.compile("format-(date|number)\\s*:(.*?);(.*)", Pattern.DOTALL);

  private final FOTemplate mTemplate = new FOTemplate();
  private final XMLDocument mDoc = mTemplate.getDocument();
  private final Hashtable mSettings = new Hashtable();

  private final RTFFontGroup mFonts = new RTFFontGroup();
  private final RTFColorGroup mColors = new RTFColorGroup();
  private final RTFStyleSheetGroup mStyles = new RTFStyleSheetGroup();
  private final RTFListGroup mLists = new RTFListGroup();
  private final RTFListOverrideGroup mListOverrides = new RTFListOverrideGroup();
  private final RTFInfoGroup mInfo = new RTFInfoGroup();
  private final RTFDocVarGroup mDocVars = new RTFDocVarGroup();
  private final RTFBackgroundGroup mBackground = new RTFBackgroundGroup();
  private final RTFUserPropGroup mUserProps = new RTFUserPropGroup();
  private final RTFMargin mMargin = new RTFMargin();

  /** brace depth, the header group being read and the depth it opened at */
  private int mDepth = 0;
  private RTFGroup mGroup = null;
  private int mGroupDepth = -1;
  /**
   * Depth of the group being skipped, or -1 when none is.
   */
  private int mSkipDepth = -1;
  /**
   * True between a { and its first keyword, which may name a destination.
   */
  private boolean mGroupStart = false;
  private boolean mIgnorable = false;

  /** the paragraph of the current run; the outer runs, with the depth of their group */
  private RTFParagraph mPara;
  private final Stack mParas = new Stack();
  private final Stack mParaDepths = new Stack();

  /** where the blocks go (flow, static content, table cell) and the block being written */
  private Element mRoot;
  private Element mBlock;
  private Stack mTables = new Stack();
  private RowDef mPendingDef = new RowDef();
  private String mBorderSide = null;
  /** saved places of the header and footer groups: {depth, root, block, tables} */
  private final Stack mRegions = new Stack();
  /**
   * Depth of the \listtext group, or -1 outside a label.
   */
  private int mLabelDepth = -1;
  private float mLabelLength = 0f;

  /** section: page size, margins, header and footer distances (twips) */
  private int[] mDocPage = { 12240, 15840, 1800, 1800, 1440, 1440, 720, 720 };
  /**
   * Indexes here and in mDocPage: 0 width, 1 height, 2-5 left, right, top and bottom margins, 6-7
   * header and footer distances. The defaults are 612 by 792pt with 90pt side margins, 72pt top
   * and bottom margins and 36pt distances. A section starts from the document's values and goes
   * back to them at \sectd.
   */
  private int[] mPage = mDocPage.clone();
  private boolean mTitlePage = false;
  private int mDeff = -1;

  /** the statements open, innermost last: {kind, element} */
  private final Stack mOpen = new Stack();
  /**
   * Statements closed in a row's first cell wait here until the row ends: {kind, start, end
   * marker, cell}.
   */
  private final Vector mDeferred = new Vector();
  /**
   * Start of a statement cut off by the end of the run.
   */
  private String mPending = "";
  /**
   * Whether the current line held a statement, and whether it held literal text.
   */
  private boolean mLineStatement = false;
  private boolean mLineLiteral = false;

  private float mLayoutLength = 0f;
  private final Hashtable mBaseFonts = new Hashtable();

  public RTFTemplateParser(Properties config)
  {
    if (config != null)
      ContextPool.addContext(mDoc, CONFIG_PROPERTIES, config);
    ContextPool.addContext(mDoc, GLOBAL_SETTINGS, mSettings);
    ContextPool.addContext(mDoc, TOC_MAP, new Hashtable());
    ContextPool.addContext(mDoc, SHAPE_RATIO_X, Float.valueOf(635f));
    ContextPool.addContext(mDoc, SHAPE_RATIO_Y, Float.valueOf(635f));
    RTFProperty.setRuntimeObj(mDoc, "parser", this);
    mPara = new RTFParagraph(this);
    mTemplate.newSection();
    mRoot = mTemplate.getBodyElement();
    mBlock = newBlock(mRoot);
  }

  public FOTemplate getTemplate()
  {
    return mTemplate;
  }

  /**
   * Ends the document: the last run, open tables and the last section; adds the global
   * parameters and loop variables of the stylesheet.
   */
  public void finish()
  {
    flush();
    closeTables();
    // The last block is dropped when empty, before the page master is set.
    removeEmptyBlock(mBlock);
    endSection();
    dropHeightMarks();
    // the last page of the document, for the total page count
    newBlock(mTemplate.getBodyElement()).setAttribute("id", RTFTextToken.LAST_PAGE_ID);
    mTemplate.createGlobalParameters();
    mTemplate.createGlobalPositionVariables();
  }

  /**
   * The paragraphs mark their blocks with zero heights (line ended, return ignored); the FO
   * processor would take them as the height of the block.
   */
  private void dropHeightMarks()
  {
    // Only attributes change, so the live list keeps its length.
    org.w3c.dom.NodeList nl = mDoc.getElementsByTagName("fo:block");
    for (int i = 0; i < nl.getLength(); i++)
    {
      Element b = (Element) nl.item(i);
      String h = b.getAttribute("height");
      if (RTFParagraph.SET_HEIGHT_MARK.equals(h) || RTFParagraph.IGNORE_RETURN_MARK.equals(h))
        b.removeAttribute("height");
    }
  }

  // ---------------------------------------------------------------- reader events

  public void begingroup()
  {
    mDepth++;
    // Inside a skipped destination, only the depth is counted.
    if (mSkipDepth >= 0)
      return;
    if (mGroup != null)
    {
      mGroup.begingroup();
      return;
    }
    if (mPara.inExtension())
    {
      mPara.begingroup();
      return;
    }
    mGroupStart = true;
    mIgnorable = false;
    // The outer run is written first, with the formatting it had.
    flush();
    mParas.push(mPara);
    mParaDepths.push(Integer.valueOf(mDepth));
    // The group works on a copy, so its formatting ends at its }.
    mPara = (RTFParagraph) mPara.clone();
    mPara.begingroup();
  }

  public void endgroup()
  {
    // depth is that of the group being closed.
    int depth = mDepth--;
    mGroupStart = false;
    if (mSkipDepth >= 0)
    {
      if (depth > mSkipDepth)
        return;
      mSkipDepth = -1;
    }
    else if (mGroup != null)
    {
      if (depth > mGroupDepth)
      {
        mGroup.endgroup();
        return;
      }
      // The header group ends here; its paragraph, pushed at the {, is popped below.
      mGroup = null;
    }
    else if (mPara.inExtension())
    {
      mPara.endgroup();
      // The } closed a group of the extension only.
      if (mPara.inExtension())
        return;
    }
    // Only the } of a group that pushed a paragraph pops one.
    if (mParaDepths.isEmpty() || ((Integer) mParaDepths.peek()).intValue() != depth)
      return;
    // Flushed before the label or region ends, so its text is written inside it.
    flush();
    if (depth == mLabelDepth)
      endLabel();
    if (!mRegions.isEmpty() && ((Integer) ((Object[]) mRegions.peek())[0]).intValue() == depth)
      endRegion();
    mParaDepths.pop();
    mPara = (RTFParagraph) mParas.pop();
  }

  public void keyword(String word)
  {
    keyword(word, false, 0);
  }

  public void keyword(String word, int parameter)
  {
    keyword(word, true, parameter);
  }

  public void text(String text)
  {
    mGroupStart = false;
    if (mSkipDepth >= 0)
      return;
    if (mGroup != null)
      mGroup.handleText(text);
    else
      mPara.parseText(text);
  }

  private void keyword(String word, boolean hasParam, int p)
  {
    boolean first = mGroupStart;
    mGroupStart = false;
    if (mSkipDepth >= 0)
      return;
    if (mGroup != null)
    {
      if (hasParam)
        mGroup.handleKeyword(word, p);
      else
        mGroup.handleKeyword(word);
      return;
    }
    if (mPara.inExtension())
    {
      forward(word, hasParam, p);
      return;
    }
    if ("*".equals(word))
    {
      mIgnorable = true;
      // The word after \* still counts as the first of the group.
      mGroupStart = first;
      return;
    }
    if (first && destination(word))
      return;
    if (table(word, hasParam, p) || section(word, hasParam, p))
      return;
    if ("pard".equals(word))
    {
      flush();
      // the label's own \pard keeps the list label status
      if (mLabelDepth < 0 || mDepth < mLabelDepth)
        resetParagraph(mPara);
      return;
    }
    if ("ansicpg".equals(word))
    {
      // E.g. \ansicpg1252 gives "windows-1252".
      mSettings.put("rtf:ansicpg", "windows-" + p);
      mPara.mDefaultEncoding = "windows-" + p;
      return;
    }
    if ("deff".equals(word))
    {
      mDeff = p;
      mPara.setF(p);
      return;
    }
    // The spaces around each word keep "ta" from matching "tab". Other words change formatting, so
    // the text so far is written first.
    if (TEXT_WORDS.indexOf(" " + word + " ") < 0)
      flush();
    forward(word, hasParam, p);
    // \plain goes back to the \deff font; a paragraph or page end writes the run at once.
    if ("plain".equals(word) && mDeff >= 0)
      mPara.setF(mDeff);
    else if ("par".equals(word) || "page".equals(word))
      flush();
  }

  private void forward(String word, boolean hasParam, int p)
  {
    if (hasParam)
      mPara.parseKeyword(word, p);
    else
      mPara.parseKeyword(word);
  }

  /**
   * The keyword that opens a group: a header group, a header or footer, a list label, or a
   * destination that is skipped.
   */
  private boolean destination(String word)
  {
    RTFGroup g = null;
    if ("fonttbl".equals(word))
      g = mFonts;
    else if ("colortbl".equals(word))
      g = mColors;
    else if ("stylesheet".equals(word))
      g = mStyles;
    else if ("listtableEX".equals(word) || "listtable".equals(word))
      g = mLists;
    else if ("listoverridetableEX".equals(word) || "listoverridetable".equals(word))
      g = mListOverrides;
    else if ("info".equals(word))
      g = mInfo;
    else if ("docvarEX".equals(word))
      g = mDocVars;
    else if ("backgroundEX".equals(word))
      g = mBackground;
    else if ("userpropsEX".equals(word))
      g = mUserProps;
    if (g != null)
    {
      mGroup = g;
      mGroupDepth = mDepth;
      g.setBeginLevel(mDepth);
      // the keyword may be the first of the group's content (docvar, info)
      if (g == mDocVars)
        g.handleKeyword(word);
      return true;
    }
    if (word.startsWith("header") || word.startsWith("footer"))
    {
      // \headery and \footery are distances, read by section().
      if (!word.endsWith("y"))
      {
        beginRegion(word);
        return true;
      }
      return false;
    }
    if ("listtext".equals(word))
    {
      beginLabel();
      return true;
    }
    // groups read as they come: nested table properties, the picture of a shape
    if ("nesttablepropsEX".equals(word) || "shppictEX".equals(word))
      return true;
    // \nonshppict is the alternate of a picture that is read through \shppict.
    boolean skip = "nonshppict".equals(word);
    for (int i = 0; i < SKIPPED.length && !skip; i++)
      skip = SKIPPED[i].equals(word);
    // ignorable destinations nothing here or in the paragraph reads (comments go to the paragraph)
    if (skip || (mIgnorable && word.endsWith("EX")
                 && RTFObjectFactory.getInstance(RTFParagraph.PACKAGE, word) instanceof RTFObjectFactory.Ignored))
    {
      // Everything up to the matching } is dropped. The factory was asked only whether some class
      // reads the destination.
      mSkipDepth = mDepth;
      return true;
    }
    return false;
  }

  // ---------------------------------------------------------------- paragraphs

  /**
   * Writes the text gathered by the current run into the current block.
   */
  private void flush()
  {
    if (mPara.inExtension() || !mPara.hasText())
      return;
    // A list label does not open or close tables.
    if (mLabelDepth < 0)
      adjustTables(mPara.getItap());
    // A list item whose list is not defined is written as a plain paragraph; \ls0 looks up list 1.
    if (mPara.mListStatus == 2 && getListOverrideGroup().getListByOverrideId(getListGroup(),
        getStyleSheetGroup(), mPara.mLs > 0 ? mPara.mLs : 1, mPara.mIlvl) == null)
      mPara.setListStatus(0);
    // The paragraph returns the block that later text goes to.
    mBlock = (Element) mPara.getTransformedFO(mDoc, mRoot, mBlock);
  }

  /**
   * \pard: the paragraph formatting back to its defaults, the character formatting stays.
   */
  private static void resetParagraph(RTFParagraph p)
  {
    p.mHAlign = RTFParagraph.H_ALIGN_LEFT;
    p.mLi = p.mRi = p.mFi = p.mLin = p.mRin = 0;
    p.mSb = p.mSa = p.mSbauto = p.mSaauto = p.mSl = 0;
    p.mSlmult = 1;
    p.mIntbl = false;
    p.mItap = 0;
    p.mIgnore = false;
    p.mWidctlpar = p.mKeep = p.mKeepn = p.mPagebb = false;
    p.mListStatus = 0;
    p.mLs = p.mIlvl = 0;
    p.mTabStops = new Vector(6);
    p.mListStops = new Vector(2);
    p.mJclisttab = false;
    p.mBorders = new Vector(4);
    p.mCurrentBorder = null;
    p.mBidiParagraph = RTFParagraph.BIDI_LTR;
    p.mAppliedStylesheet = false;
    p.mHeadingInfo = null;
    p.mCbpat = -1;
    p.mStyleName = "Normal";
  }

  private Element newBlock(Node parent)
  {
    Element b = FOTemplate.createFOBlockElement(mDoc);
    parent.appendChild(b);
    return b;
  }

  private static void removeEmptyBlock(Element block)
  {
    if (block != null && emptyBefore(block, null) && block.getParentNode() != null)
      block.getParentNode().removeChild(block);
  }

  /**
   * The block that new content goes before: the current one, or a new one after it when the
   * current one holds something already.
   */
  private Element freeBlock()
  {
    if (emptyBefore(mBlock, null))
      return mBlock;
    Element b = FOTemplate.createFOBlockElement(mDoc);
    // Inserts after mBlock; with no next sibling this appends.
    mBlock.getParentNode().insertBefore(b, mBlock.getNextSibling());
    return b;
  }

  private void beginLabel()
  {
    adjustTables(mPara.getItap());
    mBlock = FOTemplate.createListItemLabel(mDoc, freeBlock());
    mPara.setListStatus(1);
    mLabelDepth = mDepth;
    mLabelLength = 0f;
  }

  private void endLabel()
  {
    mLabelDepth = -1;
    // Called before the label's paragraph is popped, so the peek below is the outer paragraph,
    // which writes the item body.
    mBlock = FOTemplate.createListItemBody(mDoc, mBlock);
    ((RTFParagraph) mParas.peek()).setListStatus(2);
  }

  private void beginRegion(String word)
  {
    Element region;
    if ("header".equals(word))
      region = mTemplate.getHeaderElement();
    else if ("footer".equals(word))
      region = mTemplate.getFooterElement();
    else if ("headerl".equals(word))
      region = mTemplate.getHeaderLElement();
    else if ("headerr".equals(word))
      region = mTemplate.getHeaderRElement();
    else if ("footerl".equals(word))
      region = mTemplate.getFooterLElement();
    else if ("footerr".equals(word))
      region = mTemplate.getFooterRElement();
    else if ("headerf".equals(word))
      region = mTemplate.getHeaderFPElement();
    else
      region = mTemplate.getFooterFPElement();
    // endRegion restores these at the } of the same depth.
    mRegions.push(new Object[] { Integer.valueOf(mDepth), mRoot, mBlock, mTables });
    mRoot = region;
    mBlock = newBlock(region);
    // Tables of the region are kept apart from those of the body.
    mTables = new Stack();
    resetParagraph(mPara);
  }

  private void endRegion()
  {
    closeTables();
    removeEmptyBlock(mBlock);
    Object[] saved = (Object[]) mRegions.pop();
    mRoot = (Element) saved[1];
    mBlock = (Element) saved[2];
    mTables = (Stack) saved[3];
  }

  // ---------------------------------------------------------------- sections

  private static final String[] PAGE_WORDS =
  { "paperw", "paperh", "margl", "margr", "margt", "margb" };
  private static final String[] SECTION_WORDS =
  { "pgwsxn", "pghsxn", "marglsxn", "margrsxn", "margtsxn", "margbsxn", "headery", "footery" };

  private boolean section(String word, boolean hasParam, int p)
  {
    for (int i = 0; i < PAGE_WORDS.length; i++)
    {
      if (PAGE_WORDS[i].equals(word))
      {
        mMargin.parseKeyword(word, p);
        // Document words set both the default and the current section; section words set only the
        // latter.
        mDocPage[i] = p;
        mPage[i] = p;
        return true;
      }
    }
    for (int i = 0; i < SECTION_WORDS.length; i++)
    {
      if (SECTION_WORDS[i].equals(word))
      {
        mPage[i] = p;
        return true;
      }
    }
    if ("sectd".equals(word))
    {
      mPage = mDocPage.clone();
      mTitlePage = false;
    }
    else if ("titlepg".equals(word))
      mTitlePage = true;
    else if ("facingp".equals(word))
      mTemplate.setLR(true);
    else if ("margmirror".equals(word))
      mTemplate.setMirrorMargin(true);
    else if ("sect".equals(word))
    {
      flush();
      closeTables();
      endSection();
      mTemplate.newSection();
      mRoot = mTemplate.getBodyElement();
      // The old block is dropped only after the new one exists, and only if it holds nothing.
      Element last = mBlock;
      mBlock = newBlock(mRoot);
      removeEmptyBlock(last);
    }
    else
      return false;
    return true;
  }

  /**
   * The page master of the section just read: page size and margins, header and footer
   * extents; then the first page and left/right page masters.
   */
  private void endSection()
  {
    Element body = mTemplate.getBodyLayoutElement();
    Element spm = (Element) body.getParentNode();
    // The header sits in the page margin up to the header distance, and the body margin takes the
    // rest. With the defaults, the page margin-top is min(720, 1440) twips = 36pt, and the body
    // margin-top and header extent are 1440 - 720 = 36pt. The max keeps 0 when the header distance
    // is larger.
    int top = Math.max(0, mPage[4] - mPage[6]);
    int bottom = Math.max(0, mPage[5] - mPage[7]);
    spm.setAttribute("page-width", RTFProperty.twipToPointString(mPage[0]));
    spm.setAttribute("page-height", RTFProperty.twipToPointString(mPage[1]));
    spm.setAttribute("margin-left", RTFProperty.twipToPointString(mPage[2]));
    spm.setAttribute("margin-right", RTFProperty.twipToPointString(mPage[3]));
    spm.setAttribute("margin-top", RTFProperty.twipToPointString(Math.min(mPage[6], mPage[4])));
    spm.setAttribute("margin-bottom", RTFProperty.twipToPointString(Math.min(mPage[7], mPage[5])));
    body.setAttribute("margin-top", RTFProperty.twipToPointString(top));
    body.setAttribute("margin-bottom", RTFProperty.twipToPointString(bottom));
    mTemplate.getHeaderLayoutElement().setAttribute("extent", RTFProperty.twipToPointString(top));
    mTemplate.getFooterLayoutElement().setAttribute("extent", RTFProperty.twipToPointString(bottom));
    mTemplate.parseConnectedHF();
    mTemplate.setFP(mTitlePage);
    mTemplate.parseConditionalHF();
  }

  // ---------------------------------------------------------------- tables

  /** the cell definitions of a row: \trowd, \cellx and the cell keywords before each \cellx */
  private static class RowDef
  {
    int left = 0;
    /**
     * 108 twips gives 5.4pt of cell padding on each side.
     */
    int gap = 108;
    boolean header = false;
    Vector cells = new Vector();
    CellDef current = new CellDef();
  }

  private static class CellDef
  {
    int x;
    int background = -1;
    String align = null;
    /**
     * 0 is not merged, 1 the first cell of a vertical merge (\clvmgf), 2 merged with the cell
     * above (\clvmrg).
     */
    int vmerge = 0;
    Hashtable borders = new Hashtable();
  }

  private static class Table
  {
    Element table, body, row;
    Vector cells = new Vector();
    Vector rows = new Vector();
    RowDef def;
    Element root, block;
  }

  private boolean table(String word, boolean hasParam, int p)
  {
    Table t = mTables.isEmpty() ? null : (Table) mTables.peek();
    // Definitions read before any table is open go to mPendingDef, which the next outer table
    // takes.
    RowDef def = (t == null) ? mPendingDef : t.def;
    if ("trowd".equals(word))
    {
      def = new RowDef();
      if (t == null)
        mPendingDef = def;
      else
        t.def = def;
      mBorderSide = null;
    }
    else if ("trgaph".equals(word))
      def.gap = p;
    else if ("trleft".equals(word))
      def.left = p;
    else if ("trhdr".equals(word))
      def.header = true;
    else if ("cellx".equals(word))
    {
      def.current.x = p;
      def.cells.addElement(def.current);
      def.current = new CellDef();
      mBorderSide = null;
    }
    else if (word.startsWith("clbrdr") && word.length() == 7)
    {
      // \clbrdrt, b, l and r give the side; a side starts as a solid 0.5pt black border.
      mBorderSide = "tblr".indexOf(word.charAt(6)) < 0 ? null
        : new String[] { "top", "bottom", "left", "right" }["tblr".indexOf(word.charAt(6))];
      if (mBorderSide != null)
        def.current.borders.put(mBorderSide, new String[] { "solid", "0.5pt", "#000000" });
    }
    else if (word.startsWith("trbrdr"))
      mBorderSide = "";
    else if (word.startsWith("brdr") && mBorderSide != null)
    {
      // An empty side marks a row border (\trbrdr), whose \brdr words are taken and dropped.
      if (mBorderSide.length() == 0)
        return true;
      String[] b = (String[]) def.current.borders.get(mBorderSide);
      if ("brdrw".equals(word))
        b[1] = RTFProperty.twipToPointString(p);
      else if ("brdrcf".equals(word))
      {
        Vector colors = mColors.getColors();
        // Color numbers count from 1 into the color list; 0 or a number out of range keeps black.
        if (p > 0 && p <= colors.size())
          b[2] = ((RTFColor) colors.elementAt(p - 1)).toHexString();
      }
      else if ("brdrnone".equals(word) || "brdrnil".equals(word))
        b[0] = "none";
      else if ("brdrdb".equals(word))
        b[0] = "double";
      else if ("brdrdot".equals(word))
        b[0] = "dotted";
      else if (word.startsWith("brdrdash"))
        b[0] = "dashed";
    }
    else if ("clcbpat".equals(word))
      def.current.background = p;
    else if ("clvmgf".equals(word))
      def.current.vmerge = 1;
    else if ("clvmrg".equals(word))
      def.current.vmerge = 2;
    else if ("clvertalc".equals(word))
      def.current.align = "center";
    else if ("clvertalb".equals(word))
      def.current.align = "after";
    else if ("cell".equals(word) || "nestcell".equals(word))
      endCell();
    else if ("row".equals(word) || "nestrow".equals(word))
      endRow();
    else
    {
      // other row and cell properties are not used
      return word.startsWith("cl") || word.startsWith("tr");
    }
    return true;
  }

  /**
   * Opens or closes tables until as many are open as the paragraph is deep in tables, and opens
   * a row when the innermost table has none open.
   */
  private void adjustTables(int itap)
  {
    while (mTables.size() > itap)
      closeTable();
    while (mTables.size() < itap)
    {
      Table t = new Table();
      // Only the outermost table takes the pending definition; a nested one starts empty.
      t.def = mTables.isEmpty() ? mPendingDef : new RowDef();
      t.table = FOTemplate.createFOElement(mDoc, "table");
      t.table.setAttribute("table-layout", "fixed");
      t.body = FOTemplate.createFOElement(mDoc, "table-body");
      t.table.appendChild(t.body);
      // The table goes before a free block, which stays after it and becomes current again when
      // the table closes.
      Element next = freeBlock();
      next.getParentNode().insertBefore(t.table, next);
      t.root = mRoot;
      t.block = next;
      mTables.push(t);
    }
    if (!mTables.isEmpty() && ((Table) mTables.peek()).row == null)
    {
      Table t = (Table) mTables.peek();
      t.row = FOTemplate.createFOElement(mDoc, "table-row");
      t.body.appendChild(t.row);
      t.cells = new Vector();
      openCell(t);
    }
  }

  private void openCell(Table t)
  {
    Element cell = FOTemplate.createFOElement(mDoc, "table-cell");
    t.row.appendChild(cell);
    t.cells.addElement(cell);
    mRoot = cell;
    mBlock = newBlock(cell);
  }

  private void endCell()
  {
    if (mPara.inExtension())
      return;
    // A \cell is always in a table, even when the paragraph says depth 0.
    adjustTables(Math.max(1, mPara.getItap()));
    mPara.markFinal();
    mBlock = (Element) mPara.getTransformedFO(mDoc, mRoot, mBlock);
    // A cell is opened after every \cell; the one after the last is removed at \row when empty.
    openCell((Table) mTables.peek());
  }

  /**
   * Ends the row: the cell opened after the last \cell goes, the cells get the widths, borders
   * and shading of the row definition, the table its columns.
   */
  private void endRow()
  {
    if (mTables.isEmpty() || ((Table) mTables.peek()).row == null)
      return;
    Table t = (Table) mTables.peek();
    Element last = (Element) t.cells.lastElement();
    // At least one cell stays.
    if (t.cells.size() > 1 && emptyBefore(last, null))
    {
      t.row.removeChild(last);
      t.cells.removeElement(last);
    }
    RowDef def = t.def;
    Vector colors = mColors.getColors();
    int x = def.left;
    // Cells beyond the definitions get no width or borders, and unused definitions are ignored.
    int n = Math.min(t.cells.size(), def.cells.size());
    // Holds {row, n+1 cell edges, cells, merge flags}.
    Object[] geometry = { t.row, new int[n + 1], new Element[n], new int[n] };
    ((int[]) geometry[1])[0] = x;
    for (int i = 0; i < n; i++)
    {
      // Each right edge is the larger of its \cellx and the edge before, so edges never go left: a
      // \cellx before the previous edge gives a cell of width 0.
      CellDef cd = (CellDef) def.cells.elementAt(i);
      Element cell = (Element) t.cells.elementAt(i);
      ((int[]) geometry[1])[i + 1] = x = Math.max(x, cd.x);
      ((Element[]) geometry[2])[i] = cell;
      ((int[]) geometry[3])[i] = cd.vmerge;
      cell.setAttribute("padding-start", RTFProperty.twipToPointString(def.gap));
      cell.setAttribute("padding-end", RTFProperty.twipToPointString(def.gap));
      String[] sides = { "top", "bottom", "left", "right" };
      for (int s = 0; s < sides.length; s++)
      {
        String[] b = (String[]) cd.borders.get(sides[s]);
        if (b != null && !"none".equals(b[0]))
          cell.setAttribute("border-" + sides[s], b[1] + " " + b[0] + " " + b[2]);
      }
      if (cd.background > 0 && cd.background <= colors.size())
        cell.setAttribute("background-color", ((RTFColor) colors.elementAt(cd.background - 1)).toHexString());
      if (cd.align != null)
        cell.setAttribute("display-align", cd.align);
    }
    t.rows.addElement(geometry);
    // The first row sets the indent, e.g. \trleft0 with \trgaph108 gives 5.4pt.
    if (t.rows.size() == 1)
      t.table.setAttribute("start-indent", RTFProperty.twipToPointString(def.left + def.gap));
    // Must run before the row moves to a header and before t.row is reset, since deferred
    // statements are found by their row.
    liftDeferred(t);
    // header rows before the first body row repeat on each page
    if (def.header && t.body.getFirstChild() == t.row)
    {
      // Columns are added only when the table closes, so the body's previous sibling is nothing or
      // the header.
      Node head = t.body.getPreviousSibling();
      if (!(head instanceof Element) || !"fo:table-header".equals(((Element) head).getTagName()))
      {
        head = FOTemplate.createFOElement(mDoc, "table-header");
        t.table.insertBefore(head, t.body);
      }
      head.appendChild(t.row);
    }
    t.row = null;
    mRoot = t.root;
    mBlock = t.block;
  }

  private void closeTable()
  {
    Table t = (Table) mTables.peek();
    if (t.row != null)
      endRow();
    columns(t);
    // a table of header rows only keeps them as its body
    Node head = t.body.getPreviousSibling();
    if (t.body.getFirstChild() == null && head instanceof Element
        && "fo:table-header".equals(((Element) head).getTagName()))
      FOContext.adoptChildren(t.body, (Element) head);
    mTables.pop();
    mRoot = t.root;
    mBlock = t.block;
  }

  /**
   * The columns of the table are the spaces between the cell edges of all its rows; a cell
   * across several of them spans them, a cell merged with the one above (\clvmrg) goes and the
   * one above spans its row too.
   */
  private void columns(Table t)
  {
    // The TreeSet keeps the edges sorted, each edge once.
    java.util.TreeSet edges = new java.util.TreeSet();
    for (int r = 0; r < t.rows.size(); r++)
    {
      int[] x = (int[]) ((Object[]) t.rows.elementAt(r))[1];
      for (int i = 0; i < x.length; i++)
        edges.add(Integer.valueOf(x[i]));
    }
    if (edges.size() < 2)
      return;
    Integer[] grid = (Integer[]) edges.toArray(new Integer[0]);
    Node first = t.table.getFirstChild();
    for (int i = 1; i < grid.length; i++)
    {
      Element col = FOTemplate.createFOElement(mDoc, "table-column");
      // E.g. edges 0, 2880 and 5760 give two columns of 144pt and a width of 288pt.
      col.setAttribute("column-width", RTFProperty.twipToPointString(grid[i].intValue() - grid[i - 1].intValue()));
      t.table.insertBefore(col, first);
    }
    t.table.setAttribute("width", RTFProperty.twipToPointString(grid[grid.length - 1].intValue() - grid[0].intValue()));
    Hashtable above = new Hashtable();
    Element lastRow = null;
    for (int r = 0; r < t.rows.size(); r++)
    {
      Object[] row = (Object[]) t.rows.elementAt(r);
      int[] x = (int[]) row[1];
      Element[] cells = (Element[]) row[2];
      int[] vmerge = (int[]) row[3];
      Element tr = (Element) row[0];
      // Merges only continue from the row just above, in the same header or body.
      boolean next = lastRow != null && lastRow.getParentNode() == tr.getParentNode();
      Hashtable owners = new Hashtable();
      for (int i = 0; i < cells.length; i++)
      {
        // Counts the edges from the left edge up to, not including, the right one: a cell from 0
        // to 5760 on edges 0, 2880, 5760 spans 2.
        int span = edges.subSet(Integer.valueOf(x[i]), Integer.valueOf(x[i + 1])).size();
        if (span > 1)
          cells[i].setAttribute("number-columns-spanned", String.valueOf(span));
        Integer key = Integer.valueOf(x[i]);
        Element owner = next ? (Element) above.get(key) : null;
        // A merged cell is matched by its left edge and removed only when empty; the cell above
        // then spans one more row.
        if (vmerge[i] == 2 && owner != null && emptyBefore(cells[i], null))
        {
          String rows = owner.getAttribute("number-rows-spanned");
          owner.setAttribute("number-rows-spanned",
                             String.valueOf((rows.length() == 0 ? 1 : Integer.parseInt(rows)) + 1));
          cells[i].getParentNode().removeChild(cells[i]);
          owners.put(key, owner);
        }
        else if (vmerge[i] == 1)
          owners.put(key, cells[i]);
      }
      // A chain of merges runs only through consecutive rows.
      above = owners;
      lastRow = tr;
    }
  }

  private void closeTables()
  {
    while (!mTables.isEmpty())
      closeTable();
  }

  // ---------------------------------------------------------------- statements

  public XMLDocument getDocument()
  {
    return mDoc;
  }

  /**
   * Writes the text of a run at the context node of foc: literal text as text, each complete
   * &lt;?...?&gt; statement compiled; a statement cut by the end of the run waits for the next
   * run. A line of statements only gives no line of its own (the return is ignored).
   */
  public void handleText(FOContext foc, String text, boolean hidden, boolean cleanup, boolean inform)
  {
    // Text held back from the last run goes first.
    String s = mPending + text;
    mPending = "";
    int i = 0;
    while (i < s.length())
    {
      int a = s.indexOf("<?", i);
      if (a < 0)
      {
        literal(foc, s.substring(i));
        break;
      }
      literal(foc, s.substring(i, a));
      // The search starts after "<?", so "<?>" does not end itself.
      int b = s.indexOf("?>", a + 2);
      if (b < 0)
      {
        // At the end of a line, an unfinished statement is written as text.
        if (cleanup)
          literal(foc, s.substring(a));
        else
          mPending = s.substring(a);
        break;
      }
      statement(foc, s.substring(a + 2, b).trim());
      i = b + 2;
    }
    if (cleanup)
    {
      // On a line of statements only, the return is ignored.
      if (mLineStatement && !mLineLiteral)
        foc.setIgnoreReturn(true);
      mLineStatement = mLineLiteral = false;
    }
  }

  private void literal(FOContext foc, String text)
  {
    if (text.length() == 0)
      return;
    // White space alone does not count as text of the line.
    if (text.trim().length() > 0)
      mLineLiteral = true;
    Node ctx = foc.getContextNode();
    RTFTextToken.writeText(mDoc, ctx, text);
    // While a list label is written, its width is summed for the label layout length.
    if (foc.mOwner instanceof RTFParagraph && ((RTFParagraph) foc.mOwner).getListStatus() == 1)
      mLabelLength += getLayoutStrlen(((RTFParagraph) foc.mOwner).getRTFText(text));
  }

  private void statement(FOContext foc, String stmt)
  {
    // quotes typed in a word processor become typographic ones
    stmt = stmt.replace('\u2018', '\'').replace('\u2019', '\'').replace('\u201c', '"').replace('\u201d', '"');
    Node ctx = foc.getContextNode();
    Matcher end = END.matcher(stmt);
    mLineStatement = true;
    if (end.matches())
    {
      close(end.group(1), ctx);
      return;
    }
    Matcher f = FORMAT.matcher(stmt);
    if (f.matches())
    {
      // formatted by the runtime function of the mask's kind: SQL (DD-MON-YYYY, 9G999D99) or spreadsheet
      // (MM/dd/yyyy, #,##0.00), in the locale of the run
      String mask = f.group(3).trim();
      // A date mask is SQL when it has no 'y' or 'd'; a number mask is SQL when it has 9, G or D.
      boolean sql = "date".equals(f.group(1)) ? !mask.matches(".*[yd].*") : mask.matches(".*[9GD].*");
      // A formatted field counts as text of the line.
      mLineLiteral = true;
      // Only the first node of the expression is formatted.
      ctx.appendChild(FOTemplate.createXSLValueOfElement(mDoc, "xdoxslt:" + (sql ? "xdo" : "ms") + "_format_"
        + f.group(1) + "($_XDOXSLTCTX, string((" + path(f.group(2).trim(), !inLoop()) + ")[1]), " + mask + ")"));
      return;
    }
    Matcher m = STATEMENT.matcher(stmt);
    if (!m.matches())
    {
      mLineLiteral = true;
      // Outside loops, a bare name means any element of that name below, e.g. TOTAL gives
      // .//TOTAL.
      Element v = FOTemplate.createXSLValueOfElement(mDoc, path(stmt, !inLoop()));
      v.setAttribute("xdofo:field-name", stmt);
      ctx.appendChild(v);
      return;
    }
    String kind = m.group(1);
    String arg = m.group(4).trim();
    // -1 keeps trailing empty fields.
    String[] args = arg.split(";", -1);
    Element e;
    if ("for-each".equals(kind))
    {
      e = FOTemplate.createXSLElement(mDoc, "for-each");
      e.setAttribute("select", path(arg, true));
    }
    else if ("for-each-group".equals(kind))
    {
      e = FOTemplate.createXSLElement(mDoc, "for-each-group");
      e.setAttribute("select", path(args[0].trim(), true));
      // Without a key, the nodes are grouped by their own value.
      e.setAttribute("group-by", args.length > 1 ? args[1].trim() : ".");
    }
    else if ("if".equals(kind))
    {
      e = FOTemplate.createXSLElement(mDoc, "if");
      e.setAttribute("test", arg);
    }
    else if ("choose".equals(kind))
      e = FOTemplate.createXSLElement(mDoc, "choose");
    else if ("when".equals(kind) || "otherwise".equals(kind))
    {
      // A when or otherwise closes the one before, so they end up as siblings in the choose.
      if (!mOpen.isEmpty())
      {
        String top = (String) ((Object[]) mOpen.peek())[0];
        if ("when".equals(top) || "otherwise".equals(top))
          close(top, ctx);
      }
      e = FOTemplate.createXSLElement(mDoc, kind);
      if ("when".equals(kind))
        e.setAttribute("test", arg);
    }
    else if ("template".equals(kind))
    {
      e = FOTemplate.createXSLElement(mDoc, "template");
      e.setAttribute("name", arg);
    }
    else
    {
      single(kind, arg, args, ctx);
      return;
    }
    // The statement is put where its start tag is; the nodes up to its end tag move in when it
    // closes.
    ctx.appendChild(e);
    mOpen.push(new Object[] { kind, e });
  }

  /**
   * The statements that have no end tag.
   */
  private void single(String kind, String arg, String[] args, Node ctx)
  {
    Element root = mTemplate.getRootElement();
    if ("sort".equals(kind))
    {
      Element sort = FOTemplate.createXSLElement(mDoc, "sort");
      sort.setAttribute("select", args[0].trim());
      for (int i = 1; i < args.length; i++)
      {
        String a = args[i].trim();
        // Strips a leading "name =" and quotes: data-type='number' gives number, and anything
        // else, such as descending, goes to order.
        String v = a.replaceAll("^[\\w-]+\\s*=\\s*", "").replaceAll("^'|'$", "").replaceAll("^\"|\"$", "");
        if (a.startsWith("data-type") || "number".equals(v) || "text".equals(v))
          sort.setAttribute("data-type", v);
        else if (a.length() > 0)
          sort.setAttribute("order", v);
      }
      // The sort goes into the innermost open loop, after its other sorts; with no loop open, it
      // is dropped.
      for (int i = mOpen.size() - 1; i >= 0; i--)
      {
        Object[] o = (Object[]) mOpen.elementAt(i);
        if (((String) o[0]).startsWith("for-each"))
        {
          Element loop = (Element) o[1];
          Node after = loop.getFirstChild();
          while (after != null && after instanceof Element && "xsl:sort".equals(((Element) after).getTagName()))
            after = after.getNextSibling();
          loop.insertBefore(sort, after);
          return;
        }
      }
    }
    else if ("call-template".equals(kind) || "call".equals(kind))
    {
      Element call = FOTemplate.createXSLElement(mDoc, "call-template");
      call.setAttribute("name", arg);
      ctx.appendChild(call);
    }
    else if ("variable".equals(kind))
      ctx.appendChild(FOTemplate.createXSLVariableElement(mDoc, args[0].trim(),
                                                          args.length > 1 ? args[1].trim() : "''"));
    else if ("param".equals(kind))
    {
      Element param = FOTemplate.createXSLParamElement(mDoc, args[0].trim());
      if (args.length > 1)
        param.setAttribute("select", args[1].trim());
      // Parameters are global and go before the root template.
      root.insertBefore(param, mTemplate.getRootTemplate());
    }
    else if ("import".equals(kind))
    {
      Element imp = FOTemplate.createXSLElement(mDoc, "import");
      imp.setAttribute("href", arg);
      Node first = root.getFirstChild();
      // Goes after the imports already there and ahead of everything else, where XSLT requires
      // imports.
      while (first instanceof Element && "xsl:import".equals(((Element) first).getTagName()))
        first = first.getNextSibling();
      root.insertBefore(imp, first);
    }
    else if ("split-by-page-break".equals(kind))
    {
      // an empty block that breaks the page, after each item of the loop but the last
      Element test = FOTemplate.createXSLElement(mDoc, "if");
      test.setAttribute("test", "position() != last()");
      Element brk = FOTemplate.createFOBlockElement(mDoc);
      brk.setAttribute("break-before", "page");
      test.appendChild(brk);
      // The test goes before the block holding the statement.
      Element block = FOContext.findFOBlock((Element) ctx);
      block.getParentNode().insertBefore(test, block);
    }
  }

  private boolean inLoop()
  {
    for (int i = 0; i < mOpen.size(); i++)
      if (((String) ((Object[]) mOpen.elementAt(i))[0]).startsWith("for-each"))
        return true;
    return false;
  }

  /**
   * A plain element name stands for the elements of that name anywhere below the context.
   */
  private static String path(String expr, boolean descendants)
  {
    return (descendants && NAME.matcher(expr).matches()) ? ".//" + expr : expr;
  }

  /**
   * Ends the innermost open statement of that kind (and those opened inside it): the nodes from
   * its start to ctx move into it.
   */
  private void close(String kind, Node ctx)
  {
    int at = mOpen.size() - 1;
    // An end tag with no open statement of its kind is ignored.
    while (at >= 0 && !kind.equals(((Object[]) mOpen.elementAt(at))[0]))
      at--;
    if (at < 0)
      return;
    // Statements opened inside it close with it.
    while (mOpen.size() > at)
    {
      Object[] o = (Object[]) mOpen.pop();
      Element start = (Element) o[1];
      Element marker = mDoc.createElement("xdofo:end");
      ctx.appendChild(marker);
      // a loop or test from the start of a row's first cell to the end of that cell repeats the
      // row when the cell is also its last: known at the end of the row
      Node cell = cellOf(start);
      if (!"choose".equals(o[0]) && !"when".equals(o[0]) && !"otherwise".equals(o[0]) && !"template".equals(o[0])
          && cell != null && cell == cellOf(marker) && cell.getParentNode().getFirstChild() == cell
          && emptyBefore(cell, start))
      {
        mDeferred.addElement(new Object[] { o[0], start, marker, cell });
        continue;
      }
      lift(start, marker, false);
      finishStatement((String) o[0], start);
    }
  }

  /**
   * The statements closed in a row's first cell, at the end of the row: the row goes into those
   * that span the whole cell when it is the last one.
   */
  private void liftDeferred(Table t)
  {
    for (int i = 0; i < mDeferred.size(); i++)
    {
      Object[] d = (Object[]) mDeferred.elementAt(i);
      Node cell = (Node) d[3];
      if (cell.getParentNode() != t.row)
        continue;
      mDeferred.removeElementAt(i--);
      Element marker = (Element) d[2];
      // The whole row moves only when the statement's cell is the last and nothing follows its
      // end.
      boolean row = cell == t.cells.lastElement() && emptyAfter(cell, marker);
      lift((Element) d[1], marker, row);
      finishStatement((String) d[0], (Element) d[1]);
    }
  }

  private static Node cellOf(Node n)
  {
    while (n != null && !(n instanceof Element && "fo:table-cell".equals(((Element) n).getTagName())))
      n = n.getParentNode();
    return n;
  }

  /**
   * Whether nothing is written in e after the node.
   */
  private static boolean emptyAfter(Node e, Node n)
  {
    // Walks up from n to e, looking at what follows each node.
    for (; n != e; n = n.getParentNode())
      for (Node c = n.getNextSibling(); c != null; c = c.getNextSibling())
        if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().length() > 0
            || c instanceof Element && !emptyBefore(c, null))
          return false;
    return true;
  }

  /**
   * Moves the nodes between start and its end marker into start, at the level of the nearest
   * element holding both (the row itself when wholeRow).
   */
  private void lift(Element start, Element marker, boolean wholeRow)
  {
    // a becomes the nearest ancestor of the marker that also holds start.
    Node a = marker.getParentNode();
    while (a != null && !isAncestor(a, start))
      a = a.getParentNode();
    // With no common ancestor, or with the end already inside start, only the marker goes.
    if (a == null || isAncestor(start, marker))
    {
      marker.getParentNode().removeChild(marker);
      return;
    }
    Node s = childOf(a, start);
    Node e = childOf(a, marker);
    if (wholeRow)
      a = cellOf(a).getParentNode();
    // When the common level is a row, the whole row moves.
    if (a instanceof Element && "fo:table-row".equals(((Element) a).getTagName()))
    {
      s = e = a;
      a = a.getParentNode();
    }
    // The child holding the end moves too, unless it is a block with nothing before the end.
    boolean withEnd = e != marker
      && !("fo:block".equals(((Element) e).getTagName()) && emptyBefore(e, marker));
    // a block or run holding the start or the end is cut there: only the part between moves
    if (s != start && isText(s) && !emptyBefore(s, start))
      splitBefore(s, start);
    if (withEnd && isText(e))
    {
      splitBefore(e, marker);
      // After the split, the part before the end is the sibling before e.
      e = e.getPreviousSibling();
    }
    // start goes to the level of the common ancestor.
    if (s != start)
      a.insertBefore(start, s);
    Node n = (s == start) ? start.getNextSibling() : s;
    while (n != null && n != marker && (n != e || withEnd))
    {
      Node next = n.getNextSibling();
      start.appendChild(n);
      if (n == e)
        break;
      n = next;
    }
    marker.getParentNode().removeChild(marker);
  }

  private static boolean isText(Node n)
  {
    return "fo:block".equals(((Element) n).getTagName()) || "fo:inline".equals(((Element) n).getTagName());
  }

  /**
   * Moves what comes before n in its ancestors up to top into shallow copies of them, put before them.
   */
  private static void splitBefore(Node top, Node n)
  {
    for (; n != top; n = n.getParentNode())
    {
      Node p = n.getParentNode();
      // Shallow copies keep the attributes, so each part keeps its formatting.
      Node copy = p.cloneNode(false);
      while (p.getFirstChild() != n)
        copy.appendChild(p.getFirstChild());
      p.getParentNode().insertBefore(copy, p);
    }
  }

  private static boolean isAncestor(Node a, Node n)
  {
    for (; n != null; n = n.getParentNode())
      if (n == a)
        return true;
    return false;
  }

  private static Node childOf(Node a, Node n)
  {
    while (n.getParentNode() != a)
      n = n.getParentNode();
    return n;
  }

  /**
   * Whether nothing is written in e before the node (only empty blocks and inlines).
   */
  private static boolean emptyBefore(Node e, Node stop)
  {
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
    {
      // When the stop lies inside c, only what comes before it counts.
      if (isAncestor(c, stop))
        return c == stop || emptyBefore(c, stop);
      if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().length() > 0)
        return false;
      if (c instanceof Element)
      {
        String tag = ((Element) c).getTagName();
        if (!"fo:inline".equals(tag) && !"fo:block".equals(tag) || !emptyBefore(c, null))
          return false;
      }
    }
    return true;
  }

  private void finishStatement(String kind, Element e)
  {
    if (kind.startsWith("for-each"))
    {
      // the loop position variables go after the sort keys
      Vector sorts = new Vector();
      // xsl:sort must come first in a loop, so the sorts are taken off, the position variable
      // added, and the sorts put back in their order.
      while (e.getFirstChild() instanceof Element && "xsl:sort".equals(((Element) e.getFirstChild()).getTagName()))
        sorts.addElement(e.removeChild(e.getFirstChild()));
      FOTemplate.addPositionVariable(mDoc, e);
      for (int i = sorts.size() - 1; i >= 0; i--)
        e.insertBefore((Node) sorts.elementAt(i), e.getFirstChild());
    }
    else if ("choose".equals(kind))
    {
      // only xsl:when and xsl:otherwise stay inside: what comes before goes before, the rest after
      // a choice written in one run: the run's format goes inside the choice
      for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
        for (Node w = c.getFirstChild(); w != null && "fo:inline".equals(((Element) c).getTagName());)
        {
          Node next = w.getNextSibling();
          if (w instanceof Element && ((Element) w).getTagName().matches("xsl:when|xsl:otherwise"))
          {
            Node run = c.cloneNode(false);
            while (w.getFirstChild() != null)
              run.appendChild(w.getFirstChild());
            w.appendChild(run);
            e.insertBefore(w, c);
          }
          w = next;
        }
      boolean seen = false;
      // after is taken first, so the nodes moved behind the choose keep their order.
      Node after = e.getNextSibling();
      for (Node c = e.getFirstChild(); c != null;)
      {
        Node next = c.getNextSibling();
        String tag = (c instanceof Element) ? ((Element) c).getTagName() : "";
        if ("xsl:when".equals(tag) || "xsl:otherwise".equals(tag))
          seen = true;
        else if (!seen)
          e.getParentNode().insertBefore(c, e);
        else if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().length() == 0
                 || "fo:block".equals(tag) && emptyBefore(c, null))
          e.removeChild(c);
        else
          e.getParentNode().insertBefore(c, after);
        c = next;
      }
    }
    else if ("template".equals(kind))
      mTemplate.getRootElement().appendChild(e);
  }

  // ---------------------------------------------------------------- groups

  public RTFFontGroup getFontGroup()
  {
    return mFonts;
  }

  public RTFColorGroup getColorGroup()
  {
    return mColors;
  }

  public RTFStyleSheetGroup getStyleSheetGroup()
  {
    return mStyles;
  }

  public RTFInfoGroup getInfoGroup()
  {
    return mInfo;
  }

  public RTFListGroup getListGroup()
  {
    return mLists;
  }

  public RTFListOverrideGroup getListOverrideGroup()
  {
    return mListOverrides;
  }

  public RTFBackgroundGroup getBackgroundGroup()
  {
    return mBackground;
  }

  public RTFUserPropGroup getUserPropGroup()
  {
    return mUserProps;
  }

  public RTFMargin getMargin()
  {
    return mMargin;
  }

  // ---------------------------------------------------------------- text measures

  public void addLayoutLength(float length)
  {
    mLayoutLength += length;
  }

  public float getLayoutLength()
  {
    return mLayoutLength;
  }

  public void setLayoutLength(float length)
  {
    mLayoutLength = length;
  }

  public float getLabelLayoutLength()
  {
    return mLabelLength;
  }

  /** width in twips, as the indents and tab stops it is compared with */
  public float getLayoutStrlen(RTFText text)
  {
    // Multiplies by 20 to turn points into twips, e.g. 36pt gives 720.
    return getPDFFont(text).getMetrics(text.getText()).mWidth * 20f;
  }

  public float getLineHeight(RTFText text)
  {
    return getPDFFont(text).getMetrics(text.getText()).mHeight;
  }

  /**
   * The base-14 font closest to the family of the text: Courier for fixed pitch families,
   * Helvetica for sans serif ones, Times otherwise.
   */
  public Font getPDFFont(RTFText text)
  {
    String family = text.getFont() == null ? "" : text.getFont().toLowerCase();
    // The low two bits pick the face: 0 plain, 1 bold, 2 italic, 3 bold italic.
    int style = text.getStyle() & 3;
    String base;
    if (family.indexOf("courier") >= 0 || family.indexOf("mono") >= 0)
      base = new String[] { "Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique" }[style];
    else if (family.indexOf("arial") >= 0 || family.indexOf("helvetica") >= 0 || family.indexOf("sans") >= 0
             || family.indexOf("verdana") >= 0 || family.indexOf("tahoma") >= 0 || family.indexOf("calibri") >= 0)
      base = new String[] { "Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique" }[style];
    else
      base = new String[] { "Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic" }[style];
    // Each base font is loaded once and kept.
    BaseFont bf = (BaseFont) mBaseFonts.get(base);
    if (bf == null)
    {
      bf = new Type1Font(base);
      mBaseFonts.put(base, bf);
    }
    return new Font(text.getFont(), style, text.getSize(), bf);
  }
}
