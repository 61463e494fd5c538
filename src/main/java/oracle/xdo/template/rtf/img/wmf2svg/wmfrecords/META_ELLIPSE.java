/*
 * Emits an SVG ellipse after start(ctx, true) for the box in words 0 to 3; the box is measured in
 * record units and only the centre and radii are mapped through WMFContext.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFContext;

public class META_ELLIPSE extends WMFRecordHandler
{
  @Override
  public void process(SVGWriter output)
  {
    final WMFContext ctx = super.getWMFRecordManager().getWMFContext();
    output.start(ctx, true);

    final float y2 = mData[0];
    final float x2 = mData[1];
    final float y = mData[2];
    final float x = mData[3];
    // Example: x = 10 and x2 = 30 give w = 20, rx = 10 and cx = 20.
    final float w = (x2>x)?(x2-x):(x-x2);
    final float h = (y2>y)?(y2-y):(y-y2);
    final float ry = h/2;
    final float rx = w/2;
    final float cx = x+(0.5f*w);
    final float cy = y+(0.5f*h);

    output.appendBody("<ellipse cx=\""+String.valueOf(ctx.x(cx))+"\" cy=\""+
      String.valueOf(ctx.y(cy))+"\" rx=\""+
      ctx.w(rx)+"\" ry=\""+
      ctx.h(ry)+"\"/>");
  }
}
