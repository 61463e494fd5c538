/*
 * Turns the record words into a WMFFont wrapped in a font object: the height sign is dropped,
 * mData[5] holds italic in its low byte and underline in its high byte, and the orientation falls
 * back to mData[3] when the escapement is zero.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFFont;
import oracle.xdo.template.rtf.img.wmf2svg.WMFObject;

/**
 * Creates a font: height, escapement (or orientation), weight (bold above 500), italic,
 * underline and face name.
 */
public class META_CREATEFONTINDIRECT extends WMFRecordHandler
{
  @Override
  public void process(SVGWriter output)
  {
    int fh = mData[0] < 0 ? -mData[0] : mData[0];
    int ec = mData[2];
    int or = mData[3];
    int wt = mData[4];
    int it = mData[5];
    byte[] ba = new byte[80];
    int totalLength = 0;
    // Each int holds two name bytes, low byte first; reading stops at the first zero byte, or
    // after 40 ints (80 bytes).
    for (int i = 0; i < mData.length - 9 && 2 * i + 1 < ba.length; i++)
    {
      ba[2 * i] = (byte) (mData[i + 9] & 0xff);
      if (ba[2 * i] == 0)
        break;
      ++totalLength;
      ba[2 * i + 1] = (byte) ((mData[i + 9] >> 8) & 0xff);
      if (ba[2 * i + 1] == 0)
        break;
      ++totalLength;
    }
    String name = new String(ba, 0, totalLength);
    getWMFRecordManager().addObject(
      new WMFObject(new WMFFont(name, (wt > 500 ? WMFFont.STYLE_BOLD : 0) | ((it & 0x00ff) > 0 ? WMFFont.STYLE_ITALIC : 0), fh),
                    (it >> 8) & 0x00ff, ec != 0 ? ec : or));
  }
}
