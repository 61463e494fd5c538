/*
 * Adds a pen object with its style, width and color; a null pen (style 5) gets width 0 and the
 * transparent marker instead of the record's values.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFObject;

/**
 * Creates a pen: style, width (logical units) and color; the null pen draws nothing.
 */
public class META_CREATEPENINDIRECT extends WMFRecordHandler
{
  private static final int PS_NULL = 5;
  private static final int COLOR_TRANSPARENT = -0x2;

  @Override
  public void process(SVGWriter output)
  {
    final int style = mData[0];
    float width = 0;
    int color = COLOR_TRANSPARENT;
    if (style != PS_NULL)
    {
      // mData[2] is not read; the width comes from mData[1] alone.
      width = mData[1];
      color = toInt(mData[3], mData[4]);
    }
    WMFObject obj = new WMFObject(style, color, WMFObject.M_PEN);
    obj.setWidth(width);
    getWMFRecordManager().addObject(obj);
  }
}
