package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFContext;
import oracle.xdo.template.rtf.img.wmf2svg.WMFObject;

/**
 * Registers a clip region by its bounding box.
 */
public class META_CREATEREGION extends WMFRecordHandler
{
  @Override
  public void process(SVGWriter output)
  {
    final WMFRecordManager wrdman = super.getWMFRecordManager();
    final WMFContext ctx = wrdman.getWMFContext();
    wrdman.addObject(new WMFObject(ctx.x(mData[7]), ctx.y(mData[8]), ctx.x(mData[9]), ctx.y(mData[10]),
      WMFObject.M_CLIP));
  }
}
