/*
 * Builds an XLSX workbook from the flow generator's layout calls. Calls such as startTable,
 * startRow, startCell, addParagraph and addList do not write cells as they arrive. They add
 * positioned nodes with heights and row counts to a NavigableTree held in a temp file, with
 * mCurParent as the insertion cursor. The x and width of each node also go into the current
 * column-position collector. When a page-break tree is finished (the next newPage or header/footer
 * start after a break, or close), closeAndRenderPage walks the header, body and footer regions.
 * The walk assigns columns and rows, renders through XLSXWriter, starts new sheets at page markers
 * or the row limit, and flushes finished rows. Callers must call open first, then
 * newPage(PageInfo) to create the regions, then add content, then close. Column collectors are
 * created in the same order they are later used for sheets, one per sheet.
 */
package oracle.xdo.flowgenerator.spreadsheet;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import oracle.xdo.XDOIOException;
import oracle.xdo.XDORuntimeException;
import oracle.xdo.common.config.ConfigLocation;
import oracle.xdo.common.io.ToBeClosed;
import oracle.xdo.common.io.tree.LeafData;
import oracle.xdo.common.io.tree.LeafNode;
import oracle.xdo.common.io.tree.NavigableTree;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.tmp.TmpFile;
import oracle.xdo.common.util.LimitedCache;
import oracle.xdo.excel.xlsx.CellStyle;
import oracle.xdo.excel.xlsx.NameUtil;
import oracle.xdo.excel.xlsx.XLSXWriter;
import oracle.xdo.flowgenerator.CellAttribute;
import oracle.xdo.flowgenerator.FlowGenBorder;
import oracle.xdo.flowgenerator.FlowGenerator;
import oracle.xdo.flowgenerator.Font;
import oracle.xdo.flowgenerator.List;
import oracle.xdo.flowgenerator.ListItem;
import oracle.xdo.flowgenerator.ListStyleManager;
import oracle.xdo.flowgenerator.PageInfo;
import oracle.xdo.flowgenerator.Paragraph;
import oracle.xdo.flowgenerator.RowAttribute;
import oracle.xdo.flowgenerator.TableAttribute;
import oracle.xdo.flowgenerator.chunks.Chunk;
import oracle.xdo.flowgenerator.chunks.Image;
import oracle.xdo.flowgenerator.chunks.Text;
import oracle.xdo.generator.pdf.PropsUtil;

/**
 * Each instance serves one output document at a time. Its state runs from open through close, and
 * the shared per-page fields are reset by closeAndRenderPage after each tree is rendered.
 */
public class SpreadsheetGenerator implements FlowGenerator {

  private final boolean mPrintInfoPage = false;

  /**
   * Codes returned by getDataType() of node data. The start and end methods compare the current
   * parent against these codes to check nesting, and filterColumnSpan uses them to decide the span
   * hint for the column collector.
   */
  public static final short DATATYPE_BORDER = 1;
  public static final short DATATYPE_FONT = 2;
  public static final short DATATYPE_LIST = 3;
  public static final short DATATYPE_LISTITEM = 4;
  public static final short DATATYPE_NEWPAGE = 5;
  public static final short DATATYPE_ROW = 6;
  public static final short DATATYPE_TABLE = 7;
  public static final short DATATYPE_CELL = 8;
  public static final short DATATYPE_PARAGRAPH = 9;
  public static final short DATATYPE_IMAGE = 10;
  public static final short DATATYPE_REGION = 11;
  public static final short DATATYPE_CHUNK = 1000;

  /**
   * Values of mSheetMode that SSRegion.isSheetMode checks to pick the header and footer variant. A
   * header or footer of type 1 sets FIRST, and renderNewSheet switches to LAST or NORMAL for each
   * later sheet.
   */
  public static final short SHEETMODE_FIRST = 1;
  public static final short SHEETMODE_NORMAL = 0;
  public static final short SHEETMODE_LAST = 2;

  /**
   * When mFirstRow plus the node's starting row reaches this value, renderSwtchLeafNode opens a
   * new sheet before rendering that node.
   */
  private static final int SHEET_MAX_ROW = 1000000;
  /**
   * flushXLSX flushes only after more than this many rows have passed since the last flush point.
   * It then keeps XLSX_FLUSH_ROW_LEFT rows unflushed. For example, with the flush point at 1000,
   * row 6001 moves the point to 5501 and flushes up to it.
   */
  private static final int XLSX_FLUSH_ROW_COUNT = 5000;
  private static final int XLSX_FLUSH_ROW_LEFT = 500;

  /**
   * Holds the properties merged in by setProperties. init reads generator settings from it, and it
   * is also handed to XLSXWriter when the writer is created.
   */
  private Properties mProps = new Properties();
  /**
   * Holds the layout of one page-break tree. It is reopened on a new temp file by newRegions and
   * closed after rendering by closeAndRenderPage. close sets it to null.
   */
  private NavigableTree mNTree;
  /**
   * There are seven region nodes, created by newRegions for each tree. Before rendering, each is
   * re-read through validateLNode, and the node returned from the tree replaces the stored one.
   */
  private LeafNode mRegionHeader;
  private LeafNode mRegionHeaderFirst;
  private LeafNode mRegionHeaderLast;
  private LeafNode mRegionFooterFirst;
  private LeafNode mRegionFooter;
  private LeafNode mRegionFooterLast;
  private LeafNode mRegionBody;
  /**
   * Insertion cursor. Each start method makes the new node the current parent, and each end method
   * moves back to the tree parent. addList and addParagraph save the cursor and restore it
   * themselves.
   */
  private LeafNode mCurParent;
  private LeafNode mCurObj;
  private PageInfo mCurPageInfo;
  /**
   * Collects messages for the caller. close writes them, one per row, to an extra sheet. getErrors
   * returns this same vector, or null when it is empty.
   */
  private Vector<String> mErrors = new Vector<String>();
  private File mOutFile;
  private OutputStream mOutStream;
  private String mDocTitle;
  /**
   * While true, content calls return at once. It is set when a header or footer starts outside the
   * body or has an unsupported type. It is cleared by the end and clear methods and by newRegions.
   */
  private boolean mIgnoreRegion = false;
  private XLSXWriter mXLSXWriter = null;
  /**
   * Receives only the file stream that initXLSXWriter opens from mOutFile, so close releases it. A
   * stream passed to open(OutputStream) is not added here.
   */
  private ToBeClosed mToBeClosed = new ToBeClosed();
  /**
   * Counter shared by all default "SheetN" names. It only increases, skipping any name already
   * taken.
   */
  private int mPageNo = 0;
  /**
   * Snapshot of the column layout, taken when the first content is added directly under the body
   * region. Every later collector starts as a duplicate of it, so header and footer columns line
   * up on every sheet.
   */
  private ColumnPosIntf mColumnPosHeaderFooter;
  private ColumnPosIntf mColumnPos;
  /**
   * One collector per sheet. createNewColumPos appends them while the tree is built, and
   * useNextColumPos reads them in the same order while rendering. mColumnPosIndex is that read
   * position.
   */
  private ArrayList<ColumnPosIntf> mArrayOfColumnPos = new ArrayList<ColumnPosIntf>();
  private int mColumnPosIndex = 0;

  private String mTempDirStr;
  private ParagraphRender mParaRender;
  /**
   * Row offset of the current sheet, added to node-relative rows. It grows by the header row count
   * before the body and by the body row count before the footer, and renderNewSheet resets it.
   */
  private int mFirstRow = 0;
  /**
   * Set by newPage(PageInfo) when page breaks become sheets. The next newPage or header/footer
   * start then renders and closes the current tree before a new one opens.
   */
  private boolean mNewPageCalled = false;
  private String mSheetName = "empty";
  /**
   * A sheet name waiting to be used. getNextSheetName consumes it once and then clears it.
   */
  private String mNextSheetName = null;

  private short mSheetMode = SHEETMODE_NORMAL;
  /**
   * True once a type-4 header or footer has been defined for this tree. processAndGenerate then
   * marks where the last layout applies.
   */
  private boolean mHasLastLayout = false;
  /**
   * The most recent page-break marker. newSheetName renames it, and processAndGenerate sets its
   * sheet mode to LAST.
   */
  private SSNewPage mLastPage = null;
  /**
   * A value of -1 means no flush point exists yet on the current sheet. The first render step or
   * flush sets it.
   */
  private int mLastFlushRowNo = -1;
  /**
   * Names already given to sheets, used as a set so that uniqueSheetName never repeats one.
   */
  private HashMap<String, String> mSheetNames = new HashMap<String, String>();
  private OverlapBorders mOverlapBorders = new OverlapBorders();
  /**
   * Stack of row-span trackers, one per open table. startTable pushes, endTable pops, and endCell
   * and endRow update the innermost tracker.
   */
  private ArrayList<TableRowSpanCalc> mTableRowSpanInfo =
    new ArrayList<TableRowSpanCalc>();

  private boolean mPropShowGridlines = false;
  private boolean mPropPageBreakAsNewSheet = true;
  private float mPropMinColumnWidth = 3.0f;
  /**
   * endRow collapses a row to zero row count when the row is at or below this height, holds one
   * row and does not span.
   */
  private float mPropMinRowHeight = 1.0f;
  private boolean mAvoidMerged = false;
  private TableLayoutAuto mTableLayoutAuto = null;
  private String mLocale;
  /**
   * Passed only to ColumnPos2, which is used when values are kept in the same column. init leaves
   * it negative to disable the limit.
   */
  private float mMaxColumnWidth = -1.0f; // -1 means turned off

  private CheckCells mCheckCell = null;
  /**
   * Used only to report memory figures in log messages.
   */
  private Runtime mRT = Runtime.getRuntime();

  /**
   * Volatile because cancelProcess may set it from another thread. Tree errors and the nested-row
   * limit also set it, and the render methods return early once it is true.
   */
  private volatile boolean mForcedCancel = false;

  /**
   * The tallest paragraph seen during rendering. It keeps growing until a caller invokes
   * resetMaxParagraphHeight.
   */
  private float mMaxParagraphHeight = 0f;

  /* true while the footer is rendered for a new sheet; prevents a nested forced new sheet */
  private boolean mInsideRenderNewSheet = false;
  /* generation stops when more rows than this are left unflushed */
  private int mUnFlushedMaxRow = 20000;


  /**
   * Immutable pair parsed from the xlsx-table-auto-layout property and handed to ParagraphRender.
   * init clamps the ratio to 3..15 and the maximum width to 90..300.
   */
  static final class TableLayoutAuto {

    private float mLng2WidthRatio;
    private float mMaxWidth;

    public TableLayoutAuto(float l2wRatio, float maxWidth) {
      mLng2WidthRatio = l2wRatio;
      mMaxWidth = maxWidth;
    }

    public float getLng2WidthRatio() {
      return mLng2WidthRatio;
    }

    public float getMaxWidth() {
      return mMaxWidth;
    }

  }


  /**
   * Computes the span hint that the column collector receives, where -1 means no fixed span.
   * Lists, list items, paragraphs and images with a span of 1 give -1, and otherwise give their
   * span. Cells give their own span. Rows and tables give the number of column widths of their
   * table, so a 4-column table yields 4. For a row, the table is taken from inParentNode, or from
   * the tree parent when that is null.
   */
  private int filterColumnSpan(CellInfo cInfo, LeafNode inParentNode) {
    switch (cInfo.getDataType()) {
    case DATATYPE_LIST:
    case DATATYPE_LISTITEM:
    case DATATYPE_PARAGRAPH:
    case DATATYPE_IMAGE:
      if (cInfo.getColSpan() == 1) return -1;
      else return cInfo.getColSpan();
    case DATATYPE_CELL:
      return cInfo.getColSpan();
    case DATATYPE_ROW:
      LeafNode parentNode = inParentNode;
      if (parentNode == null) parentNode = mNTree.getParent(cInfo.getNode());
      SSTable table = (SSTable)parentNode.getData();
      return table.getAttribute().getColumnWidths().size();
    case DATATYPE_TABLE:
      table = (SSTable)cInfo;
      return table.getAttribute().getColumnWidths().size();
    default:
      return -1;
    }
  }

