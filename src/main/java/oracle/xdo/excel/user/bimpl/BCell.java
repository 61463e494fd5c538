/*
 * Holds one cell's value and formatting for a row of a BIFF sheet, and reaches the workbook's
 * global data through its row and sheet to build styles and bind formulas. Each value setter also
 * sets the type code. A formula, while set, overrides that code but leaves the stored value and
 * type untouched.
 */
package oracle.xdo.excel.user.bimpl;

import java.util.Date;

import oracle.xdo.excel.calcmodel.ValueUtil;
import oracle.xdo.excel.user.Cell;
import oracle.xdo.excel.user.CellStyle;
import oracle.xdo.excel.user.ConditionalFormat;
import oracle.xdo.excel.user.Formula;
import oracle.xdo.excel.user.Hyperlink;

/**
 * A cell of a BIFF sheet: its XF (style) number, type and value, and optionally a formula, a
 * hyperlink, a merge span and a conditional format. A formula makes the type 2 whatever value
 * is set (the value is the formula's cached result only through the formula).
 */
public class BCell implements Cell
{
  private BRow mRow;
  /**
   * XF number used until setXFNo or setStyle replaces it.
   */
  private int mXFNo = 0x0F;
  /**
   * Type code 3 until a setter runs; the setters use 0 for a number, 1 for a string, 4 for a
   * boolean, 5 for an error and 6 for a date.
   */
  private int mType = 3;
  private double mNumber;
  private String mString;
  private boolean mBoolean;
  private int mError;
  private BFormula mFormula;
  private BHyperlink mHyperlink;
  private int mColSpan = 1;
  private int mRowSpan = 1;
  private CONDFMT mCF;

  public BCell(BRow row)
  {
    mRow = row;
  }

  public void setXFNo(int xf)
  {
    mXFNo = xf;
  }

  public int getType()
  {
    // The stored type survives while a formula is set, so setFormula(null) brings back the type of
    // the last value set.
    return mFormula != null ? 2 : mType;
  }

  public void setType(int cellType)
  {
    mType = cellType;
  }

  public CellStyle getStyle()
  {
    // Builds a new BStyle on each call from the XF number and the global block reached through the
    // row and its sheet.
    return new BStyle(mXFNo, mRow.getSheet().getGlobal());
  }

  public void setStyle(CellStyle cellStyle)
  {
    // Only a BStyle is accepted; any other CellStyle throws ClassCastException.
    mXFNo = ((BStyle)cellStyle).getXFNo();
  }

  public boolean getBooleanValue()
  {
    return mBoolean;
  }

  public void setBooleanValue(boolean value)
  {
    mType = 4;
    mBoolean = value;
  }

  public int getErrorValue()
  {
    return mError;
  }

  public void setErrorValue(int errorCode)
  {
    mType = 5;
    mError = errorCode;
  }

  public String getStringValue()
  {
    return mString;
  }

  public void setStringValue(String value)
  {
    mType = 1;
    mString = value;
  }

  public double getNumericValue()
  {
    return mNumber;
  }

  public void setNumericValue(double value)
  {
    mType = 0;
    mNumber = value;
  }

  public Date getDateValue()
  {
    // Dates share mNumber with numeric values, so this converts whatever number is stored,
    // whatever the type.
    return ValueUtil.doubleToDate(mNumber);
  }

  public void setDateValue(Date d)
  {
    mType = 6;
    mNumber = ValueUtil.dateToDouble(d);
  }

  public Formula getFormula()
  {
    return mFormula;
  }

  public void setFormula(Formula formula)
  {
    mFormula = (BFormula)formula;
    // Binding the formula to the workbook lets it resolve sheet and name references; null just
    // clears the formula.
    if (mFormula != null)
      mFormula.setGlobal(mRow.getSheet().getGlobal());
  }

  public Hyperlink createHyperlink()
  {
    mHyperlink = new BHyperlink();
    return mHyperlink;
  }

  public BHyperlink getHyperlink()
  {
    return mHyperlink;
  }

  void setHyperlink(BHyperlink link)
  {
    mHyperlink = link;
  }

  public int getColumnSpan()
  {
    return mColSpan;
  }

  public void setColumnSpan(int colSpan)
  {
    mColSpan = colSpan;
  }

  public int getRowSpan()
  {
    return mRowSpan;
  }

  public void setRowSpan(int rowSpan)
  {
    mRowSpan = rowSpan;
  }

  public ConditionalFormat getConditionalFormat()
  {
    return mCF;
  }

  public void setConditionalFormat(ConditionalFormat cf)
  {
    mCF = (CONDFMT)cf;
  }
}
