/*
 * Holds a chart's id, per-level binding paths, label texts, label separators and data-type map,
 * all filled in by a subclass. Its getters serve the click callback's lookups, and the label
 * getters return null for any index out of range.
 */
package oracle.xdo.template.mobile.dms.dvt;

import java.util.Map;

public abstract class DVTContext {
    public DVTContext(String chartXpt, String graphXML, Map<String, String>dataType){
        // Only the data-type map is kept here; the two XML strings are left for the subclass to
        // read.
        this.dataType = dataType;
    }
    public String getChartID() {
        return objectID;
    }

    public String getColLabel(int colIdx) {
        if (colIdx >= 0 && colLabels.length > colIdx)
            return colLabels[colIdx];
        else return null;
    }

    public String getRowLabel(int rowIdx) {
        if (rowIdx >= 0 && rowLabels.length > rowIdx)
            return rowLabels[rowIdx];
        else return null;
    }

    public String getColPath(int level) {
        if (colPath != null && colPath.length > level)
            return colPath[level];
        else return null;
    }

    /**
     * This counts binding levels (colPath), not labels, so it gives the number of parts a
     * multi-level column label is split into.
     */
    public int getColCount(){
        return colPath.length;
    }

    public String getRowPath(int level) {
        if (rowPath != null && rowPath.length > level)
            return rowPath[level];
        else return null;
    }

    public int getRowCount(){
        return rowPath.length;
    }

    protected String objectID;
    protected String[] colPath;
    protected String[] rowPath;
    protected String[] colLabels;
    protected String[] rowLabels;
    //Separators (regular expressions) used to split multi-level labels into arrays.
    protected String mColValSeparator = "-";
    protected String mRowValSeparator = "-";
    protected Map<String, String>dataType;
}
