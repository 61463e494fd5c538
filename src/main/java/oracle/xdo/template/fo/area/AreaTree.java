package oracle.xdo.template.fo.area;

import java.math.BigDecimal;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Stack;

import oracle.xdo.generator.Generator;
import oracle.xdo.generator.Image;
import oracle.xdo.generator.pseudo.FlowLayoutGenerator;
import oracle.xdo.template.fo.IDManager;
import oracle.xdo.template.fo.datatype.AreaRectangle;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.CombinedRectangle;
import oracle.xdo.template.fo.datatype.Direction;
import oracle.xdo.template.fo.datatype.Edge;

/**
 * The area tree of a document being formatted: the page being filled, the reference areas the
 * layout is inside, the id registry, attribute sets, page totals and page numbering. Finished
 * pages are written to the generator one by one.
 */
public class AreaTree
{
  public Generator mGenerator;
  public IDManager mIdMgr = new IDManager();
  /** attribute-set name -> Hashtable of AttrKey -> value */
  public Hashtable mAttributeSet = new Hashtable();
  /** colour value -> FOColor */
  public Hashtable mColorPool = new Hashtable();
  /** number format of the page numbers of the current page sequence ("1", "i", "A", "01"...) */
  public String mFormat;
  public boolean mRedoLastPage;

  private int mCurPageNumber;
  private int mPageCount;
  private PageArea mCurPage;
  private Stack<CombinedRectangle> mRefAreas = new Stack<CombinedRectangle>();
  private Hashtable<String, BigDecimal> mPageTotals = new Hashtable<String, BigDecimal>();
  private long mCancelledTime = -1;
  private boolean mBackToFOHandle;
  private boolean mPageHasMoreArea;
  private int mDHtmlID;
  private Properties mProps;
  private Markers mMarkers = new Markers();

  public AreaTree(Generator gen, Properties props)
  {
    mGenerator = gen;
    // Null properties are allowed; every lookup then gets its default.
    mProps = props == null ? new Properties() : props;
  }

  public String getConfig(String name, String def)
  {
    return mProps.getProperty(name, def);
  }

  // ------------------------------------------------------------------ pages

  /**
   * Starts a new page of the given size and margins (millipoints) with a body region at body
   * (page coordinates) holding columnCount columns; the page number goes up by one.
   */
  public PageArea newPage(int width, int height, int top, int bottom, int left, int right,
                          AreaRectangle body, byte columnCount, int columnGap, String writingMode)
  {
    // The number can later be changed by alterCurPageNumber or setInitialPageNumber, but the count
    // only ever grows, one per page.
    mCurPageNumber++;
    mPageCount++;
    mCurPage = new PageArea(mCurPageNumber, width, height, top, bottom, left, right);
    // Only "rl-tb" gives right-to-left; every other writing mode is treated as lr-tb.
    Edge edge = new Edge("rl-tb".equals(writingMode) ? Edge.RL_TB : Edge.LR_TB);
    RegionArea bodyRegion = new RegionArea(RegionArea.BODY, "xsl-region-body", body,
                                           new Direction(edge), edge);
    mCurPage.addRegion(bodyRegion);
    bodyRegion.getMainReferenceArea(columnCount, columnGap);
    // Reference areas of the previous page are dropped, leaving the body region at the bottom of
    // the stack.
    mRefAreas.clear();
    mRefAreas.push(bodyRegion.mCombinedRect);
    return mCurPage;
  }

  public PageArea getCurrentPage()
  {
    return mCurPage;
  }

  /** Writes the current page to the generator and forgets it. */
  public void outputPage()
  {
    if (mCurPage == null)
      return;
    if (mGenerator instanceof FlowLayoutGenerator)
      mCurPage.doFlowOutput((FlowLayoutGenerator) mGenerator);
    else
      mCurPage.doOutput(mGenerator);
    // The page is forgotten after writing, so a second call writes nothing until newPage.
    mCurPage = null;
  }

  public int getCurPageNumber()
  {
    return mCurPageNumber;
  }

  /** Gives the current page another number; the following pages count on from it. */
  public void alterCurPageNumber(int pageNumber)
  {
    // newPage increments this value before use, so the next page gets pageNumber + 1.
    mCurPageNumber = pageNumber;
    if (mCurPage != null)
      mCurPage.mPageNumber = pageNumber;
  }

  /** Sets the number the next page gets. */
  public void setInitialPageNumber(int pageNumber)
  {
    // newPage increments before use; for example, setting 5 makes the next page number 5.
    mCurPageNumber = pageNumber - 1;
  }

  public int getPageCount()
  {
    return mPageCount;
  }

  public void setDoesThePageHaveMoreArea(boolean more)
  {
    mPageHasMoreArea = more;
  }

