/*
 * Exposes one row of a sheet part through the Row interface, keeping only the SheetXml and the row
 * index. It looks up the underlying row again on every call, so each method acts on the sheet's
 * current row object. Cells are fetched from the sheet by column and this row index and wrapped in
 * XCellImpl, and styles are exchanged as XCellStyleImpl wrappers.
 */
package oracle.xdo.excel.user.ximpl;

import oracle.xdo.excel.user.Cell;
import oracle.xdo.excel.user.CellStyle;
import oracle.xdo.excel.user.Row;
import oracle.xdo.excel.xlsx.parts.SheetXml;

public class XRowImpl implements Row {
  public XRowImpl(SheetXml sheet, int rowNo) {
    mSheet = sheet;
    mRowNo = rowNo;
  }

  /**
   * Goes through SheetXml.getCell and wraps the result without a null check, whereas getCell below
   * uses getCellEx and returns null when that yields no cell.
   */
  public Cell createCell(int colNo) {
    oracle.xdo.excel.xlsx.objects.Cell cell = mSheet.getCell(colNo, mRowNo);
    return new XCellImpl(cell);
  }

  public Cell getCell(int colNo) { 
    oracle.xdo.excel.xlsx.objects.Cell cell = mSheet.getCellEx(colNo, mRowNo);
    if (cell == null)
      return null;
              
    return new XCellImpl(cell);
  }

  /**
   * Does nothing when the sheet has no row at this index.
   */
  public void deleteCell(int colNo) {
    oracle.xdo.excel.xlsx.objects.Row row = mSheet.getRow(mRowNo);
    if(row != null)
        row.deleteCell(colNo); 
  }

  public int getRowNo() { return mRowNo; }

  /**
   * A row absent from the sheet reports 0 here and in getLastColumnNo, the same value a row
   * starting at column 0 would give.
   */
  public int getFirstColumnNo() {
    oracle.xdo.excel.xlsx.objects.Row row = mSheet.getRow(mRowNo);   
    if(row != null)
        return row.getFirstColumnNo();
    return 0;
  } 

  public int getLastColumnNo() {
    oracle.xdo.excel.xlsx.objects.Row row = mSheet.getRow(mRowNo);   
    if(row != null)
        return row.getLastColumnNo();
    return 0;
  }
                                    
  public void setHeight(float rowHeight) {
    oracle.xdo.excel.xlsx.objects.Row row = mSheet.getRow(mRowNo);   
    row.setRowHeight(rowHeight);
  }
  
  public float getHeight() {   
    oracle.xdo.excel.xlsx.objects.Row row = mSheet.getRow(mRowNo);   
    return row.getRowHeight();
  }
  
  /**
   * A null style clears the row's style; any other argument must be an XCellStyleImpl, since it is
   * cast, and the row receives its wrapped style object.
   */
  public void setStyle(CellStyle cellStyle) {
    oracle.xdo.excel.xlsx.objects.Row row = mSheet.getRow(mRowNo);   
    if (cellStyle == null) {
      row.setStyle(null);
    } else {
      XCellStyleImpl s = (XCellStyleImpl) cellStyle;
      row.setStyle(s.getXCellStyle());
    }
  }
  
  
  public CellStyle getStyle() {
    oracle.xdo.excel.xlsx.objects.Row row = mSheet.getRow(mRowNo);   
    oracle.xdo.excel.xlsx.CellStyle s = row.getStyle();
    if (s == null) {
      return null;
    } else {
      
       //copy the row's style, so changes made by the caller don't touch the row
      oracle.xdo.excel.xlsx.CellStyle copy = new oracle.xdo.excel.xlsx.CellStyle(s);
     
      return new XCellStyleImpl(copy);
    }
  }

  public void setCustomFormat(boolean customFormat) {
    oracle.xdo.excel.xlsx.objects.Row row = mSheet.getRow(mRowNo);   
    row.setCustomFormat(customFormat);
  }

  public boolean getCustomFormat() {
    oracle.xdo.excel.xlsx.objects.Row row = mSheet.getRow(mRowNo);   
    return row.getCustomFormat();
  }
  
  public void setCustomHeight(boolean customHeight) {
    oracle.xdo.excel.xlsx.objects.Row row = mSheet.getRow(mRowNo);   
    row.setCustomHeight(customHeight);
  }

  public boolean getCustomHeight() {
    oracle.xdo.excel.xlsx.objects.Row row = mSheet.getRow(mRowNo);   
    return row.getCustomHeight();
  }
  
  /**
   * The setters and getters for thick borders, custom height and custom format pass straight
   * through to the row looked up for this index.
   */
  public void setThickBot( boolean thickBot ) {
    oracle.xdo.excel.xlsx.objects.Row row = mSheet.getRow(mRowNo);   
    row.setThickBot(thickBot);
  }
   
  public boolean getThickBot() { 
    oracle.xdo.excel.xlsx.objects.Row row = mSheet.getRow(mRowNo);   
    return row.getThickBot();
  }
   
  public void setThickTop( boolean thickBot ) {
    oracle.xdo.excel.xlsx.objects.Row row = mSheet.getRow(mRowNo);   
    row.setThickTop(thickBot);
  }
   
  public boolean getThickTop() { 
    oracle.xdo.excel.xlsx.objects.Row row = mSheet.getRow(mRowNo);   
    return row.getThickTop();
  }
  
  /**
   * A missing row reads as not hidden, and setHide on a missing row changes nothing.
   */
  public boolean isHidden() {
    oracle.xdo.excel.xlsx.objects.Row row = mSheet.getRow(mRowNo);   
     if( row != null)
        return row.isHidden();
     return false;
  }
  
  public void setHide(boolean hide) {
    oracle.xdo.excel.xlsx.objects.Row row = mSheet.getRow(mRowNo);   
     if( row != null)
        row.setHide(hide);
  }
  
  private SheetXml mSheet;
  private int mRowNo;
}
