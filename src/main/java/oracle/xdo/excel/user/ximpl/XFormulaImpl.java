package oracle.xdo.excel.user.ximpl;

import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo.common.log.Logger;
import oracle.xdo.excel.user.CellRef;
import oracle.xdo.excel.user.Formula;

/**
 * Formula text plus a cached result. The result type codes (0 numeric, 1 string, 4 boolean, 5
 * error) match those XCellImpl uses; a formula with no result set reads as numeric 0.
 */
public class XFormulaImpl implements Formula {
  private String mFormulaStr = null;
  private int    mResultType;
  private double mNumeric;  // used for Numeric
  private boolean mBoolean;
  private String mErrorStr = null; 
  private String mStr = null;

  public XFormulaImpl(String formulaStr)
  {
    mFormulaStr = formulaStr;
  }

  // Accessor methods to internal data
  public String getFormulaString()
  {
    return mFormulaStr;
  }
  public int getResultType()
  {
    return mResultType;
  }

  // numeric
  public void setResultNumericValue(double val)
  {
    mResultType = 0;
    this.mNumeric = val;
  }
  public double getResultNumericValue()
  {
    return mNumeric;
  }
  // string
  public void setResultStringValue(String str)
  {
    mResultType = 1;
    mStr = str;
  }
  public String getResultStringValue()
  {
    return mStr;
  }

  // boolean
  public void setResultBooleanValue(boolean b)
  {
    mResultType = 4;
    mBoolean = b;
  }
  public boolean getResultBooleanValue()
  {
    return mBoolean;
  }

  // error
  public void setResultErrorValue(String errStr)
  {
    mResultType = 5;
    mErrorStr = errStr;
  }
  public String getResultErrorValue()
  {
    return  mErrorStr;
  }



	//
	// This method changes the addresses in formula.
	// Type of each token (denoting a cell address) in formula is obtained 
	// from information stored in CellRef object. The type of each token is
	// absolute-col: true or false, absolute-row: true or false, 
	// Only tokens that have type as relative-col and/or relative-row is changed
	// by given values(changeColumnBy, changeRowBy).
	//
	// Given a formula
	//    A1+$A1+$A$1
	// and changeRowBy = 1 and changeColumnBy = 1, then
	// the changed formula becomes follows:
	//    B2+$A2+$A$1
	//
  @Override
	public void changeAddress(int changeColumnBy, int changeRowBy)
	{
    if ( mFormulaStr == null ) {
      return;
    }

    // The formula is rebuilt token by token, so anything other than the changed tokens is copied
    // through as given.
    FormulaTokenizer ft = new FormulaTokenizer(mFormulaStr);
    StringBuffer buf = new StringBuffer(); 
    String token;

    while ( (token = ft.nextToken() ) != null )  {
      // token type 4: cell address
      if ( ft.getType() == 4) {
        // A reference with no sheet qualifier is parsed; a shift past column A or row 1 is passed
        // to CellRef unchecked.
        CellRef ref = new CellRef(token, null);
        if ( ref.getAbsoluteCol() == false ) {
          int colNo = ref.getColNo();
          ref.setColNo(colNo + changeColumnBy);
        }
        if ( ref.getAbsoluteRow() == false ) {
          int rowNo = ref.getRowNo();
          ref.setRowNo(rowNo + changeRowBy);
        } 
        buf.append(ref.toString());
      } else {
        buf.append(token);
      }
    }

    mFormulaStr = buf.toString();
  }


	public void changeNames(final Vector oldNames, final Vector newNames)
	{
    if ( mFormulaStr == null ) {
      return;
    }

		// Construct translation table.
		final Hashtable nameTable = new Hashtable();
		final int numOldNames = oldNames.size();
		final int numNewNames = newNames.size();

		final int numNames;
		if ( numOldNames != numNewNames ) {
			Logger.log(this, "Number of names are different", Logger.ERROR);
			// With unequal lists only the shared prefix is paired; names past it stay as they are.
			numNames = Math.min(numOldNames, numNewNames);
		} else {
			numNames = numOldNames;
		}

		for ( int i = 0; i < numNames; i++ ) {
			final XNameImpl oldName = (XNameImpl)oldNames.elementAt(i);
			final XNameImpl newName = (XNameImpl)newNames.elementAt(i);
			// Null entries are skipped, so that position leaves its name unchanged.
			if ( oldName == null || newName == null ) {
				continue;
			}
			final String oldNameStr = oldName.getName();
			final String newNameStr = newName .getName();

			// If one old name appears twice, the later pair wins.
			nameTable.put(oldNameStr, newNameStr);
		}

		final FormulaTokenizer ft = new FormulaTokenizer(mFormulaStr);
		final StringBuffer buf = new StringBuffer();
		String token;

		while ( (token = ft.nextToken()) != null ) {
			// token type 0: name
			if ( ft.getType() == 0 ) {
				// Exact, case-sensitive lookup; only tokens of type 0 are renamed, so text inside
				// other tokens is left alone.
				final String newNameStr = (String)nameTable.get(token);
				if ( newNameStr != null ) {
					buf.append(newNameStr);
				} else {
					buf.append(token);
				}
			} else {
				buf.append(token);
			}
		}

		mFormulaStr = buf.toString();
	}


  /**
   * Copies every field; the strings are immutable, so sharing them is enough.
   */
  public Object clone()
  {
    XFormulaImpl f = new XFormulaImpl(mFormulaStr);
    f.mResultType = mResultType;
    f.mNumeric    = mNumeric;
    f.mStr        = mStr;
    f.mBoolean    = mBoolean;
    f.mErrorStr   = mErrorStr;
    return f;
  }

}
