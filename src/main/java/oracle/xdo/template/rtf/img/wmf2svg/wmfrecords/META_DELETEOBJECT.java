package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;

/**
 * Frees a slot of the object table.
 */
public class META_DELETEOBJECT extends WMFRecordHandler
{
  @Override
  public void process(SVGWriter output)
  {
    final WMFRecordManager wrdman = super.getWMFRecordManager();
    if (mData[0] >= 0 && wrdman.getObject(mData[0]) != null)
      wrdman.delObject(mData[0]);
  }
}
