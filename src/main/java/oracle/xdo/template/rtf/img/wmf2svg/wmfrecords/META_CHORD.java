/*
 * Draws a filled SVG path from the end point as a straight line to the start point, then the
 * elliptic arc from the start back to the end, so the path ends where it began.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFContext;

/**
 * An elliptic arc closed by the chord from its end point back to its start, filled.
 */
public class META_CHORD extends WMFRecordHandler
{
  @Override
  public void process(SVGWriter output)
  {
    final WMFContext ctx = getWMFRecordManager().getWMFContext();
    float xStart = ctx.x(mData[3]);
    float yStart = ctx.y(mData[2]);
    float xEnd = ctx.x(mData[1]);
    float yEnd = ctx.y(mData[0]);
    float xLeft = ctx.x(mData[7]);
    float yLeft = ctx.y(mData[6]);
    float xRight = ctx.x(mData[5]);
    float yRight = ctx.y(mData[4]);
    float rx = (xRight - xLeft) / 2;
    float ry = (yRight - yLeft) / 2;
    float cx = xLeft + rx;
    float cy = yLeft + ry;
    output.start(ctx, true);
    output.appendBody(output.createPathString("M", "", false));
    // Starting at the end point makes the straight segment the chord and lets the arc close the
    // shape.
    output.appendBody("" + xEnd + ' ' + yEnd + " L " + xStart + ' ' + yStart + ' ');
    float a = META_PIE.calculateAngle(xStart - cx, yStart - cy);
    float b = META_PIE.calculateAngle(xEnd - cx, yEnd - cy);
    a = a < 0 ? 360 + a : a;
    // Same choice as META_ARC: a sweep above 180 sets the large-arc flag to 1, with sweep flag 0
    // for the direction.
    float ang = b - a;
    ang = ang < 0 ? 360 + ang : ang;
    output.appendBody("A" + rx + ',' + ry + " 0 " + (ang > 180 ? 1 : 0) + ",0 " + xEnd + ',' + yEnd + "\"/>");
  }
}
