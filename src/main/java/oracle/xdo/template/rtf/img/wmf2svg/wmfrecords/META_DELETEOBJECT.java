package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;

/**
 * Frees the object table entry of the handle in mData[0].
 */
public class META_DELETEOBJECT extends WMFRecordHandler
{
  @Override
  public void process(SVGWriter output)
  {
    WMFRecordManager mgr = getWMFRecordManager();
    int index = mData[0];
    // Negative or empty handles are ignored, so deleting the same handle twice does nothing.
    if (index >= 0 && mgr.getObject(index) != null)
      mgr.delObject(index);
  }
}
