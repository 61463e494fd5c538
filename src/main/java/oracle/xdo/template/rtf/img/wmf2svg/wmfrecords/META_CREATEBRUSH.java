package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFObject;

/**
 * Creates a brush object (old metafiles); it fills white.
 */
public class META_CREATEBRUSH extends WMFRecordHandler
{
  @Override
  public void process(SVGWriter output)
  {
    // Still added so the object table positions match the handles the metafile uses.
    getWMFRecordManager().addObject(new WMFObject(0x00FFFFFF, WMFObject.M_BRUSH));
  }
}
