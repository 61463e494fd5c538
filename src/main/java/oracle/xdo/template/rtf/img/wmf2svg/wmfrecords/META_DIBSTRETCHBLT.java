/*
 * Turns a stretched bit-block-transfer record into SVG written directly with appendBody: black or
 * white rectangles, a plain rectangle for PatCopy, or a base64 image for the four source
 * operations. Its data has the same layout as the plain blit shifted by j words. WordArt XOR
 * handling through the manager works the same way: the first SrcInvert only sets the flag, and the
 * next image record clips itself and clears the flag.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import java.io.ByteArrayOutputStream;

import oracle.xdo.common.encoding.Base64Util;
import oracle.xdo.common.log.Logger;
import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFContext;

public class META_DIBSTRETCHBLT extends WMFRecordHandler
{
  @Override
  public void process(SVGWriter output)
  {
    final WMFRecordManager wrdman = super.getWMFRecordManager();
    final WMFContext ctx = wrdman.getWMFContext();
    // Offset past the raster code; with j = 2, y is read from word 8, x from word 9, h from word
    // 6, w from word 7, and pixel data starts at word 10.
    int j = 2;
    final int k = (mData[1] << 16)|mData[0];

    final float y   = super.getWMFRecordManager().getWMFContext().y(mData[6+j]);
    final float x   = super.getWMFRecordManager().getWMFContext().x(mData[7+j]);
    final float h   = super.getWMFRecordManager().getWMFContext().h(mData[4+j]);
    final float w   = super.getWMFRecordManager().getWMFContext().w(mData[5+j]);

    switch (k)
    {
      case 0x00000042:  //Blackness
      {
        output.appendBody("<rect stroke=\"none\" fill=\"#000000\" x=\"" + x + "\" y=\"" + y + "\" width=\"" + w + "\" height=\"" + h + "\"/>");
        break;
      }
      case 0x00660046:  //SrcInvert
      case 0x008800C6:  //SrcAnd
      case 0x00CC0020:  //SrcCopy
      case 0x00EE0086:  //SrcPaint
        {

          if ((k == 0x00660046 && wrdman.isWordArt() && !wrdman.isXOR()))
          {
            // WordArt: switch to XOR mode for the following records
            wrdman.setXOR(true);
            break;
          }

          if (wrdman.isXOR())
            output.appendBody("<g clip-path=\"url(#"+output.getCurrentClipPath()+")\">");


        try
        {
          final ByteArrayOutputStream baos = new ByteArrayOutputStream(mData.length*2);
          // Each word is split low byte first, so a word 0x1234 becomes the bytes 0x34, 0x12.
          for(int i=8+j; i<mData.length; i++)
          {
            baos.write(mData[i]&0xFF);
            baos.write((mData[i]>>8)&0xFF);
          }

          final byte[] b1 = baos.toByteArray();
          byte[] b3 = b1;
          final byte[] b2 = SVGWriter.dib2png(b1);
          String ct;

          // The code treats dib2png handing back the very same array as no conversion: the raw
          // bytes go out as image/dib, and any other result is embedded as image/png.
          if (b1 == b2)
            ct = "image/dib";
          else
          {
            ct = "image/png";
            b3 = b2;
          }
          output.appendBody("<image ");
          output.appendBody("x=\"" + x + "\" y=\"" + y + "\" width=\"" + w + "\" height=\"" + h + "\" xlink:href=\"data:" + ct + ";base64,");
          output.appendBody(Base64Util.encode(b3));
          output.appendBody("\"/>");
        }
        catch (Exception ex) {}

        if (wrdman.isXOR()) {output.appendBody("</g>"); wrdman.setXOR(false);}
        break;
      }
      case 0x00FF0062:  //Whiteness
      {
        output.appendBody("<rect stroke=\"none\" fill=\"#FFFFFF\" x=\"" + x + "\" y=\"" + y + "\" width=\"" + w + "\" height=\"" + h + "\"/>");
        break;
      }
      case 0x00F00021:  //PatCopy
      {
        output.start(ctx, true);
        output.appendBody("<rect x=\"" + x + "\" y=\"" + y + "\" width=\"" + w + "\" height=\"" + h + "\"/>");
        break;
      }


      default: Logger.log("Unsupported DIBBITBLT param: "+Integer.toHexString(k), Logger.ERROR);
    }
  }
}
