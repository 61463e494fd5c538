/*
 * Supplies click-handler JavaScript for graph items. Given a DVTContext and the series and group
 * index of the item being written, it builds a filter object from the chart id and one field/value
 * pair per binding level. It then wraps that object in a call to the viewer's global filter.
 * setXptChartContext must be called before any script is requested, and both indexes must be set
 * for each item before getOnClickJavaScript reads them.
 */
package oracle.xdo.template.mobile.dms.dvt;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;

import oracle.dss.graph.GraphXMLWriterCallback;

public class InteractiveGraphXMLWriterCallback extends GraphXMLWriterCallback {

	private DVTContext ctxt = null;
	private String chartID = null;

	public void setXptChartContext(DVTContext c){
		ctxt = c;
		chartID = c.getChartID();
	}

	@Override
	public String getCustomProperty() {
		return null;
	}

	@Override
	public String getOnClickJavaScript() {
		// For example, chart c1 with one matching condition yields
		// "xdo.app.viewer.GlobalFilter.addFilter({id: 'c1', filter:[{field: 'REGION', value:
		// 'East'}]});". When there is no filter, no script is returned.
		String filter = getFilterJSON();
		if (filter == null){
			return null;
		}
		String func = "xdo.app.viewer.GlobalFilter.addFilter";
		return func + "(" + filter + ");";
	}

	private int _seriesID;
	private int _groupID;
	public void setGroupIndex(int idx) {
		_groupID = idx;
	}
	
	public void setSeriesIndex(int idx) {
		_seriesID = idx;		
	}

	@Override
	public String getId() {
		return null;
	}

	private static String escapeJs(String s) {
		if (s == null)
			return null;
		// Backslashes are doubled first so that the backslashes added for quotes and line breaks
		// are not doubled again; for example, a'b becomes a\'b.
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
	}

	private String getFilterJSON(){
		Formatter formatter = new Formatter();
		String entry = null;
		String chartID = escapeJs(this.chartID);
		// A series index of -3 with a valid group index gives column conditions only. A group
		// index of -3 with a valid series index gives row conditions only. Two valid indexes give
		// both, column first. Any other pair leaves entry null, so no script is produced.
		if (_seriesID == -3 && _groupID >= 0){
			entry = getColumnFilterConditions();
			if (entry == null) return null;
			entry = formatter.format("{id: '%s', filter:[%s]}", chartID, entry).toString();
		}
		else if (_groupID == -3 && _seriesID >= 0){
			entry = getRowFilterConditions();
			if (entry == null) return null;
			entry = formatter.format("{id: '%s', filter:[%s]}", chartID, entry).toString();
		}
		else if (_seriesID >= 0 && _groupID >= 0){
			String colCondition = getColumnFilterConditions();
			String rowCondition = getRowFilterConditions();
			// When both indexes are valid, a side that yields no condition is left out of the
			// list.
			if (colCondition == null) {
				entry = formatter.format("{id: '%s', filter:[%s]}", chartID, rowCondition).toString();
			}else if (rowCondition == null) {
				entry = formatter.format("{id: '%s', filter:[%s]}", chartID, colCondition).toString();
			} else {
				entry = formatter.format("{id: '%s', filter:[%s,%s]}", chartID, colCondition, rowCondition).toString();
			}
		}
		return entry;
	}

	private String getRowFilterConditions() {
		String entry;
		// The chart has only one row label dimension
		if (ctxt.getRowCount() == 1){
			String path = ctxt.getRowPath(0);
			if (path == null)
				return null;
			// The series index selects the row label.
			String val = ctxt.getRowLabel(_seriesID);
			if (val == null)
				return null;
			val = val.replace("\\", "\\\\").replace("'", "\\'");
			entry = "{field: '" + escapeJs(path) + "', value: '" + val + "'}";
		}else{
			// The chart has more than one row label dimension
			if (ctxt.getRowCount() == 0) {
				return null;
			}
			int count = ctxt.getRowCount();
			String val = ctxt.getRowLabel(_seriesID);
			if (val == null)
				return null;
			StringBuffer json = new StringBuffer();
			// mRowValSeparator is a regular expression. For example, with the default "-" and two
			// row paths, the label "East-2020" yields the values East and 2020. split drops
			// trailing empty strings, and levels beyond the split parts get an empty value.
			String[] vals = val.split(ctxt.mRowValSeparator);
			for (int i = 0; i < count; i++) {
				if (i > 0)
					json.append(",");
				if (i < vals.length) {
					val = vals[i];
				} else {
					val = "";
				}
				String path = ctxt.getRowPath(i);
				json.append("{field: '" + escapeJs(path) + "', value: '" + val.replace("\\", "\\\\").replace("'", "\\'") + "'}");
			}
			entry = json.toString();
		}
						
		return entry;
	}

	private String getFormattedValue(String path, String value){
		// Only paths mapped to "xsd:date" in the data-type map are changed, and for those the
		// value must be epoch milliseconds written as a decimal string.
		String type = ctxt.dataType.get(path);
		if ("xsd:date".equals(type)){
			Date dateVal = new Date(new Long(value).longValue());
			//ISO 8601 timestamp with a colon in the zone offset
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			value = sdf.format(dateVal);
			// The formatted offset ends in four digits, and a colon is inserted before the last
			// two; for example, +0000 becomes +00:00. The date is formatted in the JVM's default
			// time zone.
			value = value.substring(0, value.length()-2) + ":" + value.substring(value.length()-2);
		}
		return value;
	}
	
	private String getColumnFilterConditions() {
		String entry;
		if (ctxt.getColCount() == 1){
			String path = ctxt.getColPath(0);
			if (path == null)
				return null;
			// The group index selects the column label.
			String val = ctxt.getColLabel(_groupID);
			if (val == null)
				return null;
			val = val.replace("\\", "\\\\").replace("'", "\\'");

			val = getFormattedValue(path, val);

			entry = "{field: '" + escapeJs(path) + "', value: '" + val + "'}";
		}else{
			if (ctxt.getColCount() == 0) {
				return null;
			}
			int count = ctxt.getColCount();
			String val = ctxt.getColLabel(_groupID);
			if (val == null)
				return null;
			StringBuffer json = new StringBuffer();
			String[] vals = val.split(ctxt.mColValSeparator);
		    for(int i = 0; i < count; i++) {
		       if (i > 0) json.append(",");
		       if( i < vals.length) {
		         val = vals[i];
		       }
		       else {
		       	val = "";
		       }
					 String path = ctxt.getColPath(i);

					 // Padded empty parts are kept as they are, since date formatting needs a
					 // number.
					 if (val.length() > 0)
						 val = getFormattedValue(path, val);
					 json.append("{field: '" + escapeJs(path) + "', value: '" + val.replace("\\", "\\\\").replace("'", "\\'") + "'}");
		    }
				entry = json.toString();
		}
		return entry;
	}
}
