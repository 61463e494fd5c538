/*
 * Plain stand-in for the outside chart renderer (oracle.dss), written from its callers in
 * template.rtf.img.dvt and template.mobile.dms.dvt. It draws nothing.
 */
package oracle.dss.graph;

public class DataTickLabelInfo extends TickLabelInfo {
    private final double mValue;

    public DataTickLabelInfo(double value) {
        mValue = value;
    }

    public double getValue() {
        return mValue;
    }
}