  public boolean getDoesThePageHaveMoreArea()
  {
    return mPageHasMoreArea;
  }

  // ------------------------------------------------------------------ reference areas

  public void pushReferenceArea(CombinedRectangle rect)
  {
    mRefAreas.push(rect);
  }

  public CombinedRectangle popReferenceArea()
  {
    // An empty stack gives null here instead of throwing.
    return mRefAreas.isEmpty() ? null : mRefAreas.pop();
  }

  public CombinedRectangle getLastReferenceArea()
  {
    return mRefAreas.isEmpty() ? null : mRefAreas.peek();
  }

  // ------------------------------------------------------------------ attribute sets, totals

  public void createAttributeSet(String name)
  {
    if (name != null && mAttributeSet.get(name) == null)
      mAttributeSet.put(name, new Hashtable());
  }

  /** Puts an attribute into a set; a null value is left out. */
  public void putAttribute(String setName, AttrKey key, String value)
  {
    if (setName == null || value == null)
      return;
    createAttributeSet(setName);
    ((Hashtable) mAttributeSet.get(setName)).put(key, value);
  }

  public void addPageTotal(String name, BigDecimal value)
  {
    BigDecimal cur = mPageTotals.get(name);
    // The first value for a name starts the total.
    mPageTotals.put(name, cur == null ? value : cur.add(value));
  }

  public void substractPageTotal(String name, BigDecimal value)
  {
    BigDecimal cur = mPageTotals.get(name);
    // Subtracting from a name with no total starts it at the negated value.
    mPageTotals.put(name, cur == null ? value.negate() : cur.subtract(value));
  }

  public BigDecimal getPageTotal(String name)
  {
    return mPageTotals.get(name);
  }

  // ------------------------------------------------------------------ processing state

  /** When cancellation was asked for (System.currentTimeMillis), or -1. */
  public long getCancelledTime()
  {
    return mCancelledTime;
  }

  public void setCancelledTime(long time)
  {
    mCancelledTime = time;
  }

  public void setBackToFOHandle(boolean back)
  {
    mBackToFOHandle = back;
  }

  public boolean isBackToFOHandle()
  {
    return mBackToFOHandle;
  }

  private java.util.List<oracle.xdo.template.fo.elements.FOMarker> mPageMarkers =
    new java.util.ArrayList<oracle.xdo.template.fo.elements.FOMarker>();
  private Hashtable<String, oracle.xdo.template.fo.elements.FOMarker> mLastMarkers =
    new Hashtable<String, oracle.xdo.template.fo.elements.FOMarker>();

  /** The markers on the page being written, in order; the last of each class carries over. */
  public void setPageMarkers(java.util.List<oracle.xdo.template.fo.elements.FOMarker> markers)
  {
    // Before the list is replaced, the markers of the outgoing page are remembered by class, with
    // later ones overwriting earlier ones, so a page without a marker of that class still finds
    // the last one.
    for (oracle.xdo.template.fo.elements.FOMarker m : mPageMarkers)
      if (m.getClassName() != null)
        mLastMarkers.put(m.getClassName(), m);
    mPageMarkers = markers;
  }

  /** The first (or last) marker of a class on the page, else the last one of an earlier page. */
  public oracle.xdo.template.fo.elements.FOMarker getPageMarker(String className, boolean last)
  {
    oracle.xdo.template.fo.elements.FOMarker found = null;
    for (oracle.xdo.template.fo.elements.FOMarker m : mPageMarkers)
      if (className != null && className.equals(m.getClassName()))
      {
        found = m;
        if (!last)
          break;
      }
    // A null class name always gives null.
    return found != null || className == null ? found : mLastMarkers.get(className);
  }

  public Markers getMarkers()
  {
    return mMarkers;
  }

  public int getDHtmlID()
  {
    // Pre-increment, so the first id handed out is 1.
    return ++mDHtmlID;
  }

  /** Whether block-container indents are measured as the specification says (property). */
  public boolean getDocPropCorrectIndent()
  {
    // When the property is absent the answer is true; any value other than "true" (in any case)
    // gives false.
    return "true".equalsIgnoreCase(mProps.getProperty("fo-correct-indentation", "true"));
  }

  /** Whether an object too large for the page is shrunk to fit instead of forcing a break. */
  public boolean getSoftenPageBreak()
  {
    return "true".equalsIgnoreCase(mProps.getProperty("fo-soften-page-break", "true"));
  }

  public String getNumberFormatSeparator()
  {
    return mProps.getProperty("xdofo-nf-separator", ".,");
  }

  public Image getImage(byte[] data)
  {
    return mGenerator.getImage(data);
  }

  public Image getImage(String uri)
  {
    return mGenerator.getImage(uri);
  }
}
