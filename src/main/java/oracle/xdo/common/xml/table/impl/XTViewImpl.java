/*
 * Presents a filtered, sorted and formula-extended view over a parent table without copying the
 * parent's data. filterBy evaluates a boolean column or formula on every parent row and keeps the
 * matching parent row numbers. sortBy then stores an ordering of those rows, and transformIndex
 * maps a view row through the sort and then the filter to reach a parent row. Computed and
 * running-total columns are evaluated once per view row and stored in this view's own table.
 * Formulas are evaluated by pairing updateFormulaVariables for a row with computeFormula, and that
 * pair uses parser state no lock protects.
 */
package oracle.xdo.common.xml.table.impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import oracle.xdo.XDOException;
import oracle.xdo.common.formula2.FPContextFactory;
import oracle.xdo.common.formula2.FPParsedFormula;
import oracle.xdo.common.formula2.FPParser;
import oracle.xdo.common.formula2.FPParserFactory;
import oracle.xdo.common.formula2.impl.DefaultContext;
import oracle.xdo.common.xml.flatten.Utils;
import oracle.xdo.common.xml.table.XTColumn;
import oracle.xdo.common.xml.table.XTConstants.Aggregation;
import oracle.xdo.common.xml.table.XTConstants.DTYPE;
import oracle.xdo.common.xml.table.XTSortField;
import oracle.xdo.common.xml.table.XTView;

// <b>Note:</b> it is not thread-safe unless after the construction
public class XTViewImpl extends XTObjectImpl implements XTView {
	/**
	 * Shares variables among all formulas it parses, so each updateFormulaVariables(mFParser, row)
	 * loads that row for every formula. Each update must come right before its computeFormula, or
	 * the formula reads another row's values.
	 */
	private FPParser mFParser;

	// mSortIndex array is null, then it is same order with parent table
	// getValue(XTColumnInfo, idx) then it will be directely accessing idx element in parent table
	private int[] mSortIndex;

	// mFilteredIndex array is null, then it is the whole table.
	// getValue(XTColumnInfo, idx) then it will be directely accessing idx element in parent table
	// <b>Note:</b> <code>mSortIndex</code> is always applies post filter
	private int[] mFilteredIndex;

	/**
	 * Keyed by formula text and used only by calculate. Its own monitor guards it, so it is the
	 * one member safe to use from several threads.
	 */
	private HashMap<String, FPParsedFormula> mCacheFormula = new HashMap<String, FPParsedFormula>(4);

	/**
	 * Props and interned strings come from the parent, and the column manager is chained to the
	 * parent's. Only computed columns are stored in mTable, which is sized to the parent's length
	 * at construction.
	 */
	protected XTViewImpl(XTObjectImpl man, Locale loc, TimeZone tz) {
		mParent = man;
		mProps = man.mProps;
		mLocale = loc;
		mTimeZone = tz;
		mFPContext = (DefaultContext)FPContextFactory.createDefaultContext(loc.toString(), tz.getID());
		mFParser = FPParserFactory.createFormulaParser();
		mFParser.setShareVariablesAmongFormula(true);
		mTable = new XT2DTable<Comparable<?>>(man.getLength());
		mColumnMan = new XTColumnManager(mTable, mParent.getColumnManager());
		mUniqueStr = mParent.getIntern();
	}

	protected FPParsedFormula getParsedFormulaFromCache(String s) {
		FPParsedFormula pf;
		synchronized (mCacheFormula) {
			pf = mCacheFormula.get(s);
		}

		// This fast path takes one short lock and skips the parse lock when the entry already
		// exists.
		if (pf != null) return pf; // cached entry found

		// read-through cache
		synchronized (mCacheFormula) {
			pf = mCacheFormula.get(s);

			// check again to see if another threads put it before
			if (pf != null) return pf;

			// Parsing under the lock means each formula string is parsed by one thread only. A
			// null result is not cached, so a string that fails to parse is parsed again on the
			// next call.
			pf = getParsedFormula(mFParser, s);
			if (pf != null) mCacheFormula.put(s, pf);

			return pf;
		}
	}