  /**
   * Takes the header/footer column snapshot only once per tree. It happens on the first content
   * added while the cursor is the body region.
   */
  private void checkInBody() {
    if (mColumnPosHeaderFooter == null && mCurParent == mRegionBody) {
      mColumnPosHeaderFooter = mColumnPos.duplicate();
    }
  }

  /**
   * Returns the collector column index of the parent's data, or an inherited one. It returns -1
   * when the parent is null or does not hold CellInfo.
   */
  private int getCPIndex(LeafNode parent) {
    if (parent != null) {
      LeafData ldata = parent.getData();
      if (ldata != null) {
        if (ldata instanceof CellInfo) {
          return getCPIndex((CellInfo)ldata, false);
        }
      }
    }

    return -1;
  }

  /**
   * Walks up the CellInfo ancestors until one has a non-negative collector index. With fromParent
   * the walk starts at the tree parent, otherwise at cInfo itself. An index found higher up is
   * stored on the starting node, so later lookups stop there. For example, if the parent cell has
   * -1 and its row has 3, the result is 3 and the cell is set to 3. A non-CellInfo ancestor ends
   * the walk with -1.
   */
  private int getCPIndex(CellInfo cInfo, boolean fromParent) {
    int result = -1;

    CellInfo parent = null;
    if (fromParent) {
      LeafNode lNode = mNTree.getParent(cInfo.getNode());
      if (lNode != null) {
        if (lNode.getData() instanceof CellInfo) {
          parent = (CellInfo)lNode.getData();
        }
      }
    } else {
      parent = cInfo;
    }

    CellInfo p = parent;
    while (p != null) {
      result = p.getCPIndex();
      if (result >= 0) break;
      LeafNode lNode = mNTree.getParent(p.getNode());
      if (lNode != null) {
        if (lNode.getData() instanceof CellInfo) {
          p = (CellInfo)lNode.getData();
          continue;
        }
      }

      p = null;
    }

    if (parent != p) {
      /* The index was found on an ancestor; store it on parent as well. */
      if (parent != null && result >= 0) {
        parent.setCPIndex(result);
      }
    }


    return result;
  }

  /**
   * An empty string keeps the default. A parsed value outside min..max is clamped; for example
   * "20" with the range 3..15 gives 15. A value that fails to parse is logged with errMsg and
   * replaced by defOnError.
   */
  private float parseFloat(String s, float min, float max, float defOnError,
                           String errMsg) {
    float result = defOnError;
    try {
      if (s.length() > 0) {
        result = Float.parseFloat(s);
        if (result < min)
          result = min;
        else if (result > max) result = max;
      }
    } catch (Exception e) {
      Logger.log(this, errMsg, Logger.ERROR);
      result = defOnError;
    }

    return result;
  }

  /**
   * Resets per-document state and reads the generator properties. This runs from open, so
   * properties must be set before open. The temp directory falls back to java.io.tmpdir when
   * system-temp-dir is absent.
   */
  private void init() {
    mForcedCancel = false;
    mNTree = new NavigableTree(null, 1, 8192);
    mTempDirStr = mProps.getProperty("system-temp-dir");
    if (mTempDirStr == null) {
      mTempDirStr = System.getProperty("java.io.tmpdir");
    }

    // Only a case-insensitive "true" turns gridlines on, and any other value leaves them off.
    mPropShowGridlines =
        "true".equalsIgnoreCase(mProps.getProperty("xlsx-show-gridlines",
                                                   "false"));
    mPropPageBreakAsNewSheet =
        "true".equalsIgnoreCase(mProps.getProperty("xlsx-page-break-as-new-sheet",
                                                   "true"));
    // The value is clamped to 0.0001..5, so "10" becomes 5.
    mPropMinRowHeight = getPropertAsFloat("xlsx-min-row-height", 1.0f);
    if (mPropMinRowHeight < 0.0001f) {
      mPropMinRowHeight = 0.0001f;
    } else if (mPropMinRowHeight > 5.0f) {
      mPropMinRowHeight = 5.0f;
    }

    // The value is clamped to 0.5..20, so "0.2" becomes 0.5.
    mPropMinColumnWidth = getPropertAsFloat("xlsx-min-column-width", 4f);
    if (mPropMinColumnWidth < 0.5f) {
      mPropMinColumnWidth = 0.5f;
    } else if (mPropMinColumnWidth > 20) {
      mPropMinColumnWidth = 20f;
    }

    mAvoidMerged =
        "true".equalsIgnoreCase(mProps.getProperty("xlsx-keep-values-in-same-column",
                                                   "false"));

    /* a negative value means turned off */
    mMaxColumnWidth = getPropertAsFloat("xlsx-max-column-width", 500);
    // A negative value keeps the limit off. A value from 0 to 199 is raised to 200, so "100"
    // becomes 200, and values above 1280 are capped.
    if (mMaxColumnWidth < 0) {
      mMaxColumnWidth = -1.1f;
    } else if (mMaxColumnWidth < 200) {
      mMaxColumnWidth = 200f;
    } else if (mMaxColumnWidth > 1280) {
      mMaxColumnWidth = 1280f;
    }

    String tblLayoutAutoStr =
      mProps.getProperty("xlsx-table-auto-layout");
    if (tblLayoutAutoStr != null) {
      // Limit 2 splits at most once. "12" gives ratio 12 with the default width of 150, and
      // "12,500" gives ratio 12 with width 300 after clamping.
      String[] vals = tblLayoutAutoStr.split(",", 2);
      if (vals != null) {
        float ratio = 7;
        float maxWidth = 150;

        if (vals.length >= 1) {
          ratio =
              parseFloat(vals[0], 3, 15, ratio,
                                "Invalid 1st value of property 'xlsx-table-auto-layout'='" +
                                vals[0] + "'.");
        }

        if (vals.length >= 2) {
          maxWidth =
              parseFloat(vals[1], 90, 300, maxWidth,
                                "Invalid 2nd value of property 'xlsx-table-auto-layout'='" +
                                vals[1] + "'.");
        }

        mTableLayoutAuto = new TableLayoutAuto(ratio, maxWidth);
        Logger.log(this,
                   "XLSX auto-table-layout = '" + ratio + ", " + maxWidth +
                   "' is used", Logger.PROCEDURE);
      } else {
        Logger.log(this,
                   "Invalid property 'xlsx-table-auto-layout'='" +
                   tblLayoutAutoStr + "'.", Logger.ERROR);
      }
    }

    mUnFlushedMaxRow =
        getPropertAsInt("xlsx-max-nested-table-row-count", 20000);
    // The value is clamped to 15000..999999. renderSwtchLeafNode compares unflushed rows against
    // it.
    if (mUnFlushedMaxRow < 15000) {
      mUnFlushedMaxRow = 15000;
    } else if (mUnFlushedMaxRow > 999999) {
      mUnFlushedMaxRow = 999999;
    }

    debugOut();
  }

  /**
   * Logs environment and property details only when statement-level logging is on.
   */
  private void debugOut() {
    if (Logger.isEnabled(Logger.STATEMENT)) {
      String javaHome = System.getProperty("java.home");
      String javaVersion = System.getProperty("java.version");

      String fontDir = ConfigLocation.getXDOFontDir();
      String XDO_TOP = ConfigLocation.getXDOTOP();
      String cfgPath = ConfigLocation.getPath(0);
      String dbgPath =
        ConfigLocation.getPath(2);


      Logger.log("[ XLSX GENERATOR ]---------------------------------------------",
                 Logger.STATEMENT);
      Logger.log("java.home     = " + javaHome, Logger.STATEMENT);
      Logger.log("java.version  = " + javaVersion, Logger.STATEMENT);
      Logger.log("Available Proc= " + String.valueOf(mRT.availableProcessors()),
                 Logger.STATEMENT);
      Logger.log("XDO_TOP       = " + XDO_TOP, Logger.STATEMENT);
      Logger.log("Config Path   = " + cfgPath, Logger.STATEMENT);
      Logger.log("Debug Cfg Path= " + dbgPath, Logger.STATEMENT);
      Logger.log("Font dir      = " + fontDir, Logger.STATEMENT);
      Logger.log("Locale        = " + mLocale, Logger.STATEMENT);

      PropsUtil.log(mProps, " XLSX GENERATOR PROPERTIES ");
    }
  }

  /**
   * After the first snapshot, each new collector is a copy of it. Before the snapshot exists, a
   * ColumnPos2 (with the maximum width) is used when values are kept in one column, or else a
   * ColumnPos, seeded with the minimum and default widths. This needs mXLSXWriter and mParaRender,
   * which newRegions creates first. The new collector also becomes the one ParagraphRender
   * measures against.
   */
  private void createNewColumPos() {
    if (mColumnPosHeaderFooter != null) {
      mColumnPos = mColumnPosHeaderFooter.duplicate();
    } else {
      if (mAvoidMerged) {
        ColumnPos2 newcp = new ColumnPos2();
        newcp.setMaxColWidth(mMaxColumnWidth);
        mColumnPos = newcp;
      } else {
        mColumnPos = new ColumnPos();
      }

      mColumnPos.setMinColWidth(mPropMinColumnWidth);
      mColumnPos.setDefaultColumnWidth(mXLSXWriter.getDefaultColumnWidth());
    }

    mArrayOfColumnPos.add(mColumnPos);
    mParaRender.setColumnPos(mColumnPos);
  }

  /**
   * Called after a tree is rendered, so the next tree starts with no collectors and with a new
   * snapshot.
   */
  private void resetColumnPos() {
    mColumnPos = null;
    mColumnPosHeaderFooter = null;
    mColumnPosIndex = 0;
    mArrayOfColumnPos.clear();
  }

  /**
   * Each new sheet takes the next collector in creation order. If rendering asks for more sheets
   * than collectors were created, this logs an error and the current collector stays in use.
   */
  private void useNextColumPos() {
    if (mColumnPosIndex < mArrayOfColumnPos.size()) {
      mColumnPos = mArrayOfColumnPos.get(mColumnPosIndex);
      mParaRender.setColumnPos(mColumnPos);
      mColumnPosIndex++;
    } else {
      Logger.log(this, "Max column pos index was reached.", Logger.ERROR);
    }
  }

  protected boolean isAvoidMerged() {
    return mAvoidMerged;
  }

  /**
   * A missing, blank or unparsable value gives defValue. No range check is done here, and callers
   * clamp the result.
   */
  private float getPropertAsFloat(String propName, float defValue) {
    float result = defValue;
    try {
      String pval = mProps.getProperty(propName);
      if (pval != null) {
        if (pval.trim().length() > 0) {
          result = Float.parseFloat(pval);
        }
      }
    } catch (Exception ex) {
      result = defValue;
    }

    return result;
  }

  /**
   * Same rules as getPropertAsFloat, but for integers.
   */
  private int getPropertAsInt(String propName, int defValue) {
    int result = defValue;
    try {
      String pval = mProps.getProperty(propName);
      if (pval != null) {
        if (pval.trim().length() > 0) {
          result = Integer.parseInt(pval);
        }
      }
    } catch (Exception ex) {
      result = defValue;
    }

    return result;
  }

