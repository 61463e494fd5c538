/*
 * Turns an HTML table row into an fo:table-row and, as a TableSection, takes the table's border,
 * frame, rules and column settings before rendering. toString walks the table's columns and this
 * row's cells side by side. It skips columns still covered by a cell from a row above, writes
 * empty cells where the cells run out, and adds border sides per cell. Covered columns are tracked
 * in the shared column maps under number-rows-spanned, which one row sets and the following rows
 * count down, so rows must render in order. getColumnWidths merges this row's widths and spans
 * with the previous row's result to build the table's column list.
 */
package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo.common.log.Logger;
import oracle.xdo.template.html.parser.HTMLUtil;

/**
 * HTML to XSL-FO Generation Program - TR
 */
public class TR extends TableObject implements TableSection
{
  /**
   * Column maps shared with the table and its other rows; null when the table gave none.
   */
  private Vector<Hashtable> mCols = null;

  public TR(Hashtable attrs, StyleSheetManager ssm)
  {
    super("tr", attrs, ssm);
    mSupportedInStrictMode = false;
    // align goes on the row itself, while valign and bgcolor go into the attributes handed to
    // every cell. A bgcolor that HTMLUtil.getColorValue cannot convert is kept as written.
    if (attrs.containsKey("align"))
    {
      setAttribute("text-align", (String)attrs.get("align"));
    }
    if (attrs.containsKey("valign"))
    {
      String attrval = (String)attrs.get("valign");
      setCellAttribute("vertical-align", attrval);
    }
    if (attrs.containsKey("bgcolor"))
    {
      String val = (String)attrs.get("bgcolor");
      String hexval = HTMLUtil.getColorValue(val);
      if (hexval != null)
        val = hexval;
      setCellAttribute("background-color", val);
    }
  }

  public void setColumnAttributes(Vector<Hashtable> cols)
  {
    mCols = cols;
  }

  /**
   * The frame bits, together with whether this row is the table's first (mTop) or last (mBottom),
   * decide which edges use the frame instead of the rules.
   */
  private int mFrameFlag = 0;
  private boolean mTop = false;
  private boolean mBottom = false;
  private int mRulesFlag = 0;
  private double mBorderWidth = 0;
  private String mBorderStyle = null;
  private String mBorderColor = null;

  public void setFrameFlag(int flag, boolean top, boolean bottom)
  {
    mFrameFlag = flag & 0xFFFF;
    mTop = top;
    mBottom = bottom;
  }

  public void setRulesFlag(int flag)
  {
    mRulesFlag = flag & 0xFFF;
  }