	/**
	 * Builds the filter from this view's columns or a formula, and replaces any earlier filter.
	 */
	protected void filterBy(String filterStr) throws XDOException {
		// TODO currently no checking at all
		mFilteredIndex = buildFilterIndex(filterStr);
	}

	protected void sortBy(XTSortField[] inSortItems) {
		XTSortItemImpl[] sortItems = new XTSortItemImpl[inSortItems.length];
		// System.arraycopy throws ArrayStoreException if any element is not an XTSortItemImpl.
		System.arraycopy(inSortItems, 0, sortItems, 0, inSortItems.length);
		mSortIndex = null;
		XTSortIndex sortObj = null;

		// check if any calculated column applies
		if (!hasFilter() && !hasFormulaSortItem(sortItems)) {
			sortObj = mParent.getOrBuildSortIndex(sortItems);
		} else {
			sortObj = getOrBuildSortIndex(sortItems);
		}

		// multiple threads
		// if ready, just return the cached object's sort index
		// if the sorted index is not ready, then sort it
		synchronized (sortObj) {
			if (!sortObj.isReady()) {
				boolean useLocale = false;
				 
				// Only the property value "language", in any case, turns on locale collation. A
				// missing property or null props keeps code-point order.
				if (mProps != null ) {
				   useLocale = 
					"language".equalsIgnoreCase( mProps.getProperty("xdoxt-str-sort-opts", "codepoint") );
				}
				// only string using locale, for NUMBER/DATE it uses default compare
				mSortIndex = sortObj.doSort( useLocale ? mLocale : null );
			} else {
				mSortIndex = sortObj.getSortIndex();
			}
		}
	}

	public Number calculateAggregation(String formulaOrColumn, Aggregation aggr, DTYPE type) throws XDOException {
		Number result = null;

		// aggregation only allows specific type
		if (type != DTYPE.DOUBLE && type != DTYPE.BIGDECIMAL && type != DTYPE.LONG && type != DTYPE.INT) {
			throw new XDOException("Invalid running total type '"+type+"' for aggregation '"+aggr+"', must be DOUBLE or BIGDECIMAL.");
		}

		// A name that matches a column is read as a column. Only an unmatched, non-null string is
		// parsed as a formula.
		XTColumnInfo cInfo = mColumnMan.getColumnInfo(formulaOrColumn);
		FPParsedFormula formula = null;

		// interpret given one as formula only once
		if (cInfo == null && formulaOrColumn != null) {
			formula = getParsedFormula(mFParser, formulaOrColumn);
		}

		// When neither a column nor a formula resolves, COUNT returns every row of the view, so 5
		// filtered rows give 5. Any other aggregation throws.
		if (formula == null && cInfo == null) {
			if (aggr == Aggregation.COUNT) {
				switch (type) {
				case LONG:
					result = new Long(getLength());
					break;
				case INT:
					result = new Integer(getLength());
					break;
				case BIGDECIMAL:
					result = new java.math.BigDecimal(getLength());
					break;
				default:
					result = new Double(getLength());
					break;
				}
				return result; 
			} else {
				throw new XDOException("Failed to parse formula '"+formulaOrColumn+"' for aggregation '"+aggr+"'.");
			}
		}

		int tblLng = getLength();

		// COUNT skips rows whose value is empty or null. For example, values "a", null, "" and "b"
		// give 2.
		if (aggr == Aggregation.COUNT) {
			int count = 0;

			for (int row = 0; row < tblLng; row++) {
				boolean isEmptyOrNull;

				if (formula == null) {
					isEmptyOrNull = isEmptyOrNull(cInfo, row);
				} else {
					updateFormulaVariables(mFParser, row);
					isEmptyOrNull = isEmptyOrNull(formula);
				}
				if (!isEmptyOrNull) count++;
			}
			switch (type) {
			case LONG:
				result = new Long(count);
				break;
			case INT:
				result = new Integer(count);
				break;
			case BIGDECIMAL:
				result = new java.math.BigDecimal(count);
				break;
			default:
				result = new Double(count);
				break;
			}
		} else {
			Number val;
			// Every row's value, including a null one, is handed to the aggregator, which decides
			// how it counts.
			XTAggregator aggre = new XTAggregator(type, aggr);

			for (int row = 0; row < tblLng; row++) {
				if (formula == null) {
					val = (Number)getValue(cInfo, row, type);
				} else {
					updateFormulaVariables(mFParser, row);
					val = (Number)computeFormula(formula, type);
				}
				aggre.put(val);
			}

			result = aggre.getResult();
		}

		return result;
	}

