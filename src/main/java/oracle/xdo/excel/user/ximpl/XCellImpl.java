/*
 * Adapts an xlsx cell object to the user-level Cell interface by forwarding each read and write to
 * the wrapped cell in mCell. Type codes are adjusted on the way out, and error values are
 * translated between display strings and integer codes. Dates are stored as numbers and converted
 * through ValueUtil. Styles, formulas and conditional formats cross over as wrapper objects, and
 * the setters cast them back to these X classes to reach the underlying data.
 */
package oracle.xdo.excel.user.ximpl;

import java.util.Date;

import oracle.xdo.excel.calcmodel.ValueUtil;
import oracle.xdo.excel.user.Cell;
import oracle.xdo.excel.user.ConditionalFormat;
import oracle.xdo.excel.user.Formula;
import oracle.xdo.excel.user.Hyperlink;
import oracle.xdo.excel.xlsx.CellStyle;

public class XCellImpl implements Cell {
	/**
	 * Every method reads or writes this wrapped cell directly, so the wrapper holds no state of
	 * its own.
	 */
	private oracle.xdo.excel.xlsx.objects.Cell mCell = null; 

	public XCellImpl(oracle.xdo.excel.xlsx.objects.Cell cell)
	{
		mCell = cell;
	}

	public int getType()
	{
		int type = mCell.getType();

		// numeric cells with a date/time number format are reported as dates
		if ( type == 0 ) {
			CellStyle s = mCell.getStyle();
			if ( s.isDateTimeNumberFormat() ) {
				type = 6;
			}
		}

		// A formula overrides both the plain and the date type, so a formula cell with a numeric,
		// date-formatted result still reports 2.
		if ( mCell.getFormula() != null ) {
			type = 2;
		}

		return type;
	}

	public void setType(int cellType)
	{
		// Only type 3 has an effect; any other code leaves the cell unchanged.
		if ( cellType == 3 ) {
			mCell.setBlank();
		}
	}

	public oracle.xdo.excel.user.CellStyle getStyle()
	{
		// Work on a copy of the cell's style.
		oracle.xdo.excel.xlsx.CellStyle s = mCell.getStyle();
		// The returned wrapper holds a new CellStyle built from the cell's style; changes made
		// through it reach a cell when the wrapper is passed to setStyle.
		oracle.xdo.excel.xlsx.CellStyle copy = new oracle.xdo.excel.xlsx.CellStyle(s);
		return new XCellStyleImpl(copy);
	}

	public void setStyle(oracle.xdo.excel.user.CellStyle cellStyle)
	{
		// Any CellStyle implementation other than XCellStyleImpl fails this cast with a
		// ClassCastException.
		XCellStyleImpl s = (XCellStyleImpl)cellStyle;
		mCell.setStyle(s.getXCellStyle());
	}

	public boolean getBooleanValue()
	{
		return mCell.getBooleanValue();
	}

	public void setBooleanValue(boolean value)
	{
		mCell.setBooleanValue(value);
	}

	public int getErrorValue()
	{
		final String err = mCell.getErrorValue();
		// A string matching none of the checks below also yields 0, the same code as #NULL!.
		int val = 0;
		if ( err.equals("#DIV/0!") ) {
			val = 7;
		} else if ( err.equals("#NAME?") ) {
			val = 29;
		} else if ( err.equals("#VALUE!") ) {
			val = 15;
		} else if ( err.equals("#NULL!") ) {
			val = 0;
		} else if ( err.equals("#NUM!") ) {
			val = 36;
		} else if ( err.equals("#REF!") ) {
			val = 23;
		} else if ( err.equals("#N/A") ) {
			val = 42;
		} 
		return val;
	}

