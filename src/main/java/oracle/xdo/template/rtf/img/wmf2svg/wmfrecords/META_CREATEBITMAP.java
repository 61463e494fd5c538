package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFObject;

/**
 * Device dependent bitmaps are not drawn; the bitmap object only takes its slot.
 */
public class META_CREATEBITMAP extends WMFRecordHandler
{
  @Override
  public void process(SVGWriter output)
  {
    // takes a slot of the object table so the later object indexes stay in place
    super.getWMFRecordManager().addObject(new WMFObject(0x00FFFFFF, WMFObject.M_BITMAP));
  }
}
