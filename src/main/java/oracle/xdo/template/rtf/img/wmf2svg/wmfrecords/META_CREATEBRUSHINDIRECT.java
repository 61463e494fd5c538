/*
 * Adds one brush to the object table, chosen by the style in mData[0]; only the hatched style also
 * writes an SVG pattern.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.common.log.Logger;
import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFObject;

/**
 * Creates a brush: solid (style 0), hollow (1), hatched (2, drawn as a pattern) or other styles
 * (filled gray).
 */
public class META_CREATEBRUSHINDIRECT extends WMFRecordHandler
{
  /**
   * The same value META_CREATEPENINDIRECT gives a null pen.
   */
  private static final int COLOR_TRANSPARENT = -0x2;

  @Override
  public void process(SVGWriter output)
  {
    WMFRecordManager mgr = getWMFRecordManager();
    switch (mData[0])
    {
      case 0:
        mgr.addObject(new WMFObject(toInt(mData[1], mData[2]), WMFObject.M_BRUSH));
        break;
      case 1:
        mgr.addObject(new WMFObject(COLOR_TRANSPARENT, WMFObject.M_BRUSH));
        break;
      case 2:
      {
        // The id is taken first so that the object and the SVG pattern written below carry the
        // same id.
        final String patid = output.getNextPatternID();
        // The hatch index is mData[3]; the background is the context's back color at this moment.
        WMFObject obj = new WMFObject(mData[3], toInt(mData[1], mData[2]), mgr.getWMFContext().getBackColor(),
                                      WMFObject.M_BRUSH, patid);
        mgr.addObject(obj);
        output.createPatternByIntArray(obj.getBrush(), patid);
        break;
      }
      case 3:
      case 4:
      case 5:
        mgr.addObject(new WMFObject(8421504, WMFObject.M_BRUSH));
        break;
      default:
        // No object is added for an unknown style.
        Logger.log("Unsupported CREATEBRUSHINDIRECT found: 0x" + Integer.toHexString(mData[0]), Logger.ERROR);
        break;
    }
  }
}