  /**
   * Copies the items, and each item's paragraphs, into arrays and then empties the source vectors.
   * It builds an SSList below the parent's current content, and SSListItems indented by 20 within
   * it. For example, a parent at x=10 with width 200 gives items at x=30 with width 180. Each
   * paragraph is added with its item as the cursor. Item heights and row counts are added up into
   * the list and then into the parent, and the cursor is restored at the end.
   */
  public void addList(List list) {
    if (mIgnoreRegion) {
      return;
    }

    checkInBody();
    CellInfo parentCInfo = (CellInfo)mCurParent.getData();

    Vector listItems = list.getListItems();
    ListItem[] lItems =
      (ListItem[])listItems.toArray(new ListItem[listItems.size()]);
    listItems.removeAllElements();

    SSList ssList = new SSList(list);
    ssList.setX(parentCInfo.getX());
    ssList.setY(parentCInfo.getY() + parentCInfo.getHeight());
    ssList.setWidth(parentCInfo.getWidth());
    ssList.setHeight(mXLSXWriter.getDefaultRowHeight());

    LeafNode parent1 = mCurParent;
    mCurParent = createLeafNode(ssList, true);
    for (int i = 0; i < lItems.length; i++) {
      ListItem lItem = lItems[i];

      Vector bodyItems = lItem.getListBody();
      Paragraph[] paras =
        (Paragraph[])bodyItems.toArray(new Paragraph[bodyItems.size()]);
      bodyItems.removeAllElements();

      SSListItem ssLstItm = new SSListItem(lItem);
      ssLstItm.setX(ssList.getX() + 20f);
      ssLstItm.setY(ssList.getY() + ssList.getHeight());
      ssLstItm.setWidth(ssList.getWidth() - 20f);
      ssLstItm.setHeight(mXLSXWriter.getDefaultRowHeight());

      LeafNode parent2 = mCurParent;
      mCurParent = createLeafNode(ssLstItm, true);
      for (int j = 0; j < paras.length; j++) {
        addParagraph(paras[j]);
      }

      mCurParent = parent2;
      ssList.setHeight(ssList.getHeight() + ssLstItm.getHeight());
      ssList.addRowCount(ssLstItm.getRowCount());
    }

    parentCInfo.addRowCount(ssList.getRowCount());
    mCurParent = parent1;
  }

  /**
   * Places the paragraph below the parent's current content at the parent's width.
   * ParagraphRender.render produces cell ranges, and the column and row counts come from them;
   * zero counts keep the node's own values. The node is then created, and the parent grows by the
   * computed height and row count. The parent's column count only widens.
   */
  public void addParagraph(Paragraph para) {
    if (mIgnoreRegion) {
      return;
    }

    checkInBody();
    CellInfo parentCInfo = (CellInfo)mCurParent.getData();
    SSParagraph ssp = new SSParagraph(para);
    ssp.setX(parentCInfo.getX());
    ssp.setY(parentCInfo.getY() + parentCInfo.getHeight());
    ssp.setWidth(parentCInfo.getWidth());
    ssp.setHeight(mXLSXWriter.getDefaultRowHeight());

    // Rendering here registers the measured widths against the collector that createNewColumPos
    // handed to mParaRender. updateTxtContentWidth later reads the auto width this call leaves
    // behind.
    CellRange[] crs =
      mParaRender.render(para, 1, 1, null, 1, 1, true, ssp.getX(),
                         ssp.getWidth());
    int colCount = CellRange.calcCountCol(crs);
    int rowCount = CellRange.calcCountRow(crs);

    if (colCount > 0) {
      ssp.setColCount(colCount);
    }

    if (rowCount > 0) {
      ssp.setRowCount(rowCount);
    }

    createLeafNode(ssp, true);
    float height = ssp.calcHeight(this);

    parentCInfo.setHeight(parentCInfo.getHeight() + height);
    parentCInfo.addRowCount(ssp.getRowCount());
    if (parentCInfo.getColCount() < ssp.getColCount()) {
      parentCInfo.setColCount(ssp.getColCount());
    }

    // Must follow render because it reads the renderer's most recent auto column width.
    updateTxtContentWidth(ssp);
  }


  /**
   * Only lifts the ignore flag. Header and footer content already placed stays in the tree.
   */
  public void clearFooter() {
    mIgnoreRegion = false;
  }

  public void clearHeader() {
    mIgnoreRegion = false;
  }

  /**
   * Renders any open tree first, then closes the tree and writer. Errors collected up to that
   * point go on a separate sheet before the writer closes. A failure while writing that sheet is
   * only logged, but a failure to close the writer is rethrown. Streams opened by this class are
   * closed last.
   */
  public void close() {
    closeAndRenderPage();
    if (mNTree != null) {
      mNTree.close();
      mNTree = null;
    }

    if (mXLSXWriter != null) {
      if (mErrors.size() > 0) {
        try {
          // Goes through uniqueSheetName, so it becomes "Errors1" if a sheet already uses
          // "Errors".
          mXLSXWriter.newSheet(uniqueSheetName("Errors"));
          for (int i = 0; i < mErrors.size(); i++) {
            String errStr = mErrors.get(i);
            // A null entry is skipped, but its row index is still used, so that row stays empty.
            if (errStr != null)
              mXLSXWriter.setCellStringValue(0, i, errStr);
          }
        } catch (IOException e) {
          Logger.log(this, e);
        }
      }

      try {
        mXLSXWriter.close();
      } catch (IOException e) {
        Logger.log(this, e);
        throw new XDORuntimeException("Failed to flush and close XLSX output.",
                                      e);
      }

      mXLSXWriter = null;
    }

    mParaRender = null;
    mToBeClosed.cleanAndCloseAll();

    mSheetNames.clear();

    Logger.log(this,
               "SpreadsheetGenerator.close: cache stats2: " +
               LimitedCache.getStatistics(), Logger.PROCEDURE);
  }

  /**
   * Closes a cell and moves back to its row. On a mismatch, an error is recorded and the cursor
   * does not move.
   */
  public void endCell() {
    if (mIgnoreRegion) {
      return;
    }

    int dType = mCurParent.getData().getDataType();
    if (dType != DATATYPE_CELL) {
      String errMsg ="startCell and endCell doesn't match.";
      mErrors.add(errMsg);
      Logger.log(this, errMsg, Logger.ERROR);
    } else {
      SSCell cell = (SSCell)mCurParent.getData();
      mCurParent = mNTree.getParent(mCurParent);

      SSRow row = (SSRow)mCurParent.getData();
      // A single-row cell stretches the row to its height. A row-spanning cell does not, but a row
      // still below the minimum height is given the default row height.
      if (cell.getHeight() > row.getHeight()) {
        if (cell.getRowSpan() <= 1) {
          row.setHeight(cell.getHeight());
        } else {
          if (row.getHeight() < mPropMinRowHeight) {
            row.setHeight(getDefaultRowHeight());
          }
        }
      }

      // The cell's column index is 1-based, and the tracker takes a 0-based one.
      if (mTableRowSpanInfo.size() > 0) {
        mTableRowSpanInfo.get(mTableRowSpanInfo.size() -
                              1).updateCell(cell.getAttribute().getColumnIndex() -
                                            1, cell);
      }

      // The row keeps the largest actual row count among its cells.
      int cellActualRowCount = cell.calcActualRowCount();
      if (cellActualRowCount > row.getRowCount()) {
        row.setRowCount(cellActualRowCount);
      }
    }
  }

  /**
   * Returns to the body only from one of the three footer regions. Any other cursor is logged and
   * left unchanged.
   */
  public void endFooter() {
    if (mCurParent != mRegionFooter && mCurParent != mRegionFooterLast &&
        mCurParent != mRegionFooterFirst) {
      Logger.log(this, "Start footer / end footer does not match.",
                 Logger.ERROR);
    } else {
      mCurParent = mRegionBody;
      mIgnoreRegion = false;
    }
  }

  /**
   * Same as endFooter, for the three header regions.
   */
  public void endHeader() {
    if (mCurParent != mRegionHeader && mCurParent != mRegionHeaderFirst &&
        mCurParent != mRegionHeaderLast) {
      Logger.log(this, "Start header / end header does not match.",
                 Logger.ERROR);
    } else {
      mCurParent = mRegionBody;
      mIgnoreRegion = false;
    }
  }

  public void endHtmlDiv() {
  }

  /**
   * Closes a row, then adds its height and row count to the table.
   */
  public void endRow() {
    if (mIgnoreRegion) {
      return;
    }

    int dType = mCurParent.getData().getDataType();
    if (dType != DATATYPE_ROW) {
      String errMsg ="startRow and endRow doesn't match.";
      mErrors.add(errMsg);
      Logger.log(this, errMsg, Logger.ERROR);
    } else {
      SSRow row = (SSRow)mCurParent.getData();
      int spanRow = -1;
      if (mTableRowSpanInfo.size() > 0) {
        spanRow = mTableRowSpanInfo.get(mTableRowSpanInfo.size() - 1).updateRow(this,row);
      }

      // A row of one line with no multi-row span from the tracker, whose height is at most the
      // minimum row height, gets row count 0. Such a row then adds no sheet rows to the table.
      if ((spanRow <= 1) && (row.getRowCount() <= 1) && (row.getHeight() <= mPropMinRowHeight)) {
        row.setRowCount(0);
      }

      mCurParent = mNTree.getParent(mCurParent);

      SSTable table = (SSTable)mCurParent.getData();
      table.setHeight(table.getHeight() + row.getHeight());
      table.addRowCount(row.getRowCount());
    }
  }

  /**
   * Adds the table's height and rows to the enclosing node and pops the row-span tracker pushed by
   * startTable.
   */
  public void endTable() {
    if (mIgnoreRegion) {
      return;
    }

    int dType = mCurParent.getData().getDataType();
    if (dType != DATATYPE_TABLE) {
      String errMsg ="startTable and endTable doesn't match.";
      mErrors.add(errMsg);
      Logger.log(this, errMsg, Logger.ERROR);
    } else {
      SSTable table = (SSTable)mCurParent.getData();

      mCurParent = mNTree.getParent(mCurParent);

      CellInfo parentDataInfo = (CellInfo)mCurParent.getData();
      parentDataInfo.setHeight(parentDataInfo.getHeight() + table.getHeight());
      parentDataInfo.addRowCount(table.getRowCount());

      if (mTableRowSpanInfo.size() > 0) {
        mTableRowSpanInfo.remove(mTableRowSpanInfo.size() - 1);
      }
    }
  }

  /**
   * Returns null instead of an empty vector. Otherwise it returns the live vector, so later errors
   * show up in it.
   */
  public Vector getErrors() {
    if (mErrors.size() > 0)
      return mErrors;

    return null;
  }

  public Font getFont(String family, int style, float size, int color) {
    return getFont(family, style, size, color, -1);
  }

  /**
   * A family named "fallback" in any letter case is mapped to Calibri. Every other family is
   * passed through unchanged.
   */
  public Font getFont(String family, int style, float size, int color,
                      int bgcolor) {
    if (family.equalsIgnoreCase("fallback")) {
      family = "Calibri";
    }
    return new Font(family, style, size, color, bgcolor);
  }

  public ListStyleManager getListStyles() {
    return null;
  }

  /**
   * Returns the data of the node the tree gives back for ldata's node. Callers should use that
   * data instead of the object they hold.
   */
  public LeafData validateLNode(LeafData ldata) {
    LeafNode lnode = mNTree.validateLNode(ldata.getNode());
    return lnode.getData();
  }

