/*
 * Writes an SVG elliptical arc path: the bounding box comes from words 4 to 7, and the arc runs
 * from the point in words 3 and 2 to the point in words 1 and 0. Each point's offset from the box
 * centre becomes an angle, and their difference picks the large-arc flag.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFContext;

public class META_PIE extends WMFRecordHandler
{
  /**
   * For non-zero input the result lies in (0, 360]: dx = 1, dy = 0 gives 360; dx = 1, dy = -1
   * gives 45; dx = -1, dy = 0 gives 180; dx = dy = 0 gives NaN.
   */
  protected static final float calculateAngle(float dx, float dy)
  {
    float val = -(float)(Math.atan((double)dy/dx)*(180d / Math.PI));

    if (dx<0)
      val = val + 180;
    else
      if (dy>=0)
        val = val + 360;
    return val;
  }

  @Override
  public void process(SVGWriter output)
  {
    final WMFRecordManager wrdman = super.getWMFRecordManager();
    final WMFContext ctx = wrdman.getWMFContext();

    final float x3, y3;
    final float x2, y2, x, y;

    x = ctx.x(mData[3]);
    y = ctx.y(mData[2]);
    x2 = ctx.x(mData[1]);
    y2 = ctx.y(mData[0]);
    x3 = ctx.x(mData[7]);
    y3 = ctx.y(mData[6]);

    final float w = ctx.x(mData[5]);
    final float h = ctx.y(mData[4]);

    final float rx = (w - x3) /2;
    final float ry = (h - y3) / 2;
    final float cx = x3 + rx;
    final float cy = y3 + ry;

    output.start(ctx, false);
    output.appendBody( output.createPathString("M", "", false) );
    output.appendBody(""+x+' '+y+' ');

    float a = calculateAngle(x-cx, y-cy);
    final float b = calculateAngle(x2-cx, y2-cy);

    if (a<0)
      a = a + 360;

    float ang = b - a;
    if (ang<0)
      ang = ang + 360;

    output.appendBody("A"+rx+','+ry+" 0 "+((ang>180.0)?1:0)+",0 "+x2+','+y2+"\"/>"); 
  }
}
