package oracle.xdo.template.excel.render.crosstab;

import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo.excel.user.Cell;
import oracle.xdo.excel.user.Name;
import oracle.xdo.excel.user.Row;
import oracle.xdo.excel.user.Sheet;
import oracle.xdo.excel.user.Workbook;
import oracle.xdo.template.excel.render.RangeValue;
import oracle.xdo.template.excel.util.ExcelUtil;

/**
 * Writes crosstabs into the output sheet: a header row (the row titles, then the column
 * headers) and one row per DataRow, starting below the row being written, at the first column of
 * the template's crosstab block. Header cells take the style of the block's first template row,
 * the other cells that of its second row (column by column, the last one repeated).
 */
public class CrosstabDataWriter
{
  private Workbook mTemplate;
  private Sheet mTemplateSheet;
  private Sheet mOutputSheet;
  private ExcelUtil mExcelUtil = new ExcelUtil();

  private String mName;
  private int[] mBlock;
  private int mFirstRow, mFirstCol, mRow, mLastCol;
  private String mAxis;
  private Vector mRowTitles = new Vector();
  private Vector mColumnHeaders = new Vector();
  private boolean mHeaderWritten;
  private Hashtable mRanges = new Hashtable();

  public CrosstabDataWriter(Workbook template)
  {
    mTemplate = template;
  }

  public void setWorksheetContent(Sheet templateSheet, Sheet outputSheet)
  {
    mTemplateSheet = templateSheet;
    mOutputSheet = outputSheet;
  }

  /**
   * Starts a crosstab below the given row; returns the name of its range.
   */
  public String startCrosstabData(CrosstabData data, int row, int col)
  {
    // With a null name this reads "XDO_CROSSTAB_?null?" and no lookup is made; the fallback below
    // may replace it.
    mName = "XDO_CROSSTAB_?" + data.getName() + "?";
    Name name = data.getName() == null ? null : mTemplate.getName(mName);
    if (name == null)
    {
      // the first crosstab block of the sheet
      java.util.Vector names = mTemplate.getNames();
      // The fallback takes the first XDO_CROSSTAB_ name, in workbook order, on the current
      // template sheet, so setWorksheetContent must come first.
      for (int i = 0; i < names.size() && name == null; i++)
      {
        Name n = (Name)names.elementAt(i);
        if (n.getName().startsWith("XDO_CROSSTAB_?") && n.getSheet() != null
            && n.getSheet().getSheetName().equals(mTemplateSheet.getSheetName()))
        {
          name = n;
          mName = n.getName();
        }
      }
    }
    mBlock = name == null ? null
             : new int[]{name.getFirstRowNo(), name.getFirstColNo(), name.getLastRowNo(),
                         name.getLastColNo()};
    // The header goes on the row after the given one, e.g. row 10 puts the header on 11 and the
    // first data row on 12.
    mFirstRow = row + 1;
    // Without a template block the crosstab starts at the given column, and cells keep their
    // default style.
    mFirstCol = mBlock != null ? mBlock[1] : col;
    mRow = mFirstRow;
    mLastCol = mFirstCol;
    mRowTitles.clear();
    mColumnHeaders.clear();
    // Reset so each crosstab writes its own header exactly once.
    mHeaderWritten = false;
    return mName;
  }

  public void startFieldSection(FieldSection section)
  {
    mAxis = section.getAxis();
  }

  public void finishField(String axis, Field field)
  {
    // An explicit axis wins over the section's; any axis other than "row", in any case, counts as
    // a column header.
    if (FieldSection.AXIS_ROW.equalsIgnoreCase(axis != null ? axis : mAxis))
      mRowTitles.addElement(field.getValue());
    else
      mColumnHeaders.addElement(field.getValue());
  }

  public void startDataRow(boolean newRow)
  {
    // FieldSections precede DataRows, so all titles and headers are known before the first data
    // row; mRow then steps past the header row.
    writeHeader();
    mRow++;
  }

  public void finishDataRow(CrosstabRowData rowData)
  {
    for (int i = 0; i < rowData.size(); i++)
      writeCell(mRow, mFirstCol + i, rowData.getField(i).getValue(), 1, i);
  }

  /**
   * Ends the crosstab; returns the range of each crosstab written, by name.
   */
  public Hashtable finishCrosstabData()
  {
    // Writes the header when no DataRow came, so a header-only crosstab still appears.
    writeHeader();
    RangeValue range = new RangeValue(mName, mOutputSheet.getSheetName());
    // mRow is the last data row, or the header row when there was no DataRow.
    range.setPosition(mFirstRow, mFirstCol, mRow, mLastCol);
    // A later crosstab of the same name replaces the earlier range; the table is kept across
    // crosstabs.
    mRanges.put(mName, range);
    return mRanges;
  }

  private void writeHeader()
  {
    if (mHeaderWritten)
      return;
    mHeaderWritten = true;
    int col = mFirstCol;
    for (int i = 0; i < mRowTitles.size(); i++, col++)
      writeCell(mFirstRow, col, (String)mRowTitles.elementAt(i), 0, col - mFirstCol);
    for (int i = 0; i < mColumnHeaders.size(); i++, col++)
      writeCell(mFirstRow, col, (String)mColumnHeaders.elementAt(i), 0, col - mFirstCol);
  }

  private void writeCell(int rowNo, int colNo, String value, int templateRow, int offset)
  {
    Row row = mExcelUtil.getRowInSheet(mOutputSheet, rowNo);
    Cell cell = mExcelUtil.getColInRow(row, colNo);
    if (mBlock != null && mTemplateSheet != null)
    {
      // Offsets beyond the block reuse its last row or column, e.g. block columns 2 to 4 and
      // offset 5 give column 4.
      int tr = Math.min(mBlock[0] + templateRow, mBlock[2]);
      int tc = Math.min(mBlock[1] + offset, mBlock[3]);
      Row tplRow = mTemplateSheet.getRow(tr);
      Cell tpl = tplRow == null ? null : tplRow.getCell(tc);
      if (tpl != null)
        cell.setStyle(tpl.getStyle());
    }
    // Numeric text is stored as a number; other text, with null as empty, as a string.
    if (value != null && ExcelUtil.isNumeric(value))
    {
      cell.setType(0);
      cell.setNumericValue(Double.parseDouble(value));
    }
    else
    {
      cell.setType(1);
      cell.setStringValue(value == null ? "" : value);
    }
    // Tracks the widest column written, for the crosstab's range.
    mLastCol = Math.max(mLastCol, colNo);
  }
}
