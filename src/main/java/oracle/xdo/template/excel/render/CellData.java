package oracle.xdo.template.excel.render;

import java.util.Hashtable;

/**
 * A Cell action: the output column, the template cell to copy ("RrCc", 1-based) or the data
 * field with the template cell of its style, the translation unit id, the value, and the link,
 * style overrides and skip-row flag of a field.
 */
public class CellData
{
  private int mIndex = -1;
  private String mCopy;
  private String mStyle;
  private String mField;
  private String mId;
  private int mRowMark;
  /**
   * Null when the cell lies outside every Group.
   */
  private GroupData mCurGroup;
  private StringBuffer mValue;
  private LinkData mLink;
  private SkipRowData mSkipRow;
  private Hashtable mOverrideStyles;

  public CellData(int index, String copy, String style, String field, String id, int rowMark,
                  GroupData curGroup)
  {
    // -1 when the action has no usable Index; such cells do not widen their group's area.
    mIndex = index;
    mCopy = copy;
    mStyle = style;
    mField = field;
    mId = id;
    mRowMark = rowMark;
    mCurGroup = curGroup;
  }

  public int getIndex()
  {
    return mIndex;
  }

  public String getCopy()
  {
    return mCopy;
  }

  public String getStyle()
  {
    return mStyle;
  }

  public String getField()
  {
    return mField;
  }

  public String getId()
  {
    return mId;
  }

  public int getRowMark()
  {
    return mRowMark;
  }

  public GroupData getCurGroup()
  {
    return mCurGroup;
  }

  /** The data value; null when the action has none. */
  public String getValue()
  {
    // Null and empty differ: the buffer is made only when character data arrives.
    return mValue == null ? null : mValue.toString();
  }

  void appendValue(String s)
  {
    if (mValue == null)
      mValue = new StringBuffer();
    mValue.append(s);
  }

  public LinkData getCurrentLink()
  {
    return mLink;
  }

  void setLink(LinkData link)
  {
    mLink = link;
  }

  public SkipRowData getCurrentSkipRow()
  {
    return mSkipRow;
  }

  void setSkipRow(SkipRowData skipRow)
  {
    mSkipRow = skipRow;
  }

  /** The style overrides, style type to value. */
  public Hashtable getOverrideStyles()
  {
    return mOverrideStyles;
  }

  void addOverrideStyle(String type, String value)
  {
    if (mOverrideStyles == null)
      mOverrideStyles = new Hashtable();
    // A later override of the same style type replaces the earlier one.
    mOverrideStyles.put(type, value);
  }
}