  /**
   * Does nothing once a writer exists. With open(path) it first opens a buffered file stream and
   * registers it for closing. If neither a file nor a stream was given, the writer stays null.
   * Failures are recorded and rethrown as XDORuntimeException.
   */
  private void initXLSXWriter() {
    if (mXLSXWriter != null)
      return;

    if (mOutStream == null && mOutFile != null) {
      try {
        mOutStream = new BufferedOutputStream(new FileOutputStream(mOutFile));
        mToBeClosed.add(mOutStream);
      } catch (IOException e) {
        Logger.log(this, e);
        mErrors.add(e.getMessage());
        throw new XDORuntimeException("Failed in prepating XLSX output file.",
                                      e);
      }
    }

    if (mOutStream != null) {
      try {
        mXLSXWriter = new XLSXWriter(mOutStream, mProps);
        mParaRender = new ParagraphRender(mXLSXWriter, this);
        mParaRender.setTableLayoutAuto(mTableLayoutAuto);
      } catch (IOException e) {
        Logger.log(this, e);
        mErrors.add(e.getMessage());
        throw new XDORuntimeException("Failed in creating XLSX output.", e);
      }
    }
  }


  /**
   * Does nothing unless a tree is open. It renders the tree, logs the tree's own errors, closes
   * it, and clears all per-page state, including collectors, cursor, regions and sheet mode. The
   * next newRegions then builds a new tree from scratch.
   */
  private void closeAndRenderPage() {
    if (mNTree != null && mNTree.isOpened()) {
      Logger.log(this,
                 "SpreadsheetGenerator.closeAndRenderPage: cache stats: " +
                 LimitedCache.getStatistics(), Logger.PROCEDURE);

      processAndGenerate();
      String[] errors = mNTree.getErrors();
      if (errors != null) {
        for (int i = 0; i < errors.length; i++) {
          Logger.log(this, errors[i], Logger.EXCEPTION);
        }
      }

      mNTree.close();

      // data for page generation
      resetColumnPos();
      mCurPageInfo = null;
      mNewPageCalled = false;
      mCurParent = null;
      mCurObj = null;

      // Reset region mode
      mSheetMode = SHEETMODE_NORMAL;
      mHasLastLayout = false;
      mLastPage = null;

      mRegionBody = null;
      mRegionFooterLast = null;
      mRegionFooter = null;
      mRegionFooterFirst = null;
      mRegionHeaderLast = null;
      mRegionHeaderFirst = null;
      mRegionHeader = null;
    }
  }

  /**
   * Exactly one header variant is rendered, in fixed precedence: first, then last, then default.
   * Each is checked with isSheetMode against the current mode. The header's row count is added to
   * mFirstRow, so the body starts below it.
   */
  private void renderHeader() {
    CellInfo cinfo = null;
    if (mForcedCancel) return;

    if (((SSRegion)mRegionHeaderFirst.getData()).isSheetMode(mSheetMode)) {
      mRegionHeaderFirst = mNTree.validateLNode(mRegionHeaderFirst);
      renderSwtchLeafNode(mRegionHeaderFirst, null, null, 0, true, true);
      cinfo = (CellInfo)mRegionHeaderFirst.getData();
    } else {
      if (((SSRegion)mRegionHeaderLast.getData()).isSheetMode(mSheetMode)) {
        mRegionHeaderLast = mNTree.validateLNode(mRegionHeaderLast);
        renderSwtchLeafNode(mRegionHeaderLast, null, null, 0, true, true);
        cinfo = (CellInfo)mRegionHeaderLast.getData();
      } else {
        if (((SSRegion)mRegionHeader.getData()).isSheetMode(mSheetMode)) {
          mRegionHeader = mNTree.validateLNode(mRegionHeader);
          renderSwtchLeafNode(mRegionHeader, null, null, 0, true, true);
          cinfo = (CellInfo)mRegionHeader.getData();
        }
      }
    }

    if (cinfo != null) {
      mFirstRow += cinfo.getRowCount();
    }
  }

  /**
   * Same precedence and row handling as renderHeader, for the footer regions.
   */
  private void renderFooter() {
    CellInfo cinfo = null;
    if (mForcedCancel) return;

    if (((SSRegion)mRegionFooterFirst.getData()).isSheetMode(mSheetMode)) {
      mRegionFooterFirst = mNTree.validateLNode(mRegionFooterFirst);
      renderSwtchLeafNode(mRegionFooterFirst, null, null, 0, true, true);
      cinfo = (CellInfo)mRegionFooterFirst.getData();
    } else {
      if (((SSRegion)mRegionFooterLast.getData()).isSheetMode(mSheetMode)) {
        mRegionFooterLast = mNTree.validateLNode(mRegionFooterLast);
        renderSwtchLeafNode(mRegionFooterLast, null, null, 0, true, true);
        cinfo = (CellInfo)mRegionFooterLast.getData();
      } else {
        if (((SSRegion)mRegionFooter.getData()).isSheetMode(mSheetMode)) {
          mRegionFooter = mNTree.validateLNode(mRegionFooter);
          renderSwtchLeafNode(mRegionFooter, null, null, 0, true, true);
          cinfo = (CellInfo)mRegionFooter.getData();
        }
      }
    }

    if (cinfo != null) {
      mFirstRow += cinfo.getRowCount();
    }
  }

  /**
   * Ends the current sheet and starts the next one. First it moves mFirstRow to the node's row and
   * renders the footer there. Then it opens the named sheet, applies the next collector's widths,
   * sets the sheet mode, resets the row offsets and renders the header. firstRow is added after
   * the header. The forced-split caller passes minus the node's row: with a 2-row header and the
   * node at row 999990, mFirstRow becomes 2 - 999990, so the node lands on sheet row 2.
   */
  protected void renderNewSheet(LeafNode node, String sheetName, int firstRow,
                                boolean lastPage) {
    if (mNTree == null)
      return;
    if (mXLSXWriter == null)
      return;

    try {
      CellInfo cinfo = (CellInfo)node.getData();
      mFirstRow += cinfo.getRow();
      // Stops the footer's own rendering from triggering another forced sheet. The finally block
      // clears the flag even when an exception is thrown.
      mInsideRenderNewSheet = true;
      renderFooter();
      mInsideRenderNewSheet = false;

      if (mCheckCell != null) {
        mCheckCell.clear();
      }

      setNextSheetName(sheetName);
      mXLSXWriter.newSheet(getNextSheetName());
      mXLSXWriter.setGridlines(mPropShowGridlines);

      useNextColumPos();
      Number[] columnPos = mColumnPos.getNumbers();

      float prev = 0f;
      // Boundaries are cumulative, so widths are the differences between them. For example, [0,
      // 50, 120] sets column 0 to 50 and column 1 to 70.
      for (int i = 1; i < columnPos.length; i++) {
        mXLSXWriter.setColumnWidth(i - 1, columnPos[i].floatValue() - prev);
        prev = columnPos[i].floatValue();
      }
      if (lastPage)
        mSheetMode = SHEETMODE_LAST;
      else
        mSheetMode = SHEETMODE_NORMAL;

      mNTree.flushCache();
      mFirstRow = 0;
      mLastFlushRowNo = -1;

      renderHeader();
      mFirstRow += firstRow;
    } catch (IOException e) {
      Logger.log(this, e);
      mErrors.add(e.getMessage());
      throw new XDORuntimeException("Failed in creating new XLSX sheet.", e);
    } finally {
      mInsideRenderNewSheet = false;
    }
  }

  /**
   * Starts a new tree when needed. If a page break is pending, the current tree is rendered and
   * closed, and the page info survives the reset. A closed tree is reopened on a new temp file,
   * and the writer and a collector are created lazily. Seven region nodes are then added with no
   * parent, because the cursor is null at this point. Each region registers one column at the
   * page's content width, and the cursor ends on the body.
   */
  private void newRegions() {
    if (mNewPageCalled) {
      PageInfo cpinfo = mCurPageInfo;

      closeAndRenderPage();

      mCurPageInfo = cpinfo;
    }

    if (mNTree != null && !mNTree.isOpened()) {
      try {
        File tmpFile = TmpFile.createTmpFile("XLS", ".tmp", mTempDirStr);
        mNTree.open(tmpFile);
      } catch (IOException e) {
        Logger.log(this, e);
        mNTree = null;
        throw new XDORuntimeException("Failed in creating XLSX tmp file.", e);
      }

      if (mXLSXWriter == null) {
        initXLSXWriter();
      }

      PageInfo pinfo = mCurPageInfo == null ? new PageInfo() : mCurPageInfo;
      if (mCurPageInfo == null) {
        Logger.log(this, "mCurPageInfo is null in newBegions.",
                   Logger.EXCEPTION);
      }

      if (mColumnPos == null)
        createNewColumPos();

      // Content width is the page width minus both margins. For example, 612 - 36 - 36 = 540.
      float pWidth =
        pinfo.getPageWidth() - pinfo.getStartMargin() - pinfo.getEndMargin();
      float pBodyX = 0f;
      float pBodyY = 0f;
      float pHeaderY = pinfo.getHeaderFromEdge();

      //Region with default initial values

      int cpIndex = -1;

      SSRegion region = new SSRegion(5);
      region.setX(pBodyX);
      region.setY(pHeaderY);
      region.setWidth(pWidth);
      region.setHeight(0);
      mRegionHeaderFirst = createLeafNode(region, false);
      cpIndex =
          mColumnPos.addColumn(region.getX(), region.getWidth(), -1, DATATYPE_REGION,
                               -1);
      region.setCPIndex(cpIndex);

      region = new SSRegion(1);
      region.setX(pBodyX);
      region.setY(pHeaderY);
      region.setWidth(pWidth);
      region.setHeight(0);
      mRegionHeader = createLeafNode(region, false);
      cpIndex =
          mColumnPos.addColumn(region.getX(), region.getWidth(), -1, DATATYPE_REGION,
                               -1);
      region.setCPIndex(cpIndex);

      region = new SSRegion(9);
      region.setX(pBodyX);
      region.setY(pHeaderY);
      region.setWidth(pWidth);
      region.setHeight(0);
      mRegionHeaderLast = createLeafNode(region, false);
      cpIndex =
          mColumnPos.addColumn(region.getX(), region.getWidth(), -1, DATATYPE_REGION,
                               -1);
      region.setCPIndex(cpIndex);

      region = new SSRegion(0);
      region.setX(pBodyX);
      region.setY(pBodyY);
      region.setWidth(pWidth);
      region.setHeight(0);
      mRegionBody = createLeafNode(region, false);
      cpIndex =
          mColumnPos.addColumn(region.getX(), region.getWidth(), -1, DATATYPE_REGION,
                               -1);
      region.setCPIndex(cpIndex);

      region = new SSRegion(6);
      region.setX(pBodyX);
      region.setY(0);
      region.setWidth(pWidth);
      region.setHeight(0);
      mRegionFooterFirst = createLeafNode(region, false);
      cpIndex =
          mColumnPos.addColumn(region.getX(), region.getWidth(), -1, DATATYPE_REGION,
                               -1);
      region.setCPIndex(cpIndex);

      region = new SSRegion(2);
      region.setX(pBodyX);
      region.setY(0);
      region.setWidth(pWidth);
      region.setHeight(0);
      mRegionFooter = createLeafNode(region, false);
      cpIndex =
          mColumnPos.addColumn(region.getX(), region.getWidth(), -1, DATATYPE_REGION,
                               -1);
      region.setCPIndex(cpIndex);

      region = new SSRegion(10);
      region.setX(pBodyX);
      region.setY(0);
      region.setWidth(pWidth);
      region.setHeight(0);
      mRegionFooterLast = createLeafNode(region, false);
      cpIndex =
          mColumnPos.addColumn(region.getX(), region.getWidth(), -1, DATATYPE_REGION,
                               -1);
      region.setCPIndex(cpIndex);

      mCurParent = mRegionBody;
      mIgnoreRegion = false;
    }
  }


