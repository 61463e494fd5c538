package oracle.xdo.template.excel.object;

import java.io.PrintWriter;
import java.util.Vector;

import oracle.xdo.excel.user.CellRange;
import oracle.xdo.excel.user.Name;
import oracle.xdo.template.excel.ExcelConstants;
import oracle.xdo.template.excel.util.ExcelUtil;

/**
 * A repeating block of template rows (XDO_GROUP_?ELEMENT? or XDO_REGROUP_?...), or the root
 * block of a sheet. In the stylesheet it becomes a loop over the data (for-each, or
 * for-each-group for a regroup) that writes a Group action around the rows of each occurrence.
 */
public class Group
{
  /** The name of the root group of a sheet; it covers every row. */
  public static final String ROOT_NAME = ExcelConstants.XDO_DOCUMENT_ROOT;

  private String mName;
  private String mElementName;
  private boolean mRegroup;
  private int mFirstRow, mFirstCol, mLastRow, mLastCol;
  private Group mParent;
  private Vector mChildren = new Vector();
  private String mBeginXSL;
  private String mEndXSL;
  private SheetObject mSheetObject;
  private BookManager mBookManager;

  public Group(Name name, SheetObject sheetObject, BookManager bookManager, boolean regroup)
  {
    mName = name.getName();
    mRegroup = regroup;
    mSheetObject = sheetObject;
    mBookManager = bookManager;
    ExcelUtil util = new ExcelUtil();
    if (regroup)
    {
      ExcelUtil.RegroupElements e = util.getRegroupElements(mName);
      mElementName = e.groupID;
    }
    else
    {
      mElementName = util.getXMLElementName(mName);
    }
    CellRange r = name.getRange();
    mFirstRow = r.getFirstRowNo();
    mFirstCol = r.getFirstColNo();
    mLastRow = r.getLastRowNo();
    mLastCol = r.getLastColNo();
  }

  /** The root group over the given rows. */
  Group(SheetObject sheetObject, int firstRow, int lastRow)
  {
    mName = ROOT_NAME;
    mElementName = new ExcelUtil().getOrignalTagName(ROOT_NAME);
    mSheetObject = sheetObject;
    mFirstRow = firstRow;
    mLastRow = lastRow;
    mFirstCol = 0;
    mLastCol = Integer.MAX_VALUE;
  }

  public String getName()
  {
    return mName;
  }

  public String getElementName()
  {
    return mElementName;
  }

  public boolean isRoot()
  {
    return mParent == null && ROOT_NAME.equals(mName);
  }

  int getFirstRow()
  {
    return mFirstRow;
  }

  int getLastRow()
  {
    return mLastRow;
  }

  int getFirstCol()
  {
    return mFirstCol;
  }

  int getLastCol()
  {
    return mLastCol;
  }

  Vector getChildren()
  {
    return mChildren;
  }

  void addChild(Object child)
  {
    if (child instanceof Group)
      ((Group)child).mParent = this;
    mChildren.addElement(child);
  }

  /** Puts the children of this group and of its child groups in the given order. */
  void sortChildren(java.util.Comparator order)
  {
    java.util.Collections.sort(mChildren, order);
    for (int i = 0; i < mChildren.size(); i++)
    {
      if (mChildren.elementAt(i) instanceof Group)
        ((Group)mChildren.elementAt(i)).sortChildren(order);
    }
  }

  /** Whether the cell lies in this group's block. */
  boolean contains(int row, int col)
  {
    return row >= mFirstRow && row <= mLastRow && col >= mFirstCol && col <= mLastCol;
  }

  /** Whether the other group's block lies in this one's. */
  boolean contains(Group g)
  {
    return g.mFirstRow >= mFirstRow && g.mLastRow <= mLastRow && g.mFirstCol >= mFirstCol
           && g.mLastCol <= mLastCol;
  }

