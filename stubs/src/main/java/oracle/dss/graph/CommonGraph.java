/*
 * Plain stand-in for the outside chart renderer (oracle.dss), written from its callers in
 * template.rtf.img.dvt and template.mobile.dms.dvt. It draws nothing: the image exports give a
 * blank picture of the requested size, the XML export gives back the XML that was set.
 */
package oracle.dss.graph;

import java.io.OutputStream;

import oracle.dss.dataView.CommonDataview;

public class CommonGraph extends CommonDataview {
    public void setXMLWriterCallback(GraphXMLWriterCallback callback) {
    }

    public void setTickLabelCallback(TickLabelCallback callback, int axisID) {
    }

    public void setCustomMarkerTextCallback(CustomMarkerTextCallback callback) {
    }

    public void setCustomToolTipCallback(CustomToolTipCallback callback) {
    }

    public void setDataErrorTextCallback(DataErrorTextCallback callback) {
    }

    public void exportToGIF(OutputStream out) {
        exportImage(out, "gif");
    }
}
