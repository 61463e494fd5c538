/*
 * Draws one image record into the SVG body, choosing the drawing by its raster operation. The
 * operation code and the destination rectangle come from fixed word positions in mData and are
 * mapped through the shared WMFContext. Black and white fills become plain rects, and pattern copy
 * becomes a rect after the writer's start call. The source-copy family embeds the words after word
 * 10 as a base64 data URI. The manager's XOR flag links two records: an XOR record inside Word Art
 * only sets the flag, and the next image this class draws while the flag is set is wrapped in the
 * current clip path and then clears it.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import java.io.ByteArrayOutputStream;

import oracle.xdo.common.encoding.Base64Util;
import oracle.xdo.common.log.Logger;
import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFContext;

/** DIB image, embedded as PNG when it can be converted, otherwise as raw DIB.
 */
public class META_STRETCHDIB extends WMFRecordHandler{
    public void process(SVGWriter h){
        WMFRecordManager recMgr = super.getWMFRecordManager();
        WMFContext ctx = recMgr.getWMFContext();
        // Raster operation built from two words, the high word in mData[1] and the low word in
        // mData[0]; e.g. 0x00CC and 0x0020 give 0x00CC0020 (SRCCOPY).
        int dwRop = (mData[1] << 16) | mData[0];
        // Destination rectangle: y, x, height and width come from words 9, 10, 7 and 8 and are
        // mapped to SVG units by the current context.
        float y = ctx.y(mData[9]);
        float x = ctx.x(mData[10]);
        float h0 = ctx.h(mData[7]);
        float w = ctx.w(mData[8]);
        switch(dwRop){
            // BLACKNESS(0x00000042), WHITENESS(0x00FF0062),
            case 0x00000042:
                h.appendBody("<rect stroke=\"none\" fill=\"#000000\" x=\""+x+"\" y=\""+y+"\" width=\""+w+"\" height=\""+h0+"\"/>");
                break;
            case 0x00FF0062:
                h.appendBody("<rect stroke=\"none\" fill=\"#FFFFFF\" x=\""+x+"\" y=\""+y+"\" width=\""+w+"\" height=\""+h0+"\"/>");
                break;
            // SRCPAINT, SRCAND and SRCCOPY fall through to the same embedding code as SRCINVERT,
            // so all four draw the bitmap unchanged.
            case 0x00EE0086:// SRCPAINT
            case 0x008800C6:// SRCAND
            case 0x00CC0020:// SRCCOPY
                // Purple Word Art needs XOR
            case 0x00660046:// SRCINVERT, xor
                // The first XOR record inside Word Art only arms the flag and draws nothing; the
                // following image record sees the flag, is clipped, and then clears it.
                if(0x00660046 == dwRop && recMgr.isWordArt() && !recMgr.isXOR()){
                    recMgr.setXOR(true);
                    break;
                }
                if(recMgr.isXOR()){
                    h.appendBody("<g clip-path=\"url(#"+h.getCurrentClipPath()+")\">");
                }
                try{
                    // Bitmap bytes start at word 11; each word is written low byte first,
                    // rebuilding little-endian byte order, e.g. 0x4D42 becomes 0x42 then 0x4D.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(mData.length*2);
                    for(int i=11;i<mData.length;i++){
                        baos.write(mData[i]&0xFF);
                        baos.write((mData[i]>>8)&0xFF);
                    }
                    byte[] arrBMP = baos.toByteArray();
                    byte[] arrPNG = SVGWriter.dib2png(arrBMP);
                    String imgType;
                    // A failed conversion is detected by identity: when dib2png returns the very
                    // array it was given, the raw DIB is embedded with type image/dib.
                    if(arrPNG == arrBMP){
                        imgType = "image/dib";
                    }else{
                        imgType = "image/png";
                        arrBMP = arrPNG;
                    }

                    h.appendBody("<image ");
                    h.appendBody("x=\""+x+"\" y=\""+y+"\" width=\""+w+"\" height=\""+h0+"\" xlink:href=\"data:"+
                        imgType+";base64,");
                    h.appendBody(Base64Util.encode(arrBMP));
                    h.appendBody("\"/>");
                }catch(Exception e){
                    // Ignored
                }
                // This runs even if encoding threw, because the catch above swallows the
                // exception, so a group opened above is closed and the flag reset.
                if(recMgr.isXOR()){
                    h.appendBody("</g>");
                    recMgr.setXOR(false);
                }
                break;
            // Pattern copy calls the writer's start with the context before a rect that carries no
            // fill or stroke of its own.
            case 0x00F00021: // PATCOPY
                h.start(ctx,true);
                h.appendBody("<rect x=\""+x+"\" y=\""+y+"\" width=\""+w+"\" height=\""+h0+"\"/>");
                break;
            // Any other raster operation is logged with its hex code and produces no output.
            default:
                Logger.log("Unsupported DIBBITBLT param: "+Integer.toHexString(dwRop),Logger.ERROR);
        }
    }
}
