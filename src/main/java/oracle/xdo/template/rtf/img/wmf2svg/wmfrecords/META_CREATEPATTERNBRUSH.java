package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFObject;

/**
 * Creates a brush from a device-dependent bitmap; it fills gray.
 */
public class META_CREATEPATTERNBRUSH extends WMFRecordHandler
{
  @Override
  public void process(SVGWriter output)
  {
    // The bitmap is not read; every pattern brush gets the same gray.
    getWMFRecordManager().addObject(new WMFObject(8421504, WMFObject.M_BRUSH));
  }
}