  /**
   * Takes the loop of this group from the XDO_METADATA tables: the begin and end XSL given for
   * the group, or a for-each over the data elements of the group's name.
   */
  void setXpathMetaData()
  {
    if (mBookManager == null)
      return;
    String[] pair = (String[])mBookManager.getMetaDataHashtable().get(mElementName);
    if (pair != null && pair[0] != null && pair[1] != null)
    {
      mBeginXSL = pair[0];
      mEndXSL = pair[1];
    }
    else
    {
      String ns = mBookManager.getNamespace();
      mBeginXSL = ExcelConstants.XSLT_GROUP_LOOP_START + (ns != null ? ns + ":" : "")
                  + mElementName + ExcelConstants.XSLT_START_END;
      mEndXSL = ExcelConstants.XSLT_GROUP_LOOP_END;
    }
  }

  /**
   * Writes the loop and the Group action with the rows of this group. sameRow tells that the
   * parent already wrote the first row of the group, so the first occurrence starts on it.
   */
  void generateXSLT(PrintWriter out, boolean sameRow)
  {
    if (!isRoot())
      out.println(mBeginXSL);
    StringBuffer sb = new StringBuffer();
    // the writer names the group's range XDO_GROUP_?name? again; a regroup keeps its full name
    sb.append(ExcelConstants.XSLT_GROUP_START)
      .append(SheetObject.escape(mRegroup || isRoot() ? mName : mElementName));
    if (!isRoot())
      sb.append(ExcelConstants.XSLT_GROUP_ENDCELL).append(mLastCol);
    sb.append(ExcelConstants.XSLT_START_END);
    out.println(sb);
    if (sameRow)
    {
      out.println("<xsl:if test=\"position() = 1\"><xsl:attribute name=\"seq\">1"
                  + "</xsl:attribute></xsl:if>");
    }
    int row = mFirstRow;
    // the last row of the child blocks written so far
    int covered = mFirstRow - 1;
    while (row <= mLastRow)
    {
      CrosstabObject crosstab = crosstabStartingAt(row);
      if (crosstab != null)
      {
        crosstab.generateXSLT(out);
        row = Math.max(row, crosstab.getLastRow()) + 1;
        continue;
      }
      Group child = childStartingAt(row);
      if (child == null)
      {
        if (row > covered)
          mSheetObject.generateRowXSLT(out, this, row);
        row++;
        continue;
      }
      // the cells of this group beside the child block on its first row
      boolean beside = row > covered && mSheetObject.hasCellsOutside(this, row);
      if (beside)
        mSheetObject.generateRowXSLT(out, this, row);
      child.generateXSLT(out, beside);
      covered = Math.max(covered, child.mLastRow);
      // groups side by side on the same rows are written one below the other
      Group next;
      while ((next = childStartingAt(child.mFirstRow, child)) != null)
      {
        next.generateXSLT(out, false);
        covered = Math.max(covered, next.mLastRow);
        child = next;
      }
      row++;
    }
    out.println(ExcelConstants.XSLT_GROUP_END);
    if (!isRoot())
      out.println(mEndXSL);
  }

  private CrosstabObject crosstabStartingAt(int row)
  {
    for (int i = 0; i < mChildren.size(); i++)
    {
      Object o = mChildren.elementAt(i);
      if (o instanceof CrosstabObject && ((CrosstabObject)o).getFirstRow() == row)
        return (CrosstabObject)o;
    }
    return null;
  }

  private Group childStartingAt(int row)
  {
    return childStartingAt(row, null);
  }

  /** The next child group (after the given one) whose block starts on the row. */
  private Group childStartingAt(int row, Group after)
  {
    boolean seen = after == null;
    for (int i = 0; i < mChildren.size(); i++)
    {
      Object o = mChildren.elementAt(i);
      if (!(o instanceof Group))
        continue;
      Group g = (Group)o;
      if (seen && g.mFirstRow == row)
        return g;
      if (g == after)
        seen = true;
    }
    return null;
  }
}
