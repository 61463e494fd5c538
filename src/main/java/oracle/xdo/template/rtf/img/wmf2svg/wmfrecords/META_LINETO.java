/*
 * Appends a line segment to the point in words 1 and 0 mapped through WMFContext, then replaces
 * the writer's stored move string with M at that same point, the state MOVETO also sets.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFContext;

public class META_LINETO extends WMFRecordHandler
{
  public float getX() {return mData[1];}
  public float getY() {return mData[0];}

  @Override
  public void process(SVGWriter output)
  {
  final WMFRecordManager wrdman = super.getWMFRecordManager();
  final WMFContext ctx = wrdman.getWMFContext();

  output.start(ctx, false);

  final float x = getX();
  final float y = getY(); 
  final String s1 = ""+ctx.x(x)+","+ctx.y(y);
  output.appendBody( output.createPathString("L", s1, true) );
  output.resetMoveString();
  output.appendMoveString("M"+s1);
  }
}
