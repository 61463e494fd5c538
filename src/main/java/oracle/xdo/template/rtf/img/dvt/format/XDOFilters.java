/*
 * Reads an xdo-filter attribute out of a graph definition string, installs
 * XDODateTimeLabelCallback formatters on the given CommonGraph, and returns the string with the
 * attribute removed. processFilter finds and cuts out the attribute, parseFilters turns its value
 * into a name-to-pattern table, and applyFilters maps entries to graph callbacks.
 */
package oracle.xdo.template.rtf.img.dvt.format;

import java.util.Hashtable;

import oracle.dss.graph.CommonGraph;
import oracle.xdo.common.log.Logger;

public class XDOFilters {

    /**
     * Splits on ';' and then at each pair's first ':', so values may contain colons. For example,
     * "Y1TickLabel:HH:mm;MarkerText:ss" maps Y1TickLabel to HH:mm. Names are trimmed, a repeated
     * name keeps its last value, and a pair without ':' ends parsing.
     */
    private Hashtable<String, String> parseFilters(String filters) {
        Hashtable<String, String> result = new Hashtable<>();
        Logger.log(this, "<Graph xdo-filter=\"" + filters + "\" ...>",
                Logger.STATEMENT);
        int i = 0;
        while (i < filters.length()) {
            int j = filters.indexOf(":", i);
            if (j < 0) {
                Logger.log(this, "unable to find ':'", Logger.ERROR);
                break;
            }
            String name = filters.substring(i, j);
            j++;
            int k = filters.indexOf(";", j);
            if (k < 0) {
                k = filters.length();
            }
            String value = filters.substring(j, k);
            i = k + 1;

            Logger.log(this, "XDO-Filter found:" + name + " [" + value + "]",
                    Logger.STATEMENT);
            result.put(name.trim(), value);
        }
        return result;
    }

    private void applyFilters(Hashtable<String, String> filterPatterns, CommonGraph cg) {
        // Only the Y1TickLabel and MarkerText entries are read, and other names are ignored.
        String Y1TickLabelPattern = filterPatterns.get("Y1TickLabel");
        Logger.log(this, "applying Y1TickLabelPattern=" + Y1TickLabelPattern,
                Logger.STATEMENT);
        if (Y1TickLabelPattern != null) {
            XDODateTimeLabelCallback callback = new XDODateTimeLabelCallback(
                    Y1TickLabelPattern);
            cg.setTickLabelCallback(callback, 48);
        }

        String MarkerTextPattern = filterPatterns.get("MarkerText");
        Logger.log(this, "applying MarkerTextPattern=" + MarkerTextPattern,
                Logger.STATEMENT);
        if (MarkerTextPattern != null) {
            XDODateTimeLabelCallback callback = new XDODateTimeLabelCallback(
                    MarkerTextPattern);
            cg.setCustomMarkerTextCallback(callback);
        }

        // The tool-tip callback, like the data-error callback below, is also built from the
        // MarkerText entry, each as a separate instance.
        String CustomToolTipPattern = filterPatterns
                .get("MarkerText");
        Logger.log(this, "applying CustomToolTipPattern="
                + CustomToolTipPattern, Logger.STATEMENT);
        if (CustomToolTipPattern != null) {
            XDODateTimeLabelCallback callback = new XDODateTimeLabelCallback(
                    CustomToolTipPattern);
            cg.setCustomToolTipCallback(callback);
        }

        String DataErrorTextPattern = filterPatterns
                .get("MarkerText");
        Logger.log(this, "applying DataErrorTextPattern="
                + DataErrorTextPattern, Logger.STATEMENT);
        if (DataErrorTextPattern != null) {
            XDODateTimeLabelCallback callback = new XDODateTimeLabelCallback(
                    DataErrorTextPattern);
            cg.setDataErrorTextCallback(callback);
        }
    }

    /**
     * Returns null for null input, and returns the input unchanged when the keyword is absent or
     * at index 0. Otherwise it drops everything from the keyword through the closing quote, so
     * <Graph xdo-filter="Y1TickLabel:HH:mm" ...> becomes <Graph  ...>.
     */
    public String processFilter(String xml, CommonGraph cg) {
        if (xml == null)
            return null;
        String keyword = "xdo-filter";
        int start = xml.indexOf(keyword);
        if (start <= 0)
            return xml;

        int j = xml.indexOf("\"", start) + 1;
        int k = xml.indexOf("\"", j);
        String filters = xml.substring(j, k);

        if (filters != null) {
            Hashtable<String, String> filterPatterns = parseFilters(filters);
            applyFilters(filterPatterns, cg);
        }
        return xml.substring(0, start) + xml.substring(k + 1);
    }
}
