/*
 * Records a new current point by replacing the writer's stored move string with M and the point
 * mapped through WMFContext; nothing is appended to the body.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFContext;

public class META_MOVETO extends WMFRecordHandler
{
  public float getX() {return mData[1];}
  public float getY() {return mData[0];}

  @Override
  public void process(SVGWriter output)
  {
    final float x = getX();
    final float y = getY();

    final WMFContext ctx = super.getWMFRecordManager().getWMFContext();
    final String s1 = ""+ctx.x(x)+","+ctx.y(y);

    output.resetMoveString();
    output.appendMoveString("M"+s1);
  }
}
