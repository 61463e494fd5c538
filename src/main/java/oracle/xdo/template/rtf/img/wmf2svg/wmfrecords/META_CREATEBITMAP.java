package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFObject;

/**
 * Creates a bitmap object; it takes its place in the object table, the bitmap is not drawn.
 */
public class META_CREATEBITMAP extends WMFRecordHandler
{
  @Override
  public void process(SVGWriter output)
  {
    // Added even though nothing is drawn, so the handles of later objects match their table
    // positions.
    getWMFRecordManager().addObject(new WMFObject(0x00FFFFFF, WMFObject.M_BITMAP));
  }
}
