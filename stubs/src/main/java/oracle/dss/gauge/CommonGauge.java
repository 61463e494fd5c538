/*
 * Plain stand-in for the outside chart renderer (oracle.dss), written from its callers in
 * template.rtf.img.dvt and template.mobile.dms.dvt. It draws nothing: the image exports give a
 * blank picture of the requested size, the XML export gives back the XML that was set.
 */
package oracle.dss.gauge;

import oracle.dss.dataView.CommonDataview;

public class CommonGauge extends CommonDataview {
    public void setXMLWriterCallback(GaugeXMLWriterCallback callback) {
    }
}
