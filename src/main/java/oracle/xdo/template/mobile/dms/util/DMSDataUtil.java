package oracle.xdo.template.mobile.dms.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.logging.Logger;

import javax.xml.bind.DatatypeConverter;

import oracle.xdo.common.io.Cache;
import oracle.xdo.common.io.CacheOutputStream;
import oracle.xdo.common.io.ZipFile;
import oracle.xdo.template.mobile.dms.api.internal.IComponentData;
import oracle.xdo.template.mobile.dms.common.DMSLoggerManager;
import oracle.xdo.template.mobile.dms.common.IData;
import oracle.xdo.template.mobile.dms.common.XDODmsException;
import oracle.xdo.template.mobile.dms.common.internal.DataAggregator;
import oracle.xdo.template.mobile.dms.common.internal.DataFormatter;
import oracle.xdo.template.mobile.dms.common.internal.DataTuple;
import oracle.xdo.template.mobile.dms.common.internal.IDataFieldView;
import oracle.xdo.template.mobile.dms.common.internal.IFieldView;
import oracle.xdo.template.mobile.dms.formula.DataField;
import oracle.xdo.template.mobile.dms.formula.Expression;
import oracle.xdo.template.mobile.dms.formula.ExpressionBuilder;
import oracle.xdo.template.mobile.dms.formula.ExpressionContext;
import oracle.xdo.template.mobile.dms.formula.ExpressionDataSet;
import oracle.xdo.template.mobile.dms.formula.ExpressionField;
import oracle.xdo.template.mobile.dms.formula.ExpressionHandler;
import oracle.xdo.template.mobile.dms.formula.FormulaException;
import oracle.xdo.template.mobile.dms.formula.impl.AnalyticFunctionExpression;
import oracle.xdo.template.mobile.dms.formula.impl.EvaluationContextImpl;
import oracle.xdo.template.mobile.dms.formula.impl.ExpressionHandlerImpl;
import oracle.xdo.template.mobile.dms.formula.util.MessageUtil;
import oracle.xdo.template.mobile.dms.formula.function.FunctionLibrary;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DMSDataUtil implements IData {

	protected static Logger sLog = DMSLoggerManager.getLogger("oracle.xdo.template.mobile.dms.util");

	// ------------------------------------------------------------------------------------
	/**
	 * This static class maps ExpressionContext.DATA_TYPE to IData.TYPE
	 */
	private static class TypeConversionMap extends HashMap<ExpressionContext.DATA_TYPE, IData.TYPE> {

		private static final long serialVersionUID = 1L;

		TypeConversionMap() {
			put(ExpressionContext.DATA_TYPE.TEXT, IData.TYPE.STRING);
			put(ExpressionContext.DATA_TYPE.DOUBLE, IData.TYPE.DOUBLE);
			put(ExpressionContext.DATA_TYPE.INTEGER, IData.TYPE.INTEGER);
			put(ExpressionContext.DATA_TYPE.LONG, IData.TYPE.LONG);
			put(ExpressionContext.DATA_TYPE.DATE, IData.TYPE.DATE);
		}
	}

	// utility map from ExpressionContext.DATA_TYPE to IData.TYPE
	private static TypeConversionMap sTypeConversionMap = new TypeConversionMap();

	// ------------------------------------------------------------------------------------

	// static utility class, no instances
	private DMSDataUtil() {
	}

	// TODO apply formatStyle
	public static String formatData(String dataValue, IData.TYPE dataType, String formatStyle, String formatMask) {
		String formattedValue = dataValue;
		if (dataType == IData.TYPE.DOUBLE) {
		} else if (dataType == IData.TYPE.INTEGER) {
		} else if (dataType == IData.TYPE.DATE) {
		}

		return formattedValue;
	}

	public static String findLongestContextPath(List<String> fieldPaths) {
		String ctxPath = null;
		int stepCnt = 0;
		if (fieldPaths.size() == 1) {
			ctxPath = DMSXmlUtil.parent(fieldPaths.get(0));
		} else {
			for (int cnt = fieldPaths.size(), j = 0; j < cnt; j++) {
				String fld = fieldPaths.get(j);
				String[] pieces = fld.split("/");
				// The path with the most '/'-separated steps wins; on a tie the first one in list
				// order is kept. An empty list leaves ctxPath null, which is handed to
				// DMSXmlUtil.parent.
				if (pieces.length > stepCnt) {
					stepCnt = pieces.length;
					ctxPath = fld;
				}
			}
			ctxPath = DMSXmlUtil.parent(ctxPath);
		}
		return ctxPath;
	}

	public static String findLongestContextPath(Set<String> fieldPaths) {
		List<String> fldList = new ArrayList<String>();
		for (String fld : fieldPaths) {
			// Only absolute paths take part; relative ones are ignored.
			if (fld.startsWith("/")) {
				fldList.add(fld);
			}
		}
		return findLongestContextPath(fldList);
	}

	public static String findMaximalContextPath(Set<String> fieldPaths) {
		String maximal = "";
		for (String fld : fieldPaths) {
			String parent = DMSXmlUtil.parent(fld);
			// Since every string contains "", the first parent always replaces the initial value;
			// later parents replace it only if they contain the current one, so the result depends
			// on set iteration order.
			if (parent.contains(maximal)) {
				maximal = parent;
			}
		}
		return maximal;
	}

	public static void convertInputStreamToOutputStream(InputStream in, OutputStream out) throws IOException {
		try {
			int nextChar;
			// This copies one byte at a time. An IOException is logged and passed on, so the caller
			// does not take a partial copy for a full one; neither stream is closed.
			while ((nextChar = in.read()) != -1) {
				out.write(nextChar);
			}
			out.flush();
		} catch (IOException e) {
			sLog.severe("Conversion from input stream to output stream failed!");
			throw e;
		}
	}

	public static int pathStepDifference(String path1, String path2) {
		if (path1 == null || path2 == null) {
			return 0;
		}
		// A positive result means path2 lies below path1, a negative one means above; paths on
		// unrelated branches, or a null path, give 0. The test is a plain string prefix, so "/a/b"
		// counts as a prefix of "/a/bc".
		if (path2.startsWith(path1)) {
			return diff(path1, path2);
		}
		if (path1.startsWith(path2)) {
			return -diff(path2, path1);
		}
		return 0;
	}

	public static String valueToString(IFieldView ifv, DataTuple d) {
		if (d == null) {
			return "";
		}

		// For data field, format Double if no decimal point.
		// Calculation always uses runtime value, not formatted value.
		TYPE type = d.getType(0);
		String val = d.serializeAt(0);
		if (type == IData.TYPE.DOUBLE && !ifv.isExpression()) {
			// non-expression
			val = DMSDataUtil.formatDoubleZeroDecimal(val);
		}
		return val;
	}

	/**
	 * Calculate the number of steps from path1 to get to path2, assuming path1 is a prefix of path2.
	 */
	private static int diff(String path1, String path2) {
		// E.g. path1 "/a" and path2 "/a/b/c" leave "/b/c", which splits into "", "b", "c", giving
		// 2 steps. Trailing empty strings are dropped by split, so equal paths give -1.
		String tailPath = path2.substring(path1.length());
		String[] splits = tailPath.split("/");
		return splits.length - 1;
	}

	public static XMLDocument createFormattedLOVsDocument(Collection<String> lovs, DataFormatter df,
			IData.TYPE fieldType) {
		XMLDocument lovDoc = new XMLDocument();
		Element items = lovDoc.createElement("items");
		lovDoc.appendChild(items);
		for (String v : lovs) {
			Element item = lovDoc.createElement("item");
			items.appendChild(item);

			XMLElement value = (XMLElement) lovDoc.createElement("value");
			item.appendChild(value);
			value.addText(v);

			String formatted = v;
			if (df != null && v != null) {
				formatted = df.apply(v);
			} else if (fieldType == IData.TYPE.DOUBLE) {
				formatted = formatDoubleZeroDecimal(v);
			}

			XMLElement fvalue = (XMLElement) lovDoc.createElement("formatted-value");
			item.appendChild(fvalue);
			fvalue.addText(formatted);
		}
		return lovDoc;
	}

	public static boolean isNullValue(Object value) {
		return FunctionLibrary.isNullValue(value);
	}

	public static String doubleToString(Double value) {
		return BigDecimal.valueOf(value.doubleValue()).stripTrailingZeros().toPlainString();
	}
	
	// Strips a trailing '.0' from a double value string.
	public static String formatDoubleZeroDecimal(String dooubleValueString) {
		
		if (dooubleValueString != null && dooubleValueString.endsWith(".0")) {
			return dooubleValueString.substring(0, dooubleValueString.length() - 2);
		} else {
			return dooubleValueString;
		}
	}

	public static String valueToString(Object value) {
		return valueToText(value, null);
	}

	public static String valueToText(Object value, DataFormatter fmt) {
		String v = "";
		if (value != null) {

			if (value instanceof String) {
				v = (String) value;
			} else if (value instanceof Boolean) {
				v = ((Boolean) value).toString().toUpperCase();
			} else {

				boolean isNull = FunctionLibrary.isNullValue(value);

				if (value instanceof Date) {
					Date dt = (Date) value;
					// Dates equal in milliseconds to IData.DATE_NULL are treated as null and give
					// the empty string; the formatter is then skipped only when FunctionLibrary
					// also reports the value as null.
					if (dt.getTime() != IData.DATE_NULL.getTime()) {
						v = DMSDataUtil.dateToXsdString(dt);
					}
				} else if (!isNull) {
					v = value.toString();

					// Drop trailing '.0' for Double value.
					if (value instanceof Double && v.endsWith(".0")) {
						v = v.substring(0, v.length() - 2);
					}

				}

				// The formatter sees the already-stringified value, so a Double has lost its
				// trailing ".0" first.
				if (fmt != null && !isNull) {
					v = fmt.apply(v);
				}

			}
		}
		return v;
	}

	public static String convertViewValue(Object value, IData.TYPE valueType, DataFormatter fmt) {

		if (valueType == null) {
			return valueToText(value, fmt);
		}

		String v = "";
		try {

			switch (valueType) {
			case BOOLEAN: // BOOLEAN
			{
				// Unboxing a Byte; a value of another type throws ClassCastException, which the
				// catch below logs, and the empty string is returned.
				if ((Byte) value != IData.BOOLEAN_NULL) {
					v = value.toString().toUpperCase();
				}
				break;
			}

			case DOUBLE:
			case LONG:
			case INTEGER: {
				boolean isNull = false;
				switch (valueType) {
				case INTEGER:
					isNull = ((Integer) value).intValue() == Integer.MIN_VALUE;
					break;
				case LONG:
					isNull = ((Long) value).longValue() == Long.MIN_VALUE;
					break;
				case DOUBLE:
					// Double.MIN_VALUE is the smallest positive double, not the most negative one;
					// this case falls through to default, which does nothing.
					isNull = ((Double) value).doubleValue() == Double.MIN_VALUE;
				default:
				}
				if (!isNull) {
					v = value.toString();
					if (fmt != null) {
						v = fmt.apply(v);
					}
					else {
						if (valueType.equals(IData.TYPE.DOUBLE)) {
							// With no formatter a double is printed through BigDecimal in plain
							// notation from its shortest decimal form, e.g. 0.1 prints as 0.1.
							v = DMSDataUtil.doubleToString((Double) value);
						}
					}
				}
				break;
			}

			case DATE: {
				if (value instanceof String) {
					if (fmt != null) {
						v = fmt.apply((String) value);
					} else {
						v = (String) value;
					}
				} else {
					if (((Date) value).getTime() != IData.DATE_NULL.getTime()) {
						v = DMSDataUtil.dateToXsdString((Date) value);
						if (fmt != null) {
							v = fmt.apply(v);
						}
					} else {
						v = "";
					}
				}
				break;
			}

			default: {
				v = value.toString();
			}

			} // switch
		} // try
		catch (Exception xe) {
			sLog.severe("ConvertView failed for " + value + ", valueType: " + valueType.name());
		}
		return v;
	}

	/**
	 * Utility method to make the ZipFile for XPT (from input stream).
	 * 
	 * @param xptZipInputStream should contain zip file for XPT
	 * @return ZipFile for XPT
	 */
	public static ZipFile makeInputZipFile(InputStream xptZipInputStream) throws XDODmsException {

		// Make ZipFile from input stream for XPT zip file

		ZipFile xptZipFile = null;
		try {
			Cache xptZipCache = new Cache();
			InputStream is = null;
			OutputStream os = null;

			// The caller's input stream is closed here even when reading fails.
			try {

				is = xptZipInputStream;
				os = new CacheOutputStream(xptZipCache);

				int bytes = 0;
				byte[] buffer = new byte[2048];
				while ((bytes = is.read(buffer, 0, buffer.length)) != -1) {
					os.write(buffer, 0, bytes);
				}

			} finally {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			}

			// The ZipFile is built only once the cache stream has been closed, so all buffered
			// bytes are in the cache.
			xptZipFile = new ZipFile(xptZipCache);

		} catch (IOException ioex) {
			throw new XDODmsException("Error reading XPT zip file.");
		}

		return xptZipFile;
	}

	public static String convertCompoundMeasure(String measure) {
		// This dereferences measure before the null check below, so a null argument throws
		// NullPointerException here.
		if (!measure.contains("px"))
			return measure;

		String result = "";

		if (measure != null && measure.length() > 0) {
			String[] mlist = measure.split(" ");
			if (mlist != null && mlist.length > 0) {
				for (int i = 0, len = mlist.length; i < len; i++) {
					String m = mlist[i];
					if (m == null || m.length() == 0)
						continue;
					m = m.trim();
					// Zero lengths are left as written; tokens without a "px" suffix such as
					// "none" or "#000000" pass through, and empty tokens from repeated spaces are
					// skipped, so "48px none" becomes "36.0pt none".
					if (m.endsWith("px") && !m.equals("0px") && !m.equals("0.0px")) {
						m = convertMeasure(m);
					}
					if (result.length() == 0) {
						result = m;
					} else {
						result += " " + m;
					}
				}
			}
		}

		return result;
	}

	public static String convertCompoundMeasureReversed(String measure) {
		// As in convertCompoundMeasure, a null measure throws here before the later null check is
		// reached.
		if (!measure.contains("px"))
			return measure;

		String result = "";

		if (measure != null && measure.length() > 0) {
			String[] mlist = measure.split(" ");
			if (mlist != null && mlist.length > 0) {
				for (int i = 0, len = mlist.length; i < len; i++) {
					String m = mlist[i];
					if (m == null || m.length() == 0)
						continue;
					m = m.trim();
					if (m.endsWith("px") && !m.equals("0px") && !m.equals("0.0px"))
						m = convertMeasureReversed(m);
					if (result.length() == 0)
						result = m;
					else
						result += " " + m;
				}
			}
		}

		return result;
	}

	public static final String convertMeasureReversed(String len) {

		if (len == null || "".equals(len) || "0px".equals(len)) {
			return "0px";
		}

		// Everything before the first 'p' must parse as a double, otherwise Double.parseDouble
		// throws NumberFormatException to the caller.
		int ind = len.indexOf("p");
		String wid = len;
		if (ind < 0)
			return len;
		else {
			wid = len.substring(0, ind);
			double w = Double.parseDouble(wid);
			// Rounds to the nearest whole pixel after scaling by 4/3, the inverse of
			// convertMeasure; e.g. "36px" gives 48.0 + 0.5, truncated to 48, so "48px". Negative
			// values round toward zero because the cast truncates.
			int v0 = (int) (w * 4.0 / 3.0 + 0.5);
			return String.valueOf(v0) + "px";
		}

	}

	public static boolean hasLengthProperty(String key) {
		return (key.startsWith("margin") || key.startsWith("border") || key.startsWith("padding")
				|| key.contains("height") || key.contains("width"));
	}

	public static final String convertMeasure(String len) {

		if (len == null || "".equals(len) || "0px".equals(len))
			return "0px";
		int ind = len.indexOf("p");
		String wid = len;
		if (ind < 0)
			return len;
		else {
			wid = len.substring(0, ind);
			double w = Double.parseDouble(wid);
			// Pixels to points: scales by 0.75 and keeps one decimal by truncating (w*7.5 + 0.5);
			// e.g. "48px" gives 360.5, cast to 360, divided by 10, so "36.0pt". Any text from the
			// first 'p' on is dropped, so only a "px" suffix parses.
			double w0 = (int) (w * .75 * 10 + 0.5) / 10.0;
			return String.valueOf(w0) + "pt";
		}

	}

	public static String sum(String length1, String length2) {
		// Both arguments must end in a two-letter unit; the unit of length1 is used for the result
		// and length2's unit is not checked.
		String unit = length1.substring(length1.length() - 2, length1.length());
		String len1 = (length1.substring(0, length1.length() - 2));
		double d1 = Double.parseDouble(len1);
		double d2 = Double.parseDouble(length2.substring(0, length2.length() - 2));
		return String.valueOf(d1 + d2) + unit;
	}

	public static Map<String, String> transformAttrs(Map<String, String> attrs, Map<String, String> defaultCellAttrs) {
		// From the map attrs to the map attrs0 by changing the values which contain 'px'
		Map<String, String> attrs0 = new TreeMap<String, String>(attrs);
		for (Map.Entry<String, String> p : attrs.entrySet()) {
			String k = p.getKey();
			String v = p.getValue();
			if (v != null && v.contains("px")) {
				v = convertCompoundMeasure(v);
			}
			// Deal with "!important" in the value
			// "font-weight" : "bold !important;"
			// If we pass the value of "font-weight" as "bold !important;",
			// then "bold" will not get applied. So, deal with this.
			if (v != null) {
				v = removeSubstring(v, "!important");
			}
			attrs0.put(k, v);
		}

		// Defaults fill only keys that are missing or empty after the first pass; existing values
		// are left unchanged.
		if (defaultCellAttrs != null) {
			for (Map.Entry<String, String> p : defaultCellAttrs.entrySet()) {
				String k = p.getKey();
				String v = attrs0.get(k);
				if (v == null || v.isEmpty()) {
					v = p.getValue();
					v = convertCompoundMeasure(v);
				}
				// Deal with "!important" in the value
				// "font-weight" : "bold !important;"
				// If we pass the value of "font-weight" as "bold !important",
				// then "bold" will not get applied. So, deal with this.
				v = removeSubstring(v, "!important");
				attrs0.put(k, v);
			}
		}

		return attrs0;
	}

	static String removeSubstring(String original, String subString) {

		String result = original;
		// The substring is removed only when the original is strictly longer, so a value equal to
		// "!important" is kept. The result is always trimmed, so a null original throws
		// NullPointerException at the trim.
		if (original != null && subString != null && original.length() > subString.length()) {
			int idx = original.indexOf(subString);
			if (idx > -1) {
				result = result.replace(subString, "");
			}
		}

		return (result.trim());
	}

	public static final Date xsdStringToDate(String s) {

		// TODO: validator/parser for received Date,
		// From xs:dateTime: YYYY-MM-DDThh:mm:ss.s[ Z|- hh:mm]?
		// Z=timezone
		// Date: s= DIG{4}- DIG{2}- DIG{2}

		Calendar c = DatatypeConverter.parseDateTime(s);
		return c.getTime();
	}

	public static final String dateToXsdString(Date dt) {
		String s = "";

		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);
		s = DatatypeConverter.printDateTime(cal);

		return s;

	}

	/**
	 * Splits the incoming string by lines, handling the cases in which there is 1) No line ( or white space) follows
	 * the last line, or 2) There is a line ( or white space) following the last line,
	 * 
	 * @param textString
	 * @return a list of strings split by '\n' character
	 */
	public static List<String> splitLines(String textString) {
		List<String> splits = new ArrayList<String>();
		// Scanner treats \n, \r\n and \r as line breaks, and the text after the final break is not
		// returned as an empty line.
		Scanner sc = new Scanner(textString);
		while (sc.hasNextLine()) {
			String nextLine = sc.nextLine();
			splits.add(nextLine);
		}
		return splits;
	}

	/**
	 * Splits the data in the incoming string by lines, and lines into Tabs. This utility uses java.util.Scanner.
	 * 
	 * @param textString
	 * @return a list of lines, each a list of tab separated values
	 */
	public static List<List<String>> splitLinesAndTabs(String textString) {

		List<List<String>> splits = new ArrayList<List<String>>();

		Scanner sc = new Scanner(textString);
		while (sc.hasNextLine()) {
			// Scanner skips empty tokens between consecutive tab delimiters, so empty cells do not
			// keep their column position.
			Scanner lineSc = new Scanner(sc.nextLine()).useDelimiter("\t");
			List<String> line = new ArrayList<String>();
			while (lineSc.hasNext()) {
				line.add(lineSc.next());
			}
			splits.add(line);
		}
		return splits;
	}

	public static Map<String, Object> evaluateUnaryAggregators(List<Integer> indices, DataAggregator aggregator,
			IComponentData compData) throws XDODmsException {

		Map<String, Object> bindingValues = new HashMap<String, Object>();

		// Do the unary aggregations and get the values for aggregators
		Map<String, DataAggregator.Operator> cache = aggregator.getUnaryAggregatorCache();
		for (Map.Entry<String, DataAggregator.Operator> ent : cache.entrySet()) {
			String key = ent.getKey(); // "UNARY/<fieldID>"
			DataAggregator.Operator oper = ent.getValue();
			int idx = key.indexOf("/");
			// The substring keeps the leading '/', so for "UNARY/f1" the field ID looked up is
			// "/f1".
			String fldID = key.substring(idx);

			// Get IDataFieldView
			IDataFieldView idfv = compData.getDataFieldView(fldID);

			if (idfv == null) {
				String errMsg = "Field element " + fldID + " is not vailable!";
				sLog.severe(errMsg);
				throw new XDODmsException(errMsg);
			}

			// Do unary aggregation
			DataAggregator.evaluate(oper, idfv, indices);
			Object val = oper.getValue();
			bindingValues.put(key, val);
		}

		return bindingValues;
	}

	public static String getConvertedLengthFromPixels(String lengthInPixels, String targetUnit) {

		String converted = "0px";

		// Inputs of two characters or fewer, including "px" on its own, yield "0px". Only the
		// "in", "cm" and "pt" units convert; any other unit also yields "0px".
		if (lengthInPixels != null && lengthInPixels.length() > 2) {

			if (targetUnit.equals("px")) {
				return lengthInPixels;
			}

			String val = lengthInPixels.substring(0, lengthInPixels.length() - 2);
			double length = Double.valueOf(val);
			if (targetUnit.equals("in")) {
				// This assumes 96 px per inch, as the "pt" branch does.
				length = length / 96;
				converted = String.valueOf(length) + "in";
			} else if (targetUnit.equals("cm")) {
				length = length / 96 * 2.54;
				converted = String.valueOf(length) + "cm";
			} else if (targetUnit.equals("pt")) {
				// 1pt = 96/72 px
				length = length * 72 / 96;
				converted = String.valueOf(length) + "pt";
			}
		}

		return (converted);
	}

	/**
	 * Expression Engine initiates ExpressionHandler Instance.
	 */
	public static ExpressionHandler createExpressionHandler(String formula, Document businessView,
			Map<String, String> paramTypes, Map<String, Object> paramValues, Locale loc, TimeZone tz)
			throws FormulaException {
		ExpressionBuilder exprBuilder = new ExpressionBuilder(businessView, paramTypes, paramValues, loc, tz);

		Expression expr = exprBuilder.build(formula);
		return new ExpressionHandlerImpl(expr, exprBuilder);		
	}
	
	
	public static ExpressionHandler createExpressionHandler(String formula, Document businessView,
			Locale loc, TimeZone tz) throws FormulaException {
		try {
			ExpressionBuilder exprBuilder = new ExpressionBuilder(businessView, null, null, loc, tz);
			Expression expr = exprBuilder.build(formula);
			return new ExpressionHandlerImpl(expr, exprBuilder);
		}catch(Exception ex) {
			// A FormulaException keeps its own message; any other failure is wrapped as a
			// localized VALIDATION_ERROR naming the formula.
			String errLog = ((ex instanceof FormulaException) ? ex.getMessage() : 
				MessageUtil.format("VALIDATION_ERROR", new Object[]{formula, ex.getLocalizedMessage()}));
			throw new FormulaException(errLog);			
		}
	}
	
	public static ExpressionHandler createExpressionHandler(String formula, Map<String, String> fieldTypes,
			Locale loc, TimeZone tz) throws FormulaException {
		
		try {
			ExpressionBuilder exprBuilder = new ExpressionBuilder(fieldTypes, null, null, loc, tz);
			Expression expr = exprBuilder.build(formula);
			return new ExpressionHandlerImpl(expr, exprBuilder);
		}catch(Exception ex) {
			String errLog = ((ex instanceof FormulaException) ? ex.getMessage() : 
				MessageUtil.format("VALIDATION_ERROR", new Object[]{formula, ex.getLocalizedMessage()}));
			throw new FormulaException(errLog);			
		}
	}

	public static ExpressionHandler createExpressionHandler(XMLElement xptFormula, Map<String, String> fieldTypes,
			Locale loc, TimeZone tz) throws FormulaException {
		ExpressionBuilder exprBuilder = new ExpressionBuilder(fieldTypes, null, null, loc, tz);
		return new ExpressionHandlerImpl(xptFormula, exprBuilder);
	}
	
	public static TYPE convertType(ExpressionContext.DATA_TYPE dataType) {
		// Types with no entry in the map, including a null type, return null.
		return sTypeConversionMap.get(dataType);
	}

	// Binds the filter expression's variables and registers its sub-expressions as formula columns
	public static void populateFilterExpressionFields(ExpressionHandler filerExpression, ExpressionDataSet dataSet,
			Map<String, ExpressionField> exprFieldMap) {
		// This cast requires the handler to be an ExpressionHandlerImpl. Variables with no entry
		// in exprFieldMap stay unbound, and binding errors are only printed.
		ExpressionHandlerImpl fei = (ExpressionHandlerImpl) filerExpression;
		Set<String> exprVars = fei.getUsedVariables();

		for (String var : exprVars) {
			DataField idfv = null;
			try {
				idfv = exprFieldMap.get(var);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			try {
				if (idfv != null) {
					fei.bindDataField(idfv);
				}
			} catch (FormulaException e) {
				e.printStackTrace();
			}
		}

		EvaluationContextImpl evalContext = (EvaluationContextImpl) fei.getExpression().getEvaluationContext();
		List<ExpressionField> efs = null;

		// Analytic function sub-expressions of the filter are added to the data set as ExpressionFields.
		List<AnalyticFunctionExpression> afns = evalContext.getAnalyticFunctionExpressions();
		int cnt = afns != null ? afns.size() : 0;
		if (cnt > 0) {
			efs = new ArrayList<ExpressionField>();
		}
		for (int h = 0; h < cnt;) {
			AnalyticFunctionExpression afn = afns.get(h);
			ExpressionContext.DATA_TYPE dty = afn.getDataType();

			// Sub-expression IDs are numbered from 1 in the order the evaluation context lists
			// them, and they overwrite any existing map entries with the same ID.
			String fldID = "filterSubExpression_" + (h + 1);
			ExpressionField exprView = new ExpressionField(fldID, dataSet, dty);
			exprView.setTableGrid(afn);
			efs.add(exprView);
			afn.getFunction().setInitDone(true);
			h++;
		}

		// The column index returned by the data set is stored on the field before it is published
		// in exprFieldMap.
		for (int h = 0; h < cnt;) {
			ExpressionField ef = efs.get(h);
			String fldID = efs.get(h).getFieldID();
			int idx = dataSet.addFormulaColumn(fldID, ef);
			ef.setFieldIndex(idx);
			exprFieldMap.put(fldID, ef);
			h++;
		}

	}

	public static void main(String[] args) {

		// formatDoubleZeroDecimal
		double[] d = { 0.0, 0.0, 0.0, 0.0, -0.0, 0.0, 11.0, 22.0 };
		for (int i = 0; i < d.length; i++) {
			Double dd = new Double(d[i]);
			String str = formatDoubleZeroDecimal(dd.toString());
			System.out.println(dd + "  converted: " + str);
		}

		String s = "11.00";
		System.out.println(s + "  converted: " + formatDoubleZeroDecimal(s));

		String measure = "48px none #000000";

		String retMeasure = convertCompoundMeasure(measure);
		System.out.println(retMeasure);

		measure = "48px 48px 48px 48px";

		retMeasure = convertCompoundMeasure(measure);
		System.out.println(retMeasure);

		String text = "row1 blah blah blah\n" + "row2 \t1\t2\t3\t4\r\n" + "\r\nrow3 \tA\tB\tC\r" + "row4";

		List<String> splits = splitLines(text);
		System.out.println("\nInput: " + text);
		System.out.println("\nTotal lines: " + splits.size() + "\n" + splits);

	}

}
