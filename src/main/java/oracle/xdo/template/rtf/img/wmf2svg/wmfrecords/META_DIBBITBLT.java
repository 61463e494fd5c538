/*
 * Turns a bit-block-transfer record into SVG: black or white rectangles, a plain rectangle after
 * start(ctx, true) for PatCopy, or a base64 image built from the pixel words starting at word 9
 * for the four source operations. Position and size from words 5 to 8 go through the manager's
 * WMFContext. The manager's XOR flag ties this to WordArt handling: a first SrcInvert only sets
 * it, and the next image record clips itself and clears it.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import java.io.ByteArrayOutputStream;

import oracle.xdo.common.encoding.Base64Util;
import oracle.xdo.common.log.Logger;
import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFContext;

public class META_DIBBITBLT extends WMFRecordHandler
{
  public float getX() {return mData[7];}
  public float getY() {return mData[8];}
  public float getW() {return mData[6];}
  public float getH() {return mData[5];}

  @Override
  public void process(SVGWriter output)
  {
    final WMFRecordManager wrdman = super.getWMFRecordManager();
    final WMFContext ctx = wrdman.getWMFContext();
    // Raster operation code with mData[1] as the high word and mData[0] as the low word, so 0x00CC
    // and 0x0020 give 0x00CC0020.
    final int k = (mData[1] << 16)|mData[0];

    // getX's value goes through ctx.y and getY's through ctx.x, so y comes from word 7 and x from
    // word 8.
    final float y   = ctx.y(getX());
    final float x   = ctx.x(getY());
    final float h   = ctx.h(getH());
    final float w   = ctx.w(getW());

    switch (k)
    {
      case 0x00000042:  //Blackness
      {
        output.writeRect(x, y, w, h, "none", "#000000");
        break;
      }
      case 0x00660046:  //SrcInvert
      case 0x008800C6:  //SrcAnd
      case 0x00CC0020:  //SrcCopy
      case 0x00EE0086:  //SrcPaint
      {
        if (k == 0x00660046 && wrdman.isWordArt() && !wrdman.isXOR())
        {
          wrdman.setXOR(true);
          break;
        }

        if (wrdman.isXOR())
          output.appendBody("<g clip-path=\"url(#"+output.getCurrentClipPath()+")\">");


        try
        {
          final ByteArrayOutputStream baos = new ByteArrayOutputStream(mData.length*2);
          for(int i=9; i<mData.length; i++)
          {
            baos.write(mData[i]&0xFF);
            baos.write((mData[i]>>8)&0xFF);
          }

          final byte[]   b1 = baos.toByteArray();
          final byte[]   b2 = SVGWriter.dib2png(b1);
          final String  ct =  (b1 == b2)?"image/dib":"image/png";
          final byte[]   b3 = (b1 == b2)?b1        :b2;

          output.writeImage(x, y, w, h, ct, Base64Util.encode(b3));
        }
        catch (Exception ex) {}

        if (wrdman.isXOR()) {output.appendBody("</g>"); wrdman.setXOR(false);}
        break;
      }
      case 0x00FF0062:  //Whiteness
      {
        output.writeRect(x, y, w, h, "none", "#FFFFFF");
        break;
      }
      case 0x00F00021:  //PatCopy
      {
        output.start(ctx, true);
        output.writeRect(x, y, w, h);
        break;
      }
      default: Logger.log("Unsupported DIBBITBLT param: "+Integer.toHexString(k), Logger.ERROR);
    }
  }
}
