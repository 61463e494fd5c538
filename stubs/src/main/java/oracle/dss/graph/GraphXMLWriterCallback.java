/*
 * Plain stand-in for the outside chart renderer (oracle.dss), written from its callers in
 * template.rtf.img.dvt and template.mobile.dms.dvt. It draws nothing.
 */
package oracle.dss.graph;

import oracle.dss.dataView.XMLWriterCallback;

public class GraphXMLWriterCallback implements XMLWriterCallback {
    public String getCustomProperty() {
        return null;
    }

    public String getOnClickJavaScript() {
        return null;
    }

    public String getId() {
        return null;
    }
}
