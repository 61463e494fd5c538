package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFObject;

/**
 * Registers a palette object; palettes do not change the colors written.
 */
public class META_CREATEPALETTE extends WMFRecordHandler
{
  @Override
  public void process(SVGWriter output)
  {
    super.getWMFRecordManager().addObject(new WMFObject(0, WMFObject.M_PALETTE));
  }
}
