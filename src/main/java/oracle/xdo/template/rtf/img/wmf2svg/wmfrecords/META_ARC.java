package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFContext;

/**
 * An elliptic arc from the start to the end point, counter-clockwise, not filled.
 */
public class META_ARC extends WMFRecordHandler
{
  @Override
  public void process(SVGWriter output)
  {
    final WMFContext ctx = super.getWMFRecordManager().getWMFContext();
    final float xStart = ctx.x(mData[3]);
    final float yStart = ctx.y(mData[2]);
    final float xEnd = ctx.x(mData[1]);
    final float yEnd = ctx.y(mData[0]);
    final float xLeft = ctx.x(mData[7]);
    final float yLeft = ctx.y(mData[6]);
    final float rx = (ctx.x(mData[5]) - xLeft)/2;
    final float ry = (ctx.y(mData[4]) - yLeft)/2;
    final float cx = xLeft + rx;
    final float cy = yLeft + ry;
    output.start(ctx, false);
    output.appendBody(output.createPathString("M", "", false));
    output.appendBody(""+xStart+' '+yStart+' ');
    float a = META_PIE.calculateAngle(xStart - cx, yStart - cy);
    final float b = META_PIE.calculateAngle(xEnd - cx, yEnd - cy);
    if (a < 0)
      a = a + 360;
    float ang = b - a;
    if (ang < 0)
      ang = ang + 360;
    output.appendBody("A"+rx+','+ry+" 0 "+((ang>180.0)?1:0)+",0 "+xEnd+','+yEnd+"\"/>");
  }
}
