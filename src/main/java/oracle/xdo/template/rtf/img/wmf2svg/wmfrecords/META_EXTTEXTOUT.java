/*
 * Draws a text record: decodes the string bytes from the data words, measures them with the
 * writer's property provider when one exists, aligns the x position, and hands the result to
 * SVGWriter.textout. The font object read from WMFContext supplies height, name, style, colour,
 * underline and orientation, all set by earlier records.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.common.font.Font;
import oracle.xdo.common.font.FontMetrics;
import oracle.xdo.template.rtf.basic.RTFText;
import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFContext;
import oracle.xdo.template.rtf.img.wmf2svg.WMFFont;
import oracle.xdo.template.rtf.img.wmf2svg.WMFObject;

public class META_EXTTEXTOUT extends WMFRecordHandler
{
  @Override
  public void process(SVGWriter output)
  {
    float x2 = 0f;
    float y2 = 0f;
    float w = 0f;
    float h = 0f;
    final int i;
    final int n;
    int j;
    final WMFContext ctx = super.getWMFRecordManager().getWMFContext();
    // Word index where the text starts: 4 normally, 8 when a rectangle is present in words 4 to 7.
    int flag = 0x04;

    float y = ctx.y(mData[0]);
    float x = ctx.x(mData[1]);
    x2 = x;
    y2 = y;

    n = mData[3];

    if (n>0 && mData.length > 7)
    {
      x2 = ctx.x(mData[4]);
      y2 = ctx.y(mData[5]);
      w = ctx.w(mData[6]-mData[4]);
      h = ctx.h(mData[7]-mData[5]);
      flag = flag + 4;
    }

    // Byte count is mData[2] clamped to what the remaining words hold; 10 words with text from
    // index 4 hold 12 bytes, so a count of 5 reads words 4 and 5 and the low byte of word 6.
    i = Math.max(0, Math.min((int)mData[2], (mData.length - flag) * 2));

    final byte[] buffer = new byte[i];
    int k = 0;
    int t = flag;
    j = t;

    while (k<buffer.length)
    {
      buffer[k++] = (byte)(mData[j]&0xFF);
      if (k>=i)
        break;
      buffer[k++] = (byte)((mData[j]>>8)&0xFF);
      if (k>=i)
        break;
      j++;
    }

    final String s1 = new String(buffer);

    final WMFObject obj = ctx.getFontDecObj();
    final WMFFont f = obj.getFont();
    // The orientation is divided by 10 before use, so 900 becomes 90.
    final float orient = obj.getOrient()/10f;
    h = ctx.h(f.getHeight());
    float tl = 0f;
    float th = 0f;
    float uo = 0f;
    float ut = 0f;

    if (output.getPropertyProvider() != null)
    {
      final Font pdffont = output.getPropertyProvider().getPDFFont(new RTFText("", f.getName(), h, f.getStyle()));
      FontMetrics metrics = pdffont.getMetrics(s1);
      tl = metrics.mWidth;
      th = metrics.mHeight;
      uo = metrics.mUnderlineOffset;
      ut = metrics.mUnderlineThickness;
      if ((ctx.getTextAlign() & 0x18) == 0)
        y = y+ metrics.mAscent+metrics.mDescent;
    }
    else
    {
        // Without font metrics, underline offset (below the baseline) and thickness are estimated from the font height.
        uo = h/10;
        ut = h/25;
    }

      switch (ctx.getTextAlign() & 0x07)
      {
        case 0x02:  // Right
          x -= tl;
          break;
        case 0x06: x -= (tl/2); // Center
          break;
      }



      output.textout(obj.getUnderline(), obj.getColor(), ctx,
        encodeString(buffer), x, y, uo, tl, ut, orient);
  }
}
