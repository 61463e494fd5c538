/*
 * Converts a polyline record into an open SVG path. The first stored point becomes a move and each
 * later point becomes a line segment. Every coordinate passes through the shared context before
 * output.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFContext;

public class META_POLYLINE extends WMFRecordHandler {
  private static String xyToString(WMFContext ctx, float fx, float fy) {
    StringBuffer sb = new StringBuffer(20);
    sb.append(String.valueOf(ctx.x(fx))+','+String.valueOf(ctx.y(fy)));
    return sb.toString();
  }
  //////////////////////////////////////////////////////////////
  //Overriden Implementations

  public void process(SVGWriter svgwriter) {
    WMFRecordManager wmfrecordmanager = super.getWMFRecordManager();
    WMFContext wmfcontext = wmfrecordmanager.getWMFContext();

    svgwriter.start(wmfcontext, false);

    // mData[0] holds the point count, and x,y pairs follow from index 1. With a count of 3, the
    // loop runs twice and reads indices 3-4, then 5-6.
    int cnt = mData[0];
    svgwriter.appendBody(svgwriter.createPathString("M",
      xyToString(wmfcontext, mData[1],mData[2]), false));
    int xy = 3;
    for(int i = 0; i<cnt-1; i++) {
      svgwriter.appendBody(" L"+xyToString(wmfcontext, mData[xy],mData[xy+1]));
      xy+=2;
    }
    // Closes the quoted path data and the element begun by createPathString.
    svgwriter.appendBody("\"/>");
  }//process
}