	public XTColumn createFormulaColumn(String name, String formulaStr, DTYPE type) throws XDOException {
		FPParsedFormula formula = getParsedFormula(mFParser, formulaStr);
		if (formula == null) {
			throw new XDOException("Failed to parse formula '"+formulaStr+"' for column '"+name+"'.");
		}
		// A null result means the name is already taken.
		XTColumnInfo cinfo = mColumnMan.createColumnInfo(name, formula, type);
		if (cinfo == null) {
			throw new XDOException("Unable to create a new column '"+name+"' due to name conflic.");
		}

		int tblLng = getLength();
		int col = cinfo.getIndex();
		Comparable<?> val;
		// Values are computed once here, per view row, and are not recomputed if the rows later
		// change.
		for (int row = 0; row < tblLng; row++) {
			updateFormulaVariables(mFParser, row);
			val = computeFormula(formula, type);
			mTable.setValue(row, col, val);
		}
		// TODO should we record any table update information for FLIPC dispatch?
		return cinfo;
	}

	public XTColumn createRunningTotalColumn(String colName, String formulaStr, DTYPE type) throws XDOException {
		// Only DOUBLE and BIGDECIMAL are accepted here, unlike calculateAggregation.
		if (type != DTYPE.DOUBLE && type != DTYPE.BIGDECIMAL) {
			throw new XDOException("Invalid running total type '"+type+"' for column '"+colName+"', must be DOUBLE or BIGDECIMAL.");
		}

		XTColumnInfo cInfo = mColumnMan.getColumnInfo(formulaStr);
		FPParsedFormula formula = null;

		// interpret given one as formula only once
		if (cInfo == null) {
			formula = getParsedFormula(mFParser, formulaStr);
		}

		if (formula == null && cInfo == null) {
			throw new XDOException("Failed to parse formula '"+formulaStr+"' for column '"+colName+"'.");
		}

		XTColumnInfo resultCInfo = mColumnMan.createColumnInfo(colName, formula, type);
		if (resultCInfo == null) {
			throw new XDOException("Unable to create a new column '"+colName+"' due to name conflic.");
		}

		int tblLng = getLength();
		int col = resultCInfo.getIndex();
		Number val;
		// A SUM aggregator is read after each row, so row r holds the sum of rows 0 through r. For
		// example, 2, 3 and 5 become 2, 5 and 10.
		XTAggregator aggre = new XTAggregator(type, Aggregation.SUM);

		for (int row = 0; row < tblLng; row++) {
			if (formula == null) {
				val = (Number)getValue(cInfo, row, type);
			} else {
				updateFormulaVariables(mFParser, row);
				val = (Number)computeFormula(formula, type);
			}
			aggre.put(val);
			//set the result of current running total
			mTable.setValue(row, col, (Comparable)aggre.getResult());
		}

		return resultCInfo;
	}

	public Object calculate(int row, String formulaStr, DTYPE type) throws XDOException {
		Object result = null;
		// Repeated formulas at different rows reuse the cached parse, and only the variables are
		// reloaded.
		FPParsedFormula formula = getParsedFormulaFromCache(formulaStr);
		if (formula == null) {
			throw new XDOException("Failed to parse formula '" + formulaStr + "'.");
		}
		updateFormulaVariables(mFParser, row);
		result = computeFormula(formula, type);
		return result;
	}

	public String calculateAsString(int row, String formulaStr) throws XDOException {
		return (String)calculate(row, formulaStr, DTYPE.STRING);
	}

