package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFObject;

/**
 * Creates a palette object; it takes its place in the object table.
 */
public class META_CREATEPALETTE extends WMFRecordHandler
{
  @Override
  public void process(SVGWriter output)
  {
    // isPalette is true for it; no palette entries are read.
    getWMFRecordManager().addObject(new WMFObject(0, WMFObject.M_PALETTE));
  }
}
