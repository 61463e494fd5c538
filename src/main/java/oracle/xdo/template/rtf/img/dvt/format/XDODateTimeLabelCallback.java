/*
 * Adapts the duration formatter to four graph callback interfaces, with each instance wrapping one
 * XDODateTime built from its pattern. Tick values and marker text are read as seconds and turned
 * into formatted labels. Marker text is first parsed from its displayed string, which may carry
 * thousands separators and a scale suffix. The tool-tip and data-error callbacks only log their
 * inputs and return null.
 */
package oracle.xdo.template.rtf.img.dvt.format;

import oracle.dss.dataView.ComponentHandle;
import oracle.dss.graph.CustomMarkerTextCallback;
import oracle.dss.graph.CustomToolTipCallback;
import oracle.dss.graph.DataErrorTextCallback;
import oracle.dss.graph.DataTickLabelInfo;
import oracle.dss.graph.NotEnoughData;
import oracle.dss.graph.TickLabelCallback;
import oracle.dss.graph.TickLabelInfo;
import oracle.xdo.common.log.Logger;

public class XDODateTimeLabelCallback implements TickLabelCallback,
        CustomMarkerTextCallback, DataErrorTextCallback, CustomToolTipCallback {

    XDODateTime mDT;

    public XDODateTimeLabelCallback(String pattern) {
        mDT = new XDODateTime();
        mDT.setPattern(pattern);
    }

    /**
     * Removes commas, then scales a trailing K, M, T or Q by 1E3, 1E6, 1E9 or 1E12, so "1,234.5k"
     * becomes 1234500.0. A malformed number throws NumberFormatException to the caller.
     */
    private double str2double(String s) {
        s = s.replaceAll(",", "");
        s = s.toUpperCase();
        if (s.endsWith("K")) {
            int i = s.indexOf("K");
            return Double.parseDouble(s.substring(0, i)) * 1E3;
        }
        if (s.endsWith("M")) 
        {
            int i = s.indexOf("M");
            return Double.parseDouble(s.substring(0, i)) * 1E3 * 1E3;
        }
        if (s.endsWith("T")) {
            int i = s.indexOf("T");
            return Double.parseDouble(s.substring(0, i)) * 1E3 * 1E3 * 1E3;
        }
        if (s.endsWith("Q")) {
            int i = s.indexOf("Q");
            return Double.parseDouble(s.substring(0, i)) * 1E3 * 1E3 * 1E3
                    * 1E3;
        }
        return Double.parseDouble(s);
    }

    public String getTickLabel(TickLabelInfo info, int axisID) {
        // Only DataTickLabelInfo carries a numeric value here; any other kind gets the literal
        // label "???".
        if (!(info instanceof DataTickLabelInfo)) {
            Logger.log(this, "[getTickLabel]non-DataTickLabelInfo Found! "
                    + info, Logger.ERROR);
            return "???";
        }
        // For example, with pattern "HH:mm:ss" the value 3725 becomes "01:02:05", which gets 8/3 =
        // 2 trailing spaces.
        double sec = ((DataTickLabelInfo) info).getValue();
        String s = mDT.format(sec);
        Logger.log(this, "[getTickLabel]" + sec + "->" + s, Logger.STATEMENT);
        
        // pad with one trailing space per three characters of the label
        return s + ( "                       " + "").substring(0, s.length()/3);
        
    }

    public String getMarkerText(String text, ComponentHandle handle) {
        try {
            Logger.log(this, "getMarkerText=" + text, Logger.STATEMENT);
            // A null text gives an empty label rather than reaching str2double.
            if (text == null) {
                Logger.log(this, "getMarkerText=" + text + "->empty string",
                        Logger.STATEMENT);
                return "";
            }

            double sec = str2double(text);

            String s = mDT.format(sec);

            Logger.log(this, "getMarkerText=" + text + "->" + sec + "->" + s,
                    Logger.STATEMENT);
            return s;
        } catch (Exception e) {
            Logger.log(this, "getMarkerText=" + text + "->fail",
                    Logger.STATEMENT);
            e.printStackTrace();
            return null;
        }
    }

    public String[] getDataErrorText(String[] texts, NotEnoughData notEnough) {
        Logger.log(this, "getDataErrorText", Logger.STATEMENT);
        for (int i = 0; i < texts.length; i++) {
            Logger.log(this, "String[" + i + "]" + texts[i], Logger.STATEMENT);
        }
        Logger.log(this, "NotEnoughData " + notEnough, Logger.STATEMENT);
        return null;
    }

    public String getToolTipText(String s, ComponentHandle handle) {
        Logger.log(this, "getToolTipText", Logger.STATEMENT);
        Logger.log(this, "" + s, Logger.STATEMENT);
        Logger.log(this, "" + handle, Logger.STATEMENT);
        return null;
    }
}
