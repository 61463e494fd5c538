/*
 * Converts a poly-polygon record into a single SVG path with the even-odd fill rule, one closed
 * subpath per polygon. When the manager reports XOR mode, the path is wrapped in a clip path
 * element.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFContext;

public class META_POLYPOLYGON extends WMFRecordHandler {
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

    svgwriter.start(wmfcontext, true);

    // The layout is the group count, then one point count per polygon, then every point as x,y
    // pairs. After the first loop, xy equals 1+group, where the first point pair begins.
    int group = mData[0];
    int xy = 1;
    int[] ncount = new int[group];
    for(int i=0; i<group; i++) {
      ncount[i] = mData[xy++];
    }

    if (wmfrecordmanager.isXOR()) {
      svgwriter.appendBody(svgwriter.createClipPathString());
    }
    svgwriter.appendBody("<path fill-rule=\"evenodd\" d=\"");

    for(int i=0; i<group; i++) {
      svgwriter.appendBody(" M"+xyToString(wmfcontext, mData[xy],mData[xy+1]));
      xy+=2;
      // The first point of each polygon was used as the move, so only count-1 line segments
      // follow, and Z closes back to that point.
      for(int j=0; j<ncount[i]-1; j++) {
        svgwriter.appendBody(" L"+xyToString(wmfcontext, mData[xy],mData[xy+1]));
        xy+=2;
      }
      svgwriter.appendBody(" Z");
    }//for i

    svgwriter.appendBody("\"/>");
    if (wmfrecordmanager.isXOR()) {
      svgwriter.appendBody("</clipPath>");
    }

  }//process
}