	protected int[] buildFilterIndex(String filterStr) throws XDOException {
		// The array is sized to the parent's length as an upper bound on matches, then trimmed by
		// Arrays.copyOf.
		int[] arr = new int[mParent.getLength()];
		FPParser fparser = null;
		int[] result = null;

		XTColumnInfo cInfo = this.getColumnManager().getColumnInfo(filterStr);
		FPParsedFormula formula = null;

		// interpret given one as formula only once
		if (cInfo == null) {
			// A separate parser keeps the variables of the filter's evaluation apart from
			// mFParser.
			fparser = FPParserFactory.createFormulaParser();
			fparser.setShareVariablesAmongFormula(true);
			formula = getParsedFormula(fparser, filterStr);
		}

		if (formula == null && cInfo == null) {
			throw new XDOException("Failed to parse formula '"+filterStr+"'.");
		}

		int tblLng = mParent.getLength();
		int arrIdx = 0;
		Boolean val;

		for (int row = 0; row < tblLng; row++) {
			if (formula == null) {
				val = (Boolean)getValue(cInfo, row, DTYPE.BOOLEAN);
			} else { 
				updateFormulaVariables(fparser, row);
				val = (Boolean)computeFormula(formula, DTYPE.BOOLEAN); // returns BOOLEAN
			}
			// Only Boolean.TRUE keeps a row, and false or null drop it. For example, true, null,
			// true and false give [0, 2].
			if (val != null && val.booleanValue()) {
				arr[arrIdx++] = row;
			}
		}

		result = Arrays.copyOf(arr, arrIdx);

		return result;
	}

	protected void print(java.io.File f) {
		final String CRLF = System.getProperty("line.separator");

		try {
			// Writes to the input file's base name plus "_view.csv". Any exception is printed and
			// not rethrown.
			java.io.File outFile = new java.io.File(Utils.getBasename(f.getCanonicalPath(), false) + "_view.csv");
			java.io.PrintWriter pw = new java.io.PrintWriter(
				new java.io.BufferedOutputStream(new java.io.FileOutputStream(outFile), 32 * 1024 /* 32k buffer*/) );
			int len = getLength();
			XTColumn[] colInfos = getAllColumns();

			// Header
			pw.append("Row").append(",").append("Index"); 
			for (int col = 0; col < colInfos.length; col++) {
				String result = colInfos[col].getName();

				pw.append(",").append(result);
			}
			pw.append(CRLF);

			for (int row = 0; row < len; row++) {
				// index in the parent table
				int idx2 = transformIndex(row);

				// The "I" prefix marks the parent-table row that this view row maps to.
				pw.append(String.valueOf(row)).append(",I").append(String.valueOf(idx2));
				for (int col = 0; col < colInfos.length; col++) {
					String result = (String)getValue(colInfos[col], row, DTYPE.STRING);
					pw.append(",").append(Utils.cvsColumnValue(String.valueOf(result), '\"'));
				}
				pw.append(CRLF);
			}

			pw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The sort is applied first and the filter second, because mSortIndex holds positions within
	 * the filtered rows. For example, with sort [2,0,1] and filter [1,4,7], view row 0 goes to 2
	 * and then to parent row 7.
	 */
	private int transformIndex(int i) {
		int newI = i;

		if (mSortIndex != null) newI = mSortIndex[i];
		if (mFilteredIndex != null) newI = mFilteredIndex[newI];
		return newI;
	}

	/**
	 * Rows of mTable are view rows already. For any other table, the index is mapped to the parent
	 * row and handed up the parent chain until the table that owns it is reached.
	 */
	protected int mapTableIndex(int idx, XT2DTable<?> tbl) {
		if (tbl != mTable) {
			int resultIdx = transformIndex(idx); // the index in the parent table
			resultIdx = mParent.mapTableIndex(resultIdx, tbl); // the index in the parent of parent table
			return resultIdx;
		} else {
			return idx;
		}
	}

	/**
	 * A filter on any ancestor also counts, through the super call.
	 */
	protected boolean hasFilter() {
		if (mFilteredIndex != null) return true;
		return super.hasFilter();
	}

	public int getLength() {
		// Without a filter, the view has exactly as many rows as its parent.
		if (mFilteredIndex != null) return mFilteredIndex.length;
		return mParent.getLength();
	}
}
