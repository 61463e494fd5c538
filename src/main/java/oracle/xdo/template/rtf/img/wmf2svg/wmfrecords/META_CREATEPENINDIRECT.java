package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFContext;
import oracle.xdo.template.rtf.img.wmf2svg.WMFObject;

/**
 * Registers a pen: style, width and color; the null pen is transparent.
 */
public class META_CREATEPENINDIRECT extends WMFRecordHandler
{
  private static final int PS_NULL = 5;

  @Override
  public void process(SVGWriter output)
  {
    final int style = mData[0];
    float width = 0;
    int color = WMFContext.COLOR_TRANSPARENT;
    if (style != PS_NULL)
    {
      width = mData[1];
      color = toInt(mData[3], mData[4]);
    }
    final WMFObject obj = new WMFObject(style, color, WMFObject.M_PEN);
    obj.setWidth(width);
    super.getWMFRecordManager().addObject(obj);
  }
}