  public void setBorder(double width, String style, String color)
  {
    mBorderWidth = width;
    mBorderStyle = style;
    mBorderColor = color;
  }

  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append("<fo:table-row");
    buf.append(getAttributesString());
    buf.append(">");
    // There are either colspec elements for each column or cells
    //   In case of a mismatch, iterate for the bigger of the two
    int colsize = mCols != null && mCols.size() > mContents.size() ?
                  mCols.size() : mContents.size();
    // colsIdx and contIdx advance separately, because a column covered from above uses up a column
    // but no cell, and a column span moves colsIdx past several columns for one cell. With three
    // columns and two cells the loop still runs three times.
    int colsIdx = 0;
    int contIdx = 0;
    for (int i=0; i<colsize; i++)
    {
      int rowspan = 0;
      Hashtable colattrs = null;

      // First check for the carried over rowspan from previous row
      if (mCols != null)
      {
        // A count left in the column map means a cell above still covers this column, so the count
        // is reduced, removed at zero, and no cell is written. For example, a cell with rowspan 3
        // stores 2; the next row stores 1 and the row after removes it, skipping the column both
        // times.
        colattrs = mCols.elementAt(colsIdx++);
        if (colattrs.containsKey("number-rows-spanned"))
        {
          rowspan = ((Integer)colattrs.get("number-rows-spanned")).intValue();
          if (--rowspan > 0)
          {
            colattrs.put("number-rows-spanned", new Integer(rowspan));
          }
          else
          {
            colattrs.remove("number-rows-spanned");
          }
          continue;
        }
      }

      // In case there is content in the current cell
      if (mContents.size() > contIdx)
      {
        Object obj = mContents.elementAt(contIdx++);
        if (obj instanceof TableCell)
        {
          TableCell cell = (TableCell)obj;
          Hashtable cellattrs = new Hashtable();
          // Column attributes go in first so the row's cell attributes override them, and border
          // sides are added last.
          if (colattrs != null)
            cellattrs.putAll(colattrs);
          cellattrs.putAll(mCellAttrs);

          // colsIdx has already moved past the current column, so 1 marks the first column and
          // colsize the last.
          applyBorderStyles(cellattrs, (colsIdx == 1), (colsIdx == colsize));

          buf.append(cell.toString(cellattrs));

          rowspan = 0;
          // A rowspan above one is stored in the column map minus this row, for the following rows
          // to count down.
          String rspanstr = cell.getAttribute("number-rows-spanned");
          if (rspanstr != null)
          {
            rowspan = new Integer(rspanstr).intValue() - 1;
          }
          if (rowspan > 0)
            colattrs.put("number-rows-spanned", rowspan);

          // Skip the columns covered by the column span
          int colspan = 0;
          String cspanstr = cell.getAttribute("number-columns-spanned");
          if (cspanstr != null)
          {
            colspan = new Integer(cspanstr).intValue() - 1;
          }
          // A column span skips the covered columns in both the loop and the column index; for
          // example, a span of 3 moves both on by 2 more.
          i += colspan;
          if (mCols != null)
            colsIdx += colspan;
        }
        else
        {
          Logger.log("Element <" + ((FormattingObject)obj).getName() + 
                     "> should not exist under <" + getName() + 
                     "> and is not converted to FO", Logger.ERROR);

          // Stepping colsIdx back lets the next iteration reuse this column's attributes.
          colsIdx--;
        }
      }
      else // Blank cell that has more than 1 row spanned
      {
        // When the cells run out, an empty cell still fills the column and carries its column and
        // border attributes.
        buf.append("<fo:table-cell");
        Hashtable cellattrs = new Hashtable(colattrs);
        cellattrs.putAll(mCellAttrs);
        applyBorderStyles(cellattrs, (colsIdx == 1), (colsIdx == colsize));
        buf.append(getAttributesString(cellattrs));
        buf.append("/>");
        contIdx++;
      }
    }
    buf.append("</fo:table-row>");
    return buf.toString();
  }

  /**
   * Each edge uses the frame bit when the cell lies on the table's outer edge and the rule bit
   * otherwise: top and bottom test the row rule 0x01, and left and right test the column rule
   * 0x10. For example, frame hsides (0x0101) with no rules gives the first row a top border, the
   * last row a bottom border and no other lines.
   */
  private void applyBorderStyles(Hashtable cellattrs, boolean firstcol, boolean lastcol)
  {
    if (mBorderWidth > 0)
    {
      if ((mTop && (mFrameFlag & 0x01) > 0) ||
          (!mTop && (mRulesFlag & 0x01) > 0))
      {
        cellattrs.put("border-top-width", mBorderWidth +"pt");
        cellattrs.put("border-top-style", mBorderStyle);
        cellattrs.put("border-top-color", mBorderColor);
      }
      if ((mBottom && (mFrameFlag & 0x0100) > 0) ||
          (!mBottom && (mRulesFlag & 0x01) > 0))
      {
        cellattrs.put("border-bottom-width", mBorderWidth +"pt");
        cellattrs.put("border-bottom-style", mBorderStyle);
        cellattrs.put("border-bottom-color", mBorderColor);
      }
      if ((firstcol && (mFrameFlag & 0x1000) > 0) ||
          (!firstcol && (mRulesFlag & 0x10) > 0))
      {
        cellattrs.put("border-left-width", mBorderWidth +"pt");
        cellattrs.put("border-left-style", mBorderStyle);
        cellattrs.put("border-left-color", mBorderColor);
      }
      if ((lastcol && (mFrameFlag & 0x0010) > 0) ||
          (!lastcol && (mRulesFlag & 0x10) > 0))
      {
        cellattrs.put("border-right-width", mBorderWidth +"pt");
        cellattrs.put("border-right-style", mBorderStyle);
        cellattrs.put("border-right-color", mBorderColor);
      }
    }
  }

  /**
   * Builds one map per column holding a width, either a Double in points or a percentage string,
   * and the number of further rows a cell still spans. lastRow is the previous row's result, and
   * each of its entries is consumed once and yields one entry here. Columns past its end are
   * added, so the result never has fewer entries than lastRow.
   */
  public Vector<Hashtable> getColumnWidths(Vector<Hashtable> lastRow)
  {
    Vector<Hashtable> columns = new Vector<Hashtable>();
    int lridx = 0;
    int colcnt = 0;
    for (int i=0; i<mContents.size(); i++) 
    {
      int colspan = 1;
      int rowspan = 1;
      double colwidth = -1;
      double colwpct = -1;
      double lrColwidth = -1;
      double lrColwpct = -1;

      Object obj = mContents.elementAt(i);
      if (obj instanceof TableCell) 
      {
        TableCell cell = (TableCell)obj;
        String widthstr = cell.getAttribute("width");

        // A width ending in % is read as a percentage, and anything else as a length in points.
        if (widthstr != null)
        {
          if (widthstr.endsWith("%"))
          {
            colwpct = HTML2FOUtil.getPercentage(widthstr);
            if (colwpct == Double.NaN)
            {
              colwpct = -1;
            }
          }
          else
          {
            colwidth = HTML2FOUtil.getPointValue(widthstr);
            if (colwidth == Double.NaN)
            {
              colwidth = -1;
            }
          }
        }

        String cspanstr = cell.getAttribute("number-columns-spanned");
        String rspanstr = cell.getAttribute("number-rows-spanned");

        if (cspanstr != null)
          colspan = new Integer(cspanstr).intValue();

        if (rspanstr != null)
          rowspan = new Integer(rspanstr).intValue();

        // Divide the column width by column span to find the average width
        // per column to be compared with rows above
        if (colspan > 1)
        {
          // For example, a width of 300pt over a span of 3 gives 100pt per column.
          if (colwidth > 0)
            colwidth /= colspan;
          else if (colwpct > 0)
            colwpct /= colspan;
        }

        for (int j=0;j<colspan;j++)
        {
          Hashtable coldata = new Hashtable();
          // Previous-row entries that still span down after being reduced by one are copied
          // through as occupied columns, with their width and reduced count. The first entry that
          // no longer spans ends the loop, and its width is compared with this cell's.
          while (lridx < lastRow.size())
          {
            lrColwidth = -1;
            lrColwpct = 0;
            int lrRowspan = 1;
            lastRow.size();
            Hashtable lrColumn = lastRow.elementAt(lridx++);
            if (lrColumn != null)
            {
              Object num = lrColumn.get("number-rows-spanned");
              if (num != null)
              {
                lrRowspan = ((Integer)num).intValue();
              }
              num = lrColumn.get("width");
              if (num != null)
              {
                if (num instanceof Double)
                  lrColwidth = ((Double)num).doubleValue();
                else if (num instanceof String)
                {
                  if (((String)num).endsWith("%"))
                  {
                    lrColwpct = HTML2FOUtil.getPercentage((String)num);
                  }
                }
              }
            }

            // Stop unless the cell above still spans into this row
            if (--lrRowspan <= 0)
              break;

            // Keep the reduced count here
            coldata.put("number-rows-spanned", 
                        new Integer(lrRowspan));

            // Copy the previous width remembered above
            if (lrColwidth > 0)
              coldata.put("width", new Double(lrColwidth));
            else if (lrColwpct > 0)
              coldata.put("width", lrColwpct +"%");

            columns.add(coldata); 
            colcnt++;
            
            // Reset coldata for the next loop iteration
            coldata = new Hashtable();
          }

          // This cell's own rowspan is recorded for the next row to count down.
          if (rowspan > 1)
            coldata.put("number-rows-spanned", new Integer(rowspan));

          // The previous row's absolute width is kept unless this cell's absolute width is larger,
          // and percentages are compared the same way only when the previous row had no absolute
          // width. For example, 100pt above and 150pt here keeps 150pt, while 100pt above and 40%
          // here keeps 100pt.
          if (lrColwidth > 0)
          {
            if (colwidth > lrColwidth)
              coldata.put("width", new Double(colwidth));
            else
              // If the last row has bigger width, copy it
              coldata.put("width", new Double(lrColwidth));
          }
          else if (lrColwpct > 0)
          {
            if (colwpct > lrColwpct)
              coldata.put("width", colwpct +"%");
            else
              coldata.put("width", lrColwpct +"%");
          }
          else if (colwidth > 0)
          {
            coldata.put("width", new Double(colwidth));
          }
          else if (colwpct > 0)
          {
            coldata.put("width", colwpct +"%");
          }
          columns.add(coldata); 
          colcnt++;
        }
      }
    }

    // If there are left over items in the previous row
    for (; lridx<lastRow.size(); lridx++)
    {
      // Columns the previous row had beyond this row's cells keep their width, and their count is
      // reduced by one and dropped at zero, so a short row loses no columns.
      Hashtable coldata = new Hashtable();
      double lrColwidth = -1;
      double lrColwpct = 0;
      int lrRowspan = 1;
      Hashtable lrColumn = lastRow.elementAt(lridx);
      if (lrColumn != null)
      {
        Object num = lrColumn.get("number-rows-spanned");
        if (num != null)
        {
          lrRowspan = ((Integer)num).intValue();
        }
        num = lrColumn.get("width");
        if (num != null)
        {
          if (num instanceof Double)
            lrColwidth = ((Double)num).doubleValue();
          else if (num instanceof String)
          {
            if (((String)num).endsWith("%"))
            {
              lrColwpct = HTML2FOUtil.getPercentage((String)num);
            }
          }
        }
      }

      // If the row was spanned, reduce the rowspan count
      if (--lrRowspan > 0)
        coldata.put("number-rows-spanned", new Integer(lrRowspan));

      // Copy the previous width remembered above
      if (lrColwidth > 0)
        coldata.put("width", new Double(lrColwidth));
      else if (lrColwpct > 0)
        coldata.put("width", lrColwpct +"%");

      columns.add(coldata); 
      colcnt++;
    }

    return columns;
  }
}
