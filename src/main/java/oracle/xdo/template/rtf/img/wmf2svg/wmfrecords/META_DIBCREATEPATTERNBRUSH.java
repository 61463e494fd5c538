/*
 * Defines an SVG pattern from the whole record data under a fresh pattern id, then registers that
 * id, wrapped in a WMFObject built with the value 2, in the record manager's object table.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFObject;

public class META_DIBCREATEPATTERNBRUSH extends WMFRecordHandler
{
  @Override
  public void process(SVGWriter output)
  {
    final String patid = output.getNextPatternID();
    output.createPatternByParam(mData, patid);
    final WMFObject obj = new WMFObject(patid, 2);
    final WMFRecordManager wrdman = super.getWMFRecordManager();
    wrdman.addObject(obj);
  }
}
