/*
 * Adds a clip object holding the region's bounds from mData[7] to mData[10], mapped through the
 * context; the rest of the record is not read.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFContext;
import oracle.xdo.template.rtf.img.wmf2svg.WMFObject;

/**
 * Creates a clip region object from the bounding box of the region.
 */
public class META_CREATEREGION extends WMFRecordHandler
{
  @Override
  public void process(SVGWriter output)
  {
    WMFContext ctx = getWMFRecordManager().getWMFContext();
    getWMFRecordManager().addObject(new WMFObject(ctx.x(mData[7]), ctx.y(mData[8]), ctx.x(mData[9]),
                                                  ctx.y(mData[10]), WMFObject.M_CLIP));
  }
}
