/*
 * Fills a rectangle for the PatCopy raster operation after start(ctx, true), with position and
 * size taken from words 5 down to 2 through WMFContext. Any other operation code is logged at
 * ERROR level with the mapped rectangle and the code in hex, and nothing is drawn.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.common.log.Logger;
import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFContext;

public class META_PATBLT extends WMFRecordHandler
{
  @Override
  public void process(SVGWriter output)
  {
    final WMFRecordManager wrdman = super.getWMFRecordManager();
    final WMFContext ctx = wrdman.getWMFContext();

    // mData[5] goes through ctx.x into x and mData[4] through ctx.y into y.
    float x   = ctx.x(mData[5]);
    float y   = ctx.y(mData[4]);
    final float w = ctx.w(mData[3]);
    final float h = ctx.h(mData[2]);

    int k = (mData[1] << 16)|mData[0];

    switch (k)
    {
      case 0x00f00021:  //PatCopy
        output.start(ctx, true);
        output.appendBody("<rect x=\"" + x + "\" y=\"" + y + "\" width=\"" + w + "\" height=\"" + h + "\"/>");
        break;
      default: Logger.log("Unsupported PATBLT Operation: ("+x+","+y+")("+w+"x"+h+"): "+Integer.toHexString(k), Logger.ERROR);
    }
  }

}
