/*
 * Draws a rounded-rectangle record as an SVG rect with rx and ry corner radii. All values are
 * mapped through the shared context before the output is built.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFContext;

public class META_ROUNDRECT extends WMFRecordHandler {
  //////////////////////////////////////////////////////////////
  //Overriden Implementations

  public void process(SVGWriter svgwriter) {
    WMFRecordManager wmfrecordmanager = super.getWMFRecordManager();
    WMFContext wmfcontext = wmfrecordmanager.getWMFContext();
    // The record gives the full corner ellipse height and width, so halving yields the radii: a
    // mapped width of 20 gives rx 10.
    float ry = wmfcontext.h(mData[0])/2.0F;
    float rx = wmfcontext.w(mData[1])/2.0F;
    float llx = wmfcontext.x(mData[5]);
    float lly = wmfcontext.y(mData[4]);
    float urx = wmfcontext.x(mData[3]);
    float ury = wmfcontext.y(mData[2]);

    // Differences of mapped coordinates are taken as absolute values, so either corner order
    // yields a positive width and height.
    float w = urx>llx?urx-llx:llx-urx;
    float h = lly>ury?lly-ury:ury-lly;

    svgwriter.start(wmfcontext, true);

    svgwriter.appendBody("<rect x=\""+llx+"\" y=\""+lly+"\" width=\""+w+"\" height=\""+h+
      "\" rx=\""+rx+"\" ry=\""+ry+"\"/>");
  }//process

}
