package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFObject;

/**
 * Brush from a device dependent bitmap: drawn as a gray brush.
 */
public class META_CREATEBRUSH extends WMFRecordHandler
{
  @Override
  public void process(SVGWriter output)
  {
    // takes a slot of the object table so the later object indexes stay in place
    super.getWMFRecordManager().addObject(new WMFObject(8421504, WMFObject.M_BRUSH));
  }
}