  public void setPageInfo(PageInfo pinfo) {
    mCurPageInfo = pinfo;
  }

  /**
   * A null pinfo keeps the previous page info, or a default one on the first call. New regions are
   * created on the first call and after a flagged break. When pages become sheets, the flag makes
   * the next call render the current tree. Otherwise, page breaks never start a new tree.
   */
  public void newPage(PageInfo pinfo) {
    if (pinfo != null) {
      mCurPageInfo = pinfo;
    } else if (mCurPageInfo == null) {
      mCurPageInfo = new PageInfo();
    }

    if (mNewPageCalled || mRegionBody == null) {
      newRegions();
    }

    if (mPropPageBreakAsNewSheet) {
      mNewPageCalled = true;
    }
  }


  /**
   * Adds a page-break marker under the current parent and opens a fresh collector, so content
   * added after the marker measures into it. Nothing happens when page breaks do not become
   * sheets.
   */
  public void newPage() {
    if (mPropPageBreakAsNewSheet) {
      createNewColumPos();

      SSNewPage newPage = new SSNewPage(null, 1);
      createLeafNode(newPage, false);
      mLastPage = newPage;
    }
  }

  /**
   * Only records the file. The file is opened later, by initXLSXWriter, the first time regions are
   * created.
   */
  public void open(String filepath) throws IOException {
    init();

    mOutFile = new File(filepath);
  }

  /**
   * The caller's stream is used as given and is not registered with mToBeClosed.
   */
  public void open(OutputStream out) {
    init();

    mOutStream = out;
  }

  public void setDefaultTabWidth(float defaultTabWidth) {
    // Default tab width is not applicable
  }

  public void setDocumentTitle(String title) {
    mDocTitle = title;
  }

  public void setInitialPageNumber(int pageNum) {
    // Page numbering is not supported
  }

  public void setListStyles(ListStyleManager listStyleManager) {
    // List styles are not used
  }

  public void setLocale(String locale) {
    this.mLocale = locale;
  }

  /**
   * Merges entries into the current properties, replacing any keys already present. Keys and
   * values are cast to String.
   */
  public void setProperties(Properties props) {
    Enumeration e = props.keys();
    while (e.hasMoreElements()) {
      String key = (String)e.nextElement();
      String val = (String)props.get(key);
      mProps.setProperty(key, val);
    }
  }

  /**
   * The current parent must be a row. The cell's x comes from the table's offset for its 1-based
   * column index, and its width is the sum of the spanned column widths. For example, widths [50,
   * 80, 60] with column 2 and span 2 give 140. Spanned columns past the width list are logged and
   * add nothing.
   */
  public void startCell(CellAttribute ca) {
    if (mIgnoreRegion) {
      return;
    }
    checkInBody();

    int dType = mCurParent.getData().getDataType();
    if (dType != DATATYPE_ROW) {
      String errMsg ="startCell is called with data-type=" + dType;
      mErrors.add(errMsg);
      Logger.log(this, errMsg, Logger.ERROR);
    } else {
      LeafNode lnTable = mNTree.getParent(mCurParent);
      SSTable table = (SSTable)lnTable.getData();

      SSCell cell = new SSCell(ca);
      cell.setColSpan(ca.getColSpan());
      cell.setRowSpan(ca.getRowSpan());
      TableAttribute ta = table.getAttribute();
      SSRow row = (SSRow)mCurParent.getData();

      cell.setX(table.getCellX(ca.getColumnIndex() - 1));

      cell.setY(row.getY());
      Vector colWidths = ta.getColumnWidths();
      float w = 0;
      for (int i = 0; i < ca.getColSpan(); i++) {
        int idx = ca.getColumnIndex() - 1 + i;
        if (idx < colWidths.size()) {
          w += ((Float)colWidths.elementAt(idx)).floatValue();
        } else {
          Logger.log(this,
                     "SpreadsheetGenerator: Cell column " + ca.getColumnIndex() +
                     " has no column info.", Logger.EXCEPTION);
        }
      }

      cell.setWidth(w);
      cell.setHeight(0);

      mCurParent = createLeafNode(cell, true);
    }
  }

  public void startFooter() {
    startFooter(0);
  }

  /**
   * Accepted only while the cursor is the body. newRegions runs first and may render a pending
   * page. Type 0 is the default footer, 1 the first-sheet footer (it sets FIRST mode) and 4 the
   * last-sheet footer. Any other type sends content to the default footer but ignores it.
   */
  public void startFooter(int footerType) {
    if (mCurParent != mRegionBody) {
      Logger.log(this, "Start footer / end footer does not match.",
                 Logger.ERROR);
      mIgnoreRegion = true;
    } else {
      newRegions();

      switch (footerType) {
      case 0:
        mCurParent = mRegionFooter;
        mIgnoreRegion = false;
        break;
      case 1:
        mCurParent = mRegionFooterFirst;
        mSheetMode = SHEETMODE_FIRST;
        mIgnoreRegion = false;
        break;
      case 4:
        mCurParent = mRegionFooterLast;
        mHasLastLayout = true;
        mIgnoreRegion = false;
        break;
      default:
        Logger.log(this,
                   "Odd/Even footer is not supported in Spreadsheet output.",
                   Logger.STATEMENT);
        mCurParent = mRegionFooter;
        mIgnoreRegion = true;
        break;
      }
    }
  }

  public void startHeader() {
    startHeader(0);
  }

  /**
   * Same rules as startFooter, for the header regions.
   */
  public void startHeader(int headerType) {
    if (mCurParent != mRegionBody) {
      Logger.log(this, "Start header / end header does not match.",
                 Logger.ERROR);
      mIgnoreRegion = true;
    } else {
      newRegions();

      switch (headerType) {
      case 0:
        mCurParent = mRegionHeader;
        mIgnoreRegion = false;
        break;
      case 1:
        mCurParent = mRegionHeaderFirst;
        mSheetMode = SHEETMODE_FIRST;
        mIgnoreRegion = false;
        break;
      case 4:
        mCurParent = mRegionHeaderLast;
        mHasLastLayout = true;
        mIgnoreRegion = false;
        break;
      default:
        Logger.log(this,
                   "Odd/Even header is not supported in Spreadsheet output.",
                   Logger.STATEMENT);
        mCurParent = mRegionHeader;
        mIgnoreRegion = true;
        break;
      }
    }
  }

  public void startHtmlDiv(String id, Properties attributes) {
  }

  public void startRow() {
    if (mIgnoreRegion) {
      return;
    }
    startRow(new RowAttribute());
  }

  /**
   * The parent must be a table. The row is placed below the table's current content at the table's
   * width. A row taller than the default row height, outside keep-in-column mode, gets a rounded
   * row count. For example, a height of 40 over a default of 15 gives 3.
   */
  public void startRow(RowAttribute ra) {
    if (mIgnoreRegion) {
      return;
    }
    checkInBody();

    CellInfo parentCInfo = (CellInfo)mCurParent.getData();

    int dType = mCurParent.getData().getDataType();
    if (dType != DATATYPE_TABLE) {
      String errMsg ="startRow is called with data-type=" + dType;
      mErrors.add(errMsg);
      Logger.log(this, errMsg, Logger.ERROR);
    } else {
      SSRow row = new SSRow(ra);
      row.setX(parentCInfo.getX());
      row.setY(parentCInfo.getY() + parentCInfo.getHeight());
      row.setHeight(ra.getRowHeight());

      if(ra.getRowHeight() > mXLSXWriter.getDefaultRowHeight() && !isAvoidMerged()) {
        row.setRowCount(Math.round(ra.getRowHeight() / mXLSXWriter.getDefaultRowHeight()));
      }
      row.setWidth(parentCInfo.getWidth());

      mCurParent = createLeafNode(row, true);
    }
  }

  /**
   * Refused directly inside a table, row, list or list item. The table is placed below the
   * parent's content, then shrunk and aligned. A row-span tracker with one slot per column is
   * pushed.
   */
  public void startTable(TableAttribute ta) {
    if (mIgnoreRegion) {
      return;
    }
    checkInBody();

    CellInfo parentCInfo = (CellInfo)mCurParent.getData();
    int dType = mCurParent.getData().getDataType();

    if (dType == DATATYPE_TABLE || dType == DATATYPE_ROW ||
        dType == DATATYPE_LIST || dType == DATATYPE_LISTITEM) {
      String errMsg ="startTable is called with data-type=" + dType;
      mErrors.add(errMsg);
      Logger.log(this, errMsg, Logger.ERROR);
    } else {
      SSTable table = new SSTable(ta);

      table.setY(parentCInfo.getY() + parentCInfo.getHeight());
      table.setHeight(0);

      float tblWidth = ta.getTableWidth();
      float minW = this.mPropMinColumnWidth * 2;

      // Shrinks only when the table is more than 1 wider than a parent that is not a region.
      // Columns wider than twice the minimum column width are scaled together, and narrower ones
      // are kept. For example, with a parent of 300 and a minimum of 4, widths [200, 150, 5] give
      // a ratio of 300/350, which yields 171.4, 128.6 and 5. The attribute's width vector is
      // changed in place.
      if ((tblWidth - parentCInfo.getWidth()) > 1 &&
          !(parentCInfo instanceof SSRegion)) {
        Vector widths = ta.getColumnWidths();
        float sum = 0f;
        for (int i = 0; i < widths.size(); i++) {
          float w = ((Float)widths.get(i)).floatValue();
          if (w > minW) {
            sum += w;
          }
        }

        float ratio = parentCInfo.getWidth() / sum;
        if (ratio < 1.0f) { // auto shrink
          for (int i = 0; i < widths.size(); i++) {
            float w = ((Float)widths.get(i)).floatValue();
            if (w > minW) {
              widths.set(i, new Float(w * ratio));
            }
          }
        }
      }

      tblWidth = ta.getTableWidth();
      table.setWidth(tblWidth);

      float tblX = parentCInfo.getX();
      // End and right alignment shift the table by the spare width only when that width exceeds
      // the minimum column width. Center alignment shifts by half, only when the spare exceeds
      // twice that minimum. Any other alignment stays at the parent's x.
      switch (ta.getAlignment()) {
      case TableAttribute.ALIGN_END:
      case TableAttribute.ALIGN_RIGHT:
        float diff = parentCInfo.getWidth() - tblWidth;
        if (diff > mPropMinColumnWidth) {
          tblX += diff;
        }
        break;
      case TableAttribute.ALIGN_CENTER:
        diff = parentCInfo.getWidth() - tblWidth;
        if (diff > minW) {
          tblX += diff / 2f;
        }
        break;
      default:
        // Just ignore
      }

      table.setX(tblX);
      mCurParent = createLeafNode(table, true);

      mTableRowSpanInfo.add(new TableRowSpanCalc(table.getAttribute().getColumnWidths().size()));
    }
  }

