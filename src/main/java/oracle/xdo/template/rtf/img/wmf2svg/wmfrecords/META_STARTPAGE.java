/*
 * Registered record handler whose process call leaves the SVG output unchanged.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;

public class META_STARTPAGE extends WMFRecordHandler{
    public void process(SVGWriter h){
    }
}