	public void setErrorValue(int errorCode)
	{
		String err;
		switch ( errorCode ) {
			case 0:		err = "#NULL!"; break;
			case 7:		err = "#DIV/0!"; break;
			case 15:	err = "#VALUE!"; break;
			case 23:	err = "#REF!"; break;
			case 29:	err = "#NAME?"; break;
			case 36:	err = "#NUM!"; break;
			case 42:	err = "#N/A"; break;
			// Unknown codes fall back to #N/A, so setErrorValue(99) followed by getErrorValue()
			// returns 42.
			default:	err = "#N/A"; break;
		}

		mCell.setErrorValue(err);
	}

	public String getStringValue()
	{
		return mCell.getStringValue();
	}
	
	public void setStringValue(String value)
	{
		mCell.setStringValue(value, false);
	}

	public double getNumericValue()
	{
		return mCell.getNumericValue();
	}

	public void setNumericValue(double value)
	{
		mCell.setNumericValue(value);
    }

	public Date getDateValue()
	{
		// The date is read from the cell's numeric value and converted with ValueUtil;
		// setDateValue does the reverse.
		return ValueUtil.doubleToDate(mCell.getNumericValue());
	}

	public void setDateValue(Date d)
	{
		mCell.setNumericValue(ValueUtil.dateToDouble(d));
	}

	public Formula getFormula()
	{
		String fstr = mCell.getFormula();

		if ( fstr != null ) {
			XFormulaImpl f = new XFormulaImpl(fstr);
			// This reads the raw stored type, not getType(), which would report 2 for every
			// formula cell and hide the result's kind.
			int type = mCell.getType();
			// Types other than 0, 1, 4 and 5 attach no result, so the formula's result type keeps
			// its initial value.
			switch (type) {
				case 0:
					 f.setResultNumericValue(mCell.getNumericValue());
					 break;
				case 1:
					 f.setResultStringValue(mCell.getStringValue());
					 break;
				case 4:
					 f.setResultBooleanValue(mCell.getBooleanValue());
					 break;
				case 5:
					 f.setResultErrorValue(mCell.getErrorValue());
					 break;
			}

			return f;
		} else {
			return null;
		}
	}

	public void setFormula(Formula formula)
	{
		if ( formula == null ) {
			// Delete formula.
			mCell.setFormula(null);
			return;
		}

		XFormulaImpl f = (XFormulaImpl)formula;
		String fstr = f.getFormulaString();

		mCell.setFormula(fstr);

		// Set result value
		int type = f.getResultType();
		// The result is written according to the formula's result type; other types leave the
		// cell's value as it was.
		switch ( type ) {
			case 0:
				mCell.setNumericValue(f.getResultNumericValue());
				break;
			case 1:
				mCell.setStringValue(f.getResultStringValue(), false);
				break;
			case 4:
				mCell.setBooleanValue(f.getResultBooleanValue());
				break;
			case 5:
				 mCell.setErrorValue(f.getResultErrorValue());
				break;
		}

	}

	public Hyperlink createHyperlink()
	{
		return new XHyperlinkImpl(mCell);
	}


	public int getColumnSpan()
	{
		return mCell.getColSpan();
	}

	public void setColumnSpan(int colSpan)
	{
		// setSpans takes both spans, so the current row span is read and passed back unchanged;
		// setRowSpan does the same for the column span.
		int rowSpan = mCell.getRowSpan();
		mCell.setSpans(colSpan, rowSpan);
	}

	public int getRowSpan()
	{
		return mCell.getRowSpan();
	}

	public void setRowSpan(int rowSpan)
	{
		int colSpan = mCell.getColSpan();
		mCell.setSpans(colSpan, rowSpan);
  }

	public ConditionalFormat getConditionalFormat()
	{
		// Only the conditional format number is carried, and setConditionalFormat writes it back
		// from the same public field.
		return new XConditionalFormat(mCell.getCFNo());
	}

	public void setConditionalFormat(ConditionalFormat cf)
	{
		XConditionalFormat xcf = (XConditionalFormat)cf;
		mCell.setCFNo(xcf.mCFNo);
	}

}