  /**
   * When registerXWidth is set and the data is CellInfo, the node's x and width are registered
   * first. A collector whose parameter count is 2 takes only those two values. Any other collector
   * also takes the span hint, type and parent index, and returns an index stored on the data. The
   * node is then created under mCurParent and kept as mCurObj. Tree I/O failures are recorded and
   * rethrown.
   */
  private LeafNode createLeafNode(LeafData lData, boolean registerXWidth) {
    try {
      if (registerXWidth) {
        if (lData instanceof CellInfo) {
          CellInfo cInfo = (CellInfo)lData;

          if (mColumnPos.getParamCount() == 2) {
            mColumnPos.addColumn(cInfo.getX(), cInfo.getWidth());
          } else {
            int cpIndex =
                mColumnPos.addColumn(cInfo.getX(), cInfo.getWidth(), filterColumnSpan(cInfo,
                                                                                      mCurParent),
                                     cInfo.getDataType(), getCPIndex(mCurParent));
            cInfo.setCPIndex(cpIndex);
          }

        }
      }

      mCurObj = mNTree.createNode(mCurParent, lData);
      checkNTreeError();
    } catch (XDOIOException e) {
      Logger.log(this, e);
      mErrors.add(e.getMessage());
      throw new XDORuntimeException("Failed in writing XLSX tmp file.", e);
    }

    return mCurObj;
  }

  /**
   * Any tree error copies all messages, cancels generation and throws with the first one.
   */
  private void checkNTreeError() {
    String[] errors = mNTree.getErrors();
    if (errors != null && errors.length > 0) {
      for (String e : errors) {
        mErrors.add(e);
      }

      mForcedCancel = true;
      throw new XDORuntimeException(errors[0]);
    }
  }


  /**
   * Next sheet row for the printLeafInfo dump. Row 0 gets the column titles the first time.
   */
  private int mCellRow = 0;
  private int mCellCol = 1;
  /**
   * Strips the package part. For example, "a.b.SSCell" becomes "SSCell".
   */
  private String classShortName(Class cls) {
    String cname = cls.getName();
    int i = cname.lastIndexOf('.');
    if (i >= 0) {
      return cname.substring(i + 1);
    }

    return cname;
  }

  /**
   * Each chunk adds a ':' followed by its text, or img(width,height) for an image. Other chunk
   * kinds add only the ':'.
   */
  private String paragraph2Str(SSParagraph ssPara) {
    Paragraph para = ssPara.getParagraph();

    Vector contents = para.getContents();

    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < contents.size(); i++) {
      sb.append(':');
      Chunk c = (Chunk)contents.elementAt(i);
      if (c instanceof Text) {
        sb.append(((Text)c).getText());
      } else if (c instanceof Image) {
        Image img = (Image)c;
        sb.append("img(");
        sb.append(img.getDestinationWidth());
        sb.append(",");
        sb.append(img.getDestinationHeight());
        sb.append(")");
      }
    }

