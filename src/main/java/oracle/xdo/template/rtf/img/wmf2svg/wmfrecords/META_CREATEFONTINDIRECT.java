package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFObject;
import oracle.xdo.template.rtf.img.wmf2svg.WMFFont;

/**
 * Registers a font: height, weight (bold above 500), italic, underline, escapement and
 * face name.
 */
public class META_CREATEFONTINDIRECT extends WMFRecordHandler
{
  @Override
  public void process(SVGWriter output)
  {
    final int fh = mData[0] < 0 ? -mData[0] : mData[0];
    final int ec = mData[2];
    final int or = mData[3];
    final int wt = mData[4];
    final int it = mData[5];
    // the face name is a zero-ended string of bytes after the nine words of font settings
    final byte[] ba = new byte[Math.max(0, 2*(mData.length-9))];
    int totalLength = 0;
    for (int i=0; i<mData.length-9; i++)
    {
      ba[2*i] = (byte)(mData[i+9]&0xff);
      if (ba[2*i] == 0)
        break;
      ++ totalLength;
      ba[2*i+1] = (byte)((mData[i+9]>>8)&0xff);
      if (ba[2*i+1] == 0)
        break;
      ++ totalLength;
    }
    final WMFFont font = new WMFFont(new String(ba, 0, totalLength),
      (wt > 500 ? WMFFont.STYLE_BOLD : 0) | ((it&0x00ff) > 0 ? WMFFont.STYLE_ITALIC : 0), fh);
    super.getWMFRecordManager().addObject(new WMFObject(font, (it>>8)&0x00ff, (ec != 0) ? ec : or));
  }
}
