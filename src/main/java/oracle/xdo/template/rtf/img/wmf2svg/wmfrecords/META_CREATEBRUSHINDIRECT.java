package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.common.log.Logger;
import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFContext;
import oracle.xdo.template.rtf.img.wmf2svg.WMFObject;

/**
 * Registers a brush: solid, hollow (transparent), hatched (an 8x8 pattern) or, for the
 * bitmap styles, gray.
 */
public class META_CREATEBRUSHINDIRECT extends WMFRecordHandler
{
  @Override
  public void process(SVGWriter output)
  {
    final WMFRecordManager wrdman = super.getWMFRecordManager();
    switch (mData[0])
    {
      case 0:
        wrdman.addObject(new WMFObject(toInt(mData[1], mData[2]), WMFObject.M_BRUSH));
        break;
      case 1:
        wrdman.addObject(new WMFObject(WMFContext.COLOR_TRANSPARENT, WMFObject.M_BRUSH));
        break;
      case 2:
      {
        final String patid = output.getNextPatternID();
        final WMFObject obj = new WMFObject(mData[3], toInt(mData[1], mData[2]),
          wrdman.getWMFContext().getBackColor(), WMFObject.M_BRUSH, patid);
        wrdman.addObject(obj);
        output.createPatternByIntArray(obj.getBrush(), patid);
        break;
      }
      case 3:
      case 4:
      case 5:
        wrdman.addObject(new WMFObject(8421504, WMFObject.M_BRUSH));
        break;
      default:
        Logger.log("Unsupported CREATEBRUSHINDIRECT found: 0x"+Integer.toHexString(mData[0]), 5);
    }
  }
}