    return sb.toString();
  }

  /**
   * Label prefixes keep the dump readable. Fill and each border side appear only when their style
   * is non-zero.
   */
  private String cell2Str(SSCell ssCell) {
    CellStyle cStyle = ssCell.getCellStyle();
    StringBuilder sb = new StringBuilder();

    String s =
      " HA:" + cStyle.getHorizontalAlignment() + " VA:" + cStyle.getVerticalAlignment() +
      " D:" + cStyle.getTextDirection() +
      " WT:" + cStyle.getWrapText() + " FMT:" + cStyle.getNumberFormat() + " FS:" + cStyle.getFontStyle() +
      " C:" + cStyle.getFontColor() + " FA:" + cStyle.getFontFamily() + " FS:" + cStyle.getFontSize();
    sb.append(s);

    if (cStyle.getFillPattern() != 0) {
      sb.append(" FP:" + cStyle.getFillPattern() + " FC:" + cStyle.getForegroundFillColor());
    }

    if (cStyle.getLeftBorderStyle() != 0) {
      sb.append(" LB:" + cStyle.getLeftBorderStyle() + ":" + cStyle.getLeftBorderColor());
    }
    if (cStyle.getRightBorderStyle() != 0) {
      sb.append(" RB:" + cStyle.getRightBorderStyle() + ":" + cStyle.getRightBorderColor());
    }
    if (cStyle.getTopBorderStyle() != 0) {
      sb.append(" TB:" + cStyle.getTopBorderStyle() + ":" + cStyle.getTopBorderColor());
    }
    if (cStyle.getBottomBorderStyle() != 0) {
      sb.append(" BB:" + cStyle.getBottomBorderStyle() + ":" + cStyle.getBottomBorderColor());
    }

    return sb.toString();
  }

  /**
   * Two spaces per level, so a count of 3 gives six spaces.
   */
  private String intToSpace(int count) {
    StringBuilder sb = new StringBuilder(count * 2 + 2);
    for (int i = 0; i < count; i++) {
      sb.append("  ");
    }

    return sb.toString();
  }

  /**
   * Writes a depth-first dump of the tree on the current sheet. Columns 0 to 10 hold each
   * CellInfo's position, row and column figures. Column 11 holds an indented line with the depth,
   * class name, type-specific details and collector index.
   */
  private void printLeafInfo(int col, LeafNode curObj) {
    LeafData lData = curObj.getData();

    if (mCellRow == 0) {
      mXLSXWriter.setCellStringValue(0, mCellRow, "X");
      mXLSXWriter.setCellStringValue(1, mCellRow, "Y");
      mXLSXWriter.setCellStringValue(2, mCellRow, "Width");
      mXLSXWriter.setCellStringValue(3, mCellRow, "Height");
      mXLSXWriter.setCellStringValue(4, mCellRow, "Row");
      mXLSXWriter.setCellStringValue(5, mCellRow, "RowCount");
      mXLSXWriter.setCellStringValue(6, mCellRow, "RRCount");
      mXLSXWriter.setCellStringValue(7, mCellRow, "RowSpan");
      mXLSXWriter.setCellStringValue(8, mCellRow, "Col");
      mXLSXWriter.setCellStringValue(9, mCellRow, "ColCount");
      mXLSXWriter.setCellStringValue(10, mCellRow, "ColSpan");

      mCellRow++;
    }

    if (lData instanceof CellInfo) {
      CellInfo cInfo = (CellInfo)lData;

      mXLSXWriter.setCellStringValue(0, mCellRow, String.valueOf(cInfo.getX()));
      mXLSXWriter.setCellStringValue(1, mCellRow, String.valueOf(cInfo.getY()));
      mXLSXWriter.setCellStringValue(2, mCellRow, String.valueOf(cInfo.getWidth()));
      mXLSXWriter.setCellStringValue(3, mCellRow, String.valueOf(cInfo.getHeight()));
      mXLSXWriter.setCellStringValue(4, mCellRow, String.valueOf(cInfo.getRow()));
      mXLSXWriter.setCellStringValue(5, mCellRow, String.valueOf(cInfo.getRowCount()));

      if (cInfo instanceof SSCell) {
        mXLSXWriter.setCellStringValue(6, mCellRow, String.valueOf(((SSCell)cInfo).getRowRowCount()));
      } else {
        mXLSXWriter.setCellStringValue(6, mCellRow, "");
      }

      mXLSXWriter.setCellStringValue(7, mCellRow, String.valueOf(cInfo.getRowSpan()));
      mXLSXWriter.setCellStringValue(8, mCellRow, String.valueOf(cInfo.getCol()));
      mXLSXWriter.setCellStringValue(9, mCellRow, String.valueOf(cInfo.getColCount()));
      mXLSXWriter.setCellStringValue(10, mCellRow, String.valueOf(cInfo.getColSpan()));
    }

    String val = intToSpace(col) + col + " : " + classShortName(lData.getClass());
    if (lData instanceof SSParagraph) {
      SSParagraph para = ((SSParagraph)lData);
      val += paragraph2Str(para) + ":" + para.getCPIndex();
    } else if (lData instanceof SSCell) {
      SSCell cell = (SSCell)lData;
      val += cell2Str(cell) + ":" + cell.getCPIndex();
    } else if (lData instanceof SSRegion) {
      SSRegion region = (SSRegion)lData;
      val += ":" + region.getRegionType() + ":" + region.getCPIndex();
    } else if (lData instanceof SSNewPage) {
      SSNewPage newpage = (SSNewPage)lData;
      val += ":" + newpage.getSheetName() + ":" + newpage.getCPIndex();
    } else if (lData instanceof CellInfo) {
      CellInfo cinf = (CellInfo)lData;
      val += ":" + cinf.getCPIndex();
    }

    mXLSXWriter.setCellStringValue(11, mCellRow, val);
    mCellRow++;

    LeafNode child = mNTree.getFirstChild(curObj);
    int nextCol = col + 1;
    while (child != null) {
      printLeafInfo(nextCol, child);
      child = mNTree.getNext(child);
    }
  }


  /**
   * Assigns column, column count and row to each CellInfo, recursively. Each child inherits
   * through transferFromParent, and its row comes from the previous CellInfo sibling via
   * calcNextSiblingRow. Non-CellInfo children get the current row and do not move it. The column
   * count never drops below the count already stored.
   */
  private void calcColAndColSpan(LeafNode curObj, int row) {
    LeafData lData = curObj.getData();
    int childRow = row;

    CellInfo parentCInfo = null;
    if (lData instanceof CellInfo) {
      parentCInfo = (CellInfo)lData;
      ColumnPos.ColInfo colInfo = null;
      if (mColumnPos.getParamCount() == 2) {
        colInfo = mColumnPos.calcColInfo(parentCInfo.getX(), parentCInfo.getWidth());
      } else {
        colInfo =
            mColumnPos.calcColInfo(parentCInfo.getX(), parentCInfo.getWidth(), filterColumnSpan(parentCInfo,
                                                                                                null),
                                   parentCInfo.getDataType(), getCPIndex(parentCInfo, true));
      }

      parentCInfo.setCol(colInfo.getCol());
      int colCnt = Math.max(colInfo.getColCount(), parentCInfo.getColCount());
      parentCInfo.setColCount(colCnt);
      parentCInfo.setRow(row);
      parentCInfo.updateInfo();
    }

    LeafNode child = mNTree.getFirstChild(curObj);
    while (child != null) {
      LeafData childLData = child.getData();
      CellInfo childCInfo =
        childLData instanceof CellInfo ? (CellInfo)childLData : null;
      if (childCInfo != null) {
        childCInfo.transferFromParent(parentCInfo);
        calcColAndColSpan(child, childRow); // allow nested
        childRow = childCInfo.calcNextSiblingRow();
      } else {
        calcColAndColSpan(child, childRow); // allow nested
      }

      child = mNTree.getNext(child);
    }
  }

  /**
   * Single-node form of calcColAndColSpan. renderSwtchLeafNode calls it on each node just before
   * that node is rendered.
   */
  private void calcColAndColSpan2(CellInfo cInfo, int row) {
    ColumnPos.ColInfo colInfo = null;
    if (mColumnPos.getParamCount() == 2) {
      colInfo = mColumnPos.calcColInfo(cInfo.getX(), cInfo.getWidth());
    } else {
      colInfo =
          mColumnPos.calcColInfo(cInfo.getX(), cInfo.getWidth(), filterColumnSpan(cInfo,
                                                                                  null),
                                 cInfo.getDataType(), getCPIndex(cInfo, true));
    }

    cInfo.setCol(colInfo.getCol());
    int colCnt = Math.max(colInfo.getColCount(), cInfo.getColCount());
    cInfo.setColCount(colCnt);
    cInfo.setRow(row);
    cInfo.updateInfo();
  }

  /**
   * Renders one node and its subtree. The node's column and row are computed first, and a new
   * sheet is forced if the row limit is reached. Then render1 runs, followed by the children only
   * when render1 returns false, and then render2. Afterwards the node is marked written, rows may
   * be flushed, and generation is cancelled if too many rows stay unflushed. sCell and tblParent
   * are the nearest enclosing cell and table.
   */
  private void renderSwtchLeafNode(LeafNode lnode, SSCell sCell,
                                   SSTable tblParent, int row, boolean noWrite,
                                   boolean okToFlush) {
    boolean result = false;
    int childRow = row;

    CellInfo parentCInfo = null;
    if (mForcedCancel) return;

    SSRenderable renderable = (SSRenderable)lnode.getData();

    if (renderable instanceof CellInfo) {
      parentCInfo = (CellInfo)renderable;
      calcColAndColSpan2(parentCInfo, row);

      if (parentCInfo.getRow() + getFirstRow() < 0) {
        /* internal error; stop here to avoid an endless loop */
        Logger.log(this,
                   "Internal error found in '" + mSheetName + "': cinfo.getRow()=" + parentCInfo.getRow() +
                   ", getFirstRow=" + getFirstRow(), Logger.ERROR);
        return;
      }
    }

    // Only outside a renderNewSheet footer, and only for CellInfo nodes, so a sheet split always
    // has a row to re-base on.
    if (!mInsideRenderNewSheet && noWrite && (mFirstRow + childRow) >= SHEET_MAX_ROW &&
        parentCInfo != null) {
      Logger.log("SpreadsheetGenerator: forced new sheet: row=" +
                 String.valueOf(mFirstRow + childRow), Logger.PROCEDURE);
      /* -n row means the negative row of this obj will be the absolute-zero */
      renderNewSheet(lnode, null, -parentCInfo.getRow(),
                     mSheetMode == SHEETMODE_LAST);
    }

    if (renderable instanceof SSParagraph) {
      SSParagraph para = ((SSParagraph)renderable);
      if (para.getHeight() > mMaxParagraphHeight) {
        mMaxParagraphHeight = para.getHeight();
      }
    }

    // A true result means this node handled its content itself, so its children are skipped.
    result = renderable.render1(this, sCell, tblParent, mXLSXWriter);


    SSCell newSSCell = sCell;
    SSTable newTblParent = tblParent;
    boolean okToFlushNew = okToFlush;
    if (renderable instanceof SSCell) {
      newSSCell = (SSCell)renderable;
      // Inside a cell that does not end at the table's last column, flushing is turned off for the
      // cell and its subtree. In a 3-column table, a cell in column 2 with span 1 gives index 2 <
      // 3, so no flush. The cell in column 3 allows flushing.
      if (okToFlushNew) {
        Vector colWidths = tblParent.getAttribute().getColumnWidths();
        CellAttribute cellAttr = newSSCell.getAttribute();
        int colIndex = cellAttr.getColumnIndex() + cellAttr.getColSpan() - 1;
        if (colIndex < colWidths.size()) {
          // not the last column of the table
          okToFlushNew = false;
        }
      }
    } else if (renderable instanceof SSTable) {
      newTblParent = (SSTable)renderable;
    }

    if (!result) {
      LeafNode child = mNTree.getFirstChild(lnode);
      while (child != null) {
        LeafData childLData = child.getData();

        CellInfo childCInfo =
          childLData instanceof CellInfo ? (CellInfo)childLData : null;
        if (childCInfo != null && parentCInfo != null) {
          childCInfo.transferFromParent(parentCInfo);
        }

        renderSwtchLeafNode(child, newSSCell, newTblParent, childRow, noWrite,
                            okToFlushNew);
        if (mForcedCancel) return;

        if (childCInfo != null) {
          childRow = childCInfo.calcNextSiblingRow();
        }

        // Only when this node is a cell: each finished child is passed to removeChildBorder, so
        // the cell can adjust borders against it.
        if (newSSCell != sCell) {
          CellInfo cinfo = (CellInfo)child.getData();
          newSSCell.removeChildBorder(this, cinfo);
        }
        child = mNTree.getNext(child);
      }
    }

    result = renderable.render2(this, sCell, tblParent, mXLSXWriter);

    if (noWrite) {
      lnode.setNoWrite();
    }
    // The last sheet row used so far. childRow already points past the last CellInfo child.
    int flushRowNo = mFirstRow + childRow - 1;
    if (mLastFlushRowNo < 0) {
      mLastFlushRowNo = flushRowNo;
    }

    if (okToFlushNew) {
      flushXLSX(flushRowNo, sCell);
    }
    // Rows can pile up when flushing stays blocked, for example in a long table nested in a
    // non-last column. Past the configured limit, generation is cancelled with errors for the
    // caller and a memory figure in the log.
    if ((flushRowNo - mLastFlushRowNo) > mUnFlushedMaxRow) {
      String msg1 = "XLSX generation stopped; Long nested table (rows=" +
        String.valueOf(flushRowNo - mLastFlushRowNo) +
        ") detected, may cause high memory usage.";
      mErrors.add(msg1);
      mForcedCancel = true;
      mErrors.add("Please modify template, or increase the maximum allowable nested table row count.");
      String msg2 =
        msg1 + " Memory: max=" + mRT.maxMemory() / (1024 * 1024) +
        "MB, used=" +
        (mRT.totalMemory() - mRT.freeMemory()) / (1024 * 1024) + "MB.";
      Logger.log(this, msg2, Logger.ERROR);
    }
  }

  /**
   * Flushes once more than 5000 rows have passed since the last flush point. It skips the flush
   * inside a cell that spans rows or columns or has any border, because those rows may still be
   * restyled. Otherwise the point moves to rowNo - 500 and the writer flushes up to it. Write
   * failures are recorded and rethrown.
   */
  private void flushXLSX(int rowNo, SSCell sCell) {
    if (mLastFlushRowNo < 0) {
      mLastFlushRowNo = rowNo;
    }
    if ((rowNo - mLastFlushRowNo) > XLSX_FLUSH_ROW_COUNT) {
      if (sCell != null) {
        if (sCell.getColSpan() != 1) {
          return;
        }
        if (sCell.getRowSpan() != 1) {
          return;
        }

        boolean hasBorder = true;
        CellAttribute cattr = sCell.getAttribute();
        hasBorder =
            cattr.getTopBorderType() != FlowGenBorder.BORDER_NONE || cattr.getBottomBorderType() != FlowGenBorder.BORDER_NONE ||
            cattr.getStartBorderType() != FlowGenBorder.BORDER_NONE ||
            cattr.getEndBorderType() != FlowGenBorder.BORDER_NONE;
        if (hasBorder) {
          return; // keep it for updating in update border
        }
      }

      try {
        mLastFlushRowNo = rowNo - XLSX_FLUSH_ROW_LEFT;
        mXLSXWriter.flush(mLastFlushRowNo);
        Logger.log("SpreadsheetGenerator: flushXLSX: row=" +
                   String.valueOf(rowNo) + ": Memory: max=" +
                   mRT.maxMemory() / (1024 * 1024) + "MB, total=" +
                   mRT.totalMemory() / (1024 * 1024) + "MB, free=" +
                   mRT.freeMemory() / (1024 * 1024) + "MB, used=" +
                   (mRT.totalMemory() - mRT.freeMemory()) / (1024 * 1024) +
                   "MB.", Logger.PROCEDURE);
      } catch (IOException e) {
        Logger.log(this, e);
        mErrors.add(e.getMessage());
        throw new XDORuntimeException("Failed in writing XLSX output.", e);
      }

    }
  }

  /**
   * Renders the first sheet of a tree. It opens a sheet with the pending or default name, applies
   * the next collector's widths and settles the last-layout mode. Then it resets the row offsets
   * and renders the header, the body from row 0 and the footer. The body's row count is added
   * first, so the footer lands below it.
   */
  private void processAndGenerate() {
    try {
      mNTree.getRoot();

      if (mCheckCell != null) {
        mCheckCell.clear();
      }

      try {
        mXLSXWriter.newSheet(getNextSheetName());
        mXLSXWriter.setGridlines(mPropShowGridlines);
      } catch (IOException e) {
        Logger.log(this, e);
        mErrors.add(e.getMessage());
        throw new XDORuntimeException("Failed in writing XLSX output for new sheet.",
                                      e);
      }

      useNextColumPos();
      Number[] columnPos = mColumnPos.getNumbers();

      float prev = 0f;
      for (int i = 1; i < columnPos.length; i++) {
        mXLSXWriter.setColumnWidth(i - 1, columnPos[i].floatValue() - prev);
        prev = columnPos[i].floatValue();
      }

      // With a last layout defined, the latest page marker is set to LAST mode. If the tree has no
      // marker, mSheetMode itself is set to 3.
      if (mHasLastLayout) {
        if (mLastPage != null) {
          LeafNode lpLNode = mNTree.validateLNode(mLastPage.getNode());
          mLastPage = (SSNewPage)lpLNode.getData();
          mLastPage.setSheetMode(SHEETMODE_LAST);
        } else {
          mSheetMode = 3;
        }
      }
      mNTree.flushCache();
      mFirstRow = 0;
      mLastFlushRowNo = -1;

      renderHeader();

      // Region nodes are re-read from the tree before rendering, as with the header and footer
      // regions.
      mRegionBody = mNTree.validateLNode(mRegionBody);

      renderSwtchLeafNode(mRegionBody, null, null, 0, true, true);
      CellInfo cinfo = (CellInfo)mRegionBody.getData();
      int rcInc = cinfo.getRowCount();
      mFirstRow += rcInc;

      renderFooter();
    } catch (IOException e) {
      Logger.log(this, e);
      mErrors.add(e.getMessage());
      throw new XDORuntimeException("Failed in creating XLSX new sheet.", e);
    }

  }

  protected void filterSetCellStyle(int col, int row, CellStyle cStyle) {
    filterSetCellStyle(col, row, col, row, cStyle);
  }

  /**
   * The style is written at (col,row) only. OverlapBorders may return a replacement style for the
   * range; a null result means the given style is used as it is.
   */
  protected void filterSetCellStyle(int col, int row, int endCol, int endRow,
                                    CellStyle cStyle) {
    CellStyle newCStyle =
      mOverlapBorders.updateCellStyle(col, row, endCol, endRow, cStyle);
    if (newCStyle == null) {
      mXLSXWriter.setCellStyle(col, row, cStyle);
    } else {
      mXLSXWriter.setCellStyle(col, row, newCStyle);
    }
  }

  /**
   * Returns the replacement for the range, or null, with the same meaning as in
   * filterSetCellStyle.
   */
  protected CellStyle mergedCellStyle(int col, int row, int endCol, int endRow,
                                      CellStyle cStyle) {
    CellStyle newCStyle =
      mOverlapBorders.updateCellStyle(col, row, endCol, endRow, cStyle);
    return newCStyle;
  }


  /**
   * Start maps to left and end to right. Borders are copied only when includeBorder is set. A
   * background color sets fill pattern 1 with that color. Rotation must be set before the
   * alignment call, because setCellStyleVAlign reads it.
   */
  protected static CellStyle getCellStyle(CellAttribute cellAttr,
                                          boolean includeBorder) {
    CellStyle s = new CellStyle();

    if (includeBorder) {
      s.setTopBorderStyle(convertBorderType(cellAttr.getTopBorderType(),
                                            cellAttr.getTopBorderWidth()));
      s.setTopBorderColor(cellAttr.getTopBorderColor());

      s.setBottomBorderStyle(convertBorderType(cellAttr.getBottomBorderType(),
                                               cellAttr.getBottomBorderWidth()));
      s.setBottomBorderColor(cellAttr.getBottomBorderColor());

      s.setLeftBorderStyle(convertBorderType(cellAttr.getStartBorderType(),
                                             cellAttr.getStartBorderWidth()));
      s.setLeftBorderColor(cellAttr.getStartBorderColor());

      s.setRightBorderStyle(convertBorderType(cellAttr.getEndBorderType(),
                                              cellAttr.getEndBorderWidth()));
      s.setRightBorderColor(cellAttr.getEndBorderColor());
    }

    if (cellAttr.hasBackGroundColorSet()) {
      s.setFillPattern(1);
      s.setForegroundFillColor(cellAttr.getBackGroundColor());
    }


    s.setTextRotation(convertTextRotation(cellAttr.getTextOrientation()));
    setCellStyleVAlign(s, cellAttr.getVerticalAlignment());
    s.setWrapText(cellAttr.getWrapOption());

    return s;
  }

  /**
   * For rotated text, the requested vertical alignment is applied on the horizontal axis instead.
   */
  private static void setCellStyleVAlign(CellStyle cstyle, int vAlign) {
    int txtAngel = cstyle.getTextRotation();
    if (txtAngel == 0) {
      cstyle.setVerticalAlignment(convertVerticalAlign(vAlign));
    } else {
      cstyle.setHorizontalAlignment(convertVAlign2HAlign(txtAngel, vAlign));
    }
  }

  /**
   * Counterpart of setCellStyleVAlign, so the caller must set rotation first.
   */
  protected static void setCellStyleHAlign(CellStyle cstyle, int hAlign) {
    int txtAngel = cstyle.getTextRotation();
    if (txtAngel == 0) {
      cstyle.setHorizontalAlignment(convertHorizontalAlign(hAlign));
    } else {
      cstyle.setVerticalAlignment(convertHAlign2VAlign(txtAngel, hAlign));
    }
  }


  /**
   * Solid borders pick a code by width. For example, 1.0 gives 1, 1.5 gives 2 and 3.0 gives 5.
   * Groove, ridge, inset and outset share the thin solid code, triple shares the double code, and
   * unknown types get 0, like none.
   */
  protected static int convertBorderType(int flowType, float width) {
    int xlsxType;

    switch (flowType) {
    case FlowGenBorder.BORDER_NONE:
    case FlowGenBorder.BORDER_HIDDEN:
      xlsxType = 0;
      break;
    case FlowGenBorder.BORDER_DOTTED:
      xlsxType = 4;
      break;
    case FlowGenBorder.BORDER_DASHED:
    case FlowGenBorder.BORDER_LONG_DASHED:
      xlsxType = 3;
      break;
    case FlowGenBorder.BORDER_DOT_DASH:
      xlsxType = 9;
      break;
    case FlowGenBorder.BORDER_DOT_DOT_DASH:
      xlsxType = 11;
      break;
    case FlowGenBorder.BORDER_SOLID:
      if (width >= 2.25f)
        xlsxType = 5;
      else if (width >= 1.5f)
        xlsxType = 2;
      else
        xlsxType = 1;
      break;
    case FlowGenBorder.BORDER_DOUBLE:
      xlsxType = 6;
      break;
    case FlowGenBorder.BORDER_GROOVE:
    case FlowGenBorder.BORDER_RIDGE:
    case FlowGenBorder.BORDER_INSET:
    case FlowGenBorder.BORDER_OUTSET:
      xlsxType = 1;
      break;
    case FlowGenBorder.BORDER_TRIPLE:
      xlsxType = 6;
      break;
    default:
      xlsxType = 0;
      break;
    }

    return xlsxType;
  }

  /**
   * Keeps only bits 1, 2, 4 and 8 and drops all others. For example, 19 becomes 3.
   */
  public static int convertFontStyle(int fontStyle) {
    int result = 0;

    if ((fontStyle & 8) != 0) {
      result |= 8;
    }
    if ((fontStyle & 1) != 0) {
      result |= 1;
    }
    if ((fontStyle & 2) != 0) {
      result |= 2;
    }
    if ((fontStyle & 4) != 0) {
      result |= 4;
    }

    return result;
  }

  /**
   * End and right both give 3. Unknown values fall back to 1, the same as start.
   */
  public static int convertHorizontalAlign(int paraHAlign) {
    int result = 1;

    switch (paraHAlign) {
    case Paragraph.ALIGN_START:
      result = 1;
      break;
    case Paragraph.ALIGN_END:
      result = 3;
      break;
    case Paragraph.ALIGN_CENTER:
      result = 2;
      break;
    case Paragraph.ALIGN_RIGHT:
      result = 3;
      break;
    case Paragraph.ALIGN_JUSTIFY:
      result = 5;
      break;
    default:
      break;
    }

    return result;
  }

  /**
   * Used when text is rotated. At 180 degrees start and end swap their results. Unknown values
   * give 0.
   */
  public static int convertHAlign2VAlign(int angle, int paraHAlign) {
    int result = 0;

    switch (paraHAlign) {
    case Paragraph.ALIGN_START:
      if (angle == 180) {
        result = 0;
      } else {
        result = 2;
      }
      break;
    case Paragraph.ALIGN_END:
      if (angle == 180) {
        result = 2;
      } else {
        result = 0;
      }
      break;
    case Paragraph.ALIGN_CENTER:
      result = 1;
      break;
    case Paragraph.ALIGN_RIGHT:
      if (angle == 180) {
        result = 2;
      } else {
        result = 0;
      }
      break;
    case Paragraph.ALIGN_JUSTIFY:
      result = 3;
      break;
    default:
      break;
    }

    return result;
  }

  /**
   * Unknown values give 0, the same as top.
   */
  public static int convertVerticalAlign(int vAlign) {
    int result = 0;

    switch (vAlign) {
    case CellAttribute.VALIGN_TOP:
      result = 0;
      break;
    case CellAttribute.VALIGN_CENTER:
      result = 1;
      break;
    case CellAttribute.VALIGN_BOTTOM:
      result = 2;
      break;
    default:
      break;
    }
    return result;
  }

  /**
   * At 180 degrees, top gives 3 and bottom gives 1. At other angles, top gives 1 and bottom gives
   * 3.
   */
  public static int convertVAlign2HAlign(int angle, int vAlign) {
    int result = 0;

    switch (vAlign) {
    case CellAttribute.VALIGN_TOP:
      if (angle == 180) {
        result = 3;
      } else {
        result = 1;
      }
      break;
    case CellAttribute.VALIGN_CENTER:
      result = 2;
      break;
    case CellAttribute.VALIGN_BOTTOM:
      if (angle == 180) {
        result = 1;
      } else {
        result = 3;
      }
      break;
    default:
      break;
    }

    return result;
  }

  /**
   * Unknown orientations give 0, meaning no rotation.
   */
  public static int convertTextRotation(int rotation) {
    int result = 0;

    switch (rotation) {
    case CellAttribute.ORIENTATION_NONE:
      result = 0;
      break;
    case CellAttribute.ORIENTATION_180:
      result = 180;
      break;
    case CellAttribute.ORIENTATION_90:
      result = 90;
      break;
    default:
      break;
    }

    return result;
  }

  /**
   * Unknown directions give DIR_CONTEXT, the same as auto.
   */
  public static int convertDirection(int dir) {
    int result = CellStyle.DIR_CONTEXT;

    switch (dir) {
    case Paragraph.DIRECTION_LTR:
      result = CellStyle.DIR_LEFT_TO_RIGHT;
      break;
    case Paragraph.DIRECTION_RTL:
      result = CellStyle.DIR_RIGHT_TO_LEFT;
      break;
    case Paragraph.DIRECTION_AUTO:
      result = CellStyle.DIR_CONTEXT;
      break;
    default:
      break;
    }

    return result;
  }

  protected ParagraphRender getParagraphRender() {
    return mParaRender;
  }

  protected boolean isDebugMode() {
    return false;
  }

  /**
   * Requires the writer, which exists only after the first regions are created.
   */
  protected float getDefaultRowHeight() {
    return mXLSXWriter.getDefaultRowHeight();
  }

  protected int getFirstRow() {
    return mFirstRow;
  }

  protected CheckCells getCheckCell() {
    return mCheckCell;
  }

  /**
   * A null or blank name clears the pending name, so the next sheet gets a default name. Other
   * names are escaped with NameUtil.
   */
  protected void setNextSheetName(String sheetName) {
    if (sheetName != null && sheetName.trim().length() > 0) {
      mNextSheetName = NameUtil.escapeSheetName(sheetName);
    } else {
      mNextSheetName = null;
    }
  }

  /**
   * Consumes the pending name and records the result as the current sheet's name.
   */
  private String getNextSheetName() {
    mSheetName = uniqueSheetName(mNextSheetName);
    mNextSheetName = null;

    return mSheetName;
  }

  /**
   * On a clash, a hex counter is appended, so "Sales" gives "Sales1", and later "Salesa" on the
   * tenth clash. The base is cut so the whole name stays at 31 characters; a taken 31-character
   * name gives its first 30 characters plus "1". The shortened base is kept for later tries. A
   * null or empty name gives the next free "SheetN". Every returned name is recorded.
   */
  private String uniqueSheetName(String sName) {
    String srcName = sName;
    String usName;
    if (srcName != null && srcName.length() > 0) {
      usName = srcName;

      int rcount = 0;
      while (mSheetNames.containsKey(usName)) {
        rcount++;
        String indexStr = Integer.toHexString(rcount);

        usName = srcName + indexStr;
        if (usName.length() > 31) {
          srcName = srcName.substring(0, srcName.length() - (usName.length() - 31));
          usName = srcName + indexStr;
        }
      }
    } else {
      usName = "Sheet" + String.valueOf(++mPageNo);
      while (mSheetNames.containsKey(usName)) {
        usName = "Sheet" + String.valueOf(++mPageNo);
      }
    }

    mSheetNames.put(usName, usName);
    return usName;
  }

  protected int getSheetMode() {
    return mSheetMode;
  }

  /**
   * Renames the latest page marker if one exists, naming the sheet that starts at that break.
   * Otherwise the name waits for the next sheet. Null or empty names are ignored.
   */
  public void newSheetName(String sheetName) {
    if (sheetName != null && sheetName.length() > 0) {
      if (mLastPage != null) {
        LeafNode lpLNode = mNTree.validateLNode(mLastPage.getNode());

        mLastPage = (SSNewPage)lpLNode.getData();
        mLastPage.setSheetName(sheetName);
      } else {
        setNextSheetName(sheetName);
      }
    }
  }

  /**
   * Only sets the flag. Rendering stops at its next check.
   */
  public void cancelProcess() {
    mForcedCancel = true;
  }

  public OverlapBorders getOverlapBorders() {
    return mOverlapBorders;
  }

  /**
   * Stores the renderer's latest auto column width on this node's collector column. It is skipped
   * when the node has no index or the width is not positive.
   */
  private void updateTxtContentWidth(CellInfo cInfo) {
    int idx = cInfo.getCPIndex();
    float autoColWidth = mParaRender.getAutoColumnWidth();

    if (idx >= 0 && autoColWidth > 0) {
      mColumnPos.setContentWidth(idx, autoColWidth);
    }
  }

  public float getMaxParagraphHeight() {
    return mMaxParagraphHeight;
  }

  public void resetMaxParagraphHeight(){
    mMaxParagraphHeight = 0f;
  }

  /**
   * Negative values are ignored. It searches the cursor node and up to four ancestors for a cell
   * and stops at the first one. That cell wraps when the value is 1 or more and does not wrap when
   * it is 0.
   */
  public void setWrapOption(int wrapOption) {
    if (wrapOption < 0)
      return;

    LeafNode lNode = mCurParent;
    int levelLimit = 5;
    while (lNode != null && levelLimit > 0) {
      LeafData lData = lNode.getData();
      if (lData.getDataType() == DATATYPE_CELL) {
        SSCell cell = (SSCell)lData;
        cell.getAttribute().setWrapOption(wrapOption >= 1);
        break;
      }

      lNode = mNTree.getParent(lNode);
      --levelLimit;
    }
  }

}
