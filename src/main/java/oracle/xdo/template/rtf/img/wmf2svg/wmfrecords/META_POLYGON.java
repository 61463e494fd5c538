/*
 * Writes a closed SVG path through the polygon's points after start(ctx, true), ending with a line
 * back to the first point; while the manager's XOR flag is set, the path sits between
 * createClipPathString and a closing clipPath tag.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFContext;

public class META_POLYGON extends WMFRecordHandler
{
  private static String xyToString(WMFContext ctx, float x, float y)
  {
    StringBuffer sb = new StringBuffer(20);
    sb.append( String.valueOf(ctx.x(x))+','+String.valueOf(ctx.y(y)) );
    return sb.toString();
  }

  @Override
  public void process(SVGWriter output)
  {
    final WMFRecordManager wrdman = super.getWMFRecordManager();
    final WMFContext ctx = wrdman.getWMFContext();
    output.start(ctx, true);

    // The point count is clamped to the coordinate pairs present, so 7 words with a count of 5
    // give n = 3.
    final int       n = Math.min((int)mData[0], (mData.length - 1) / 2);
    final String   startpoint = xyToString(ctx, mData[1], mData[2]);

    if (wrdman.isXOR())
      output.appendBody( output.createClipPathString() );

    output.appendBody( output.createPathString("M", startpoint, false) );

    int k = 3;
    for(int i=0; i<(n-1); i++)
    {
      output.appendBody(" L"+xyToString(ctx, mData[k], mData[k+1]));
      k = k + 2;
    }

    output.appendBody(" L"+startpoint);
    output.appendBody("\"/>");
    if (wrdman.isXOR())
      output.appendBody("</clipPath>");
  }
}
