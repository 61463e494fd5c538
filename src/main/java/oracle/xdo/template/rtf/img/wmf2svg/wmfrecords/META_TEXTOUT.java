/*
 * Draws one text record as SVG text through SVGWriter.textout. It reads the character count, the
 * packed single-byte string, and the y and x words that follow it. The point is mapped through the
 * shared WMFContext, and the font, orientation, underline and colour come from the context's
 * selected font object. When the writer has a property provider, a PDF font's metrics supply the
 * width and the underline values, and they can move y for top alignment. Otherwise only the
 * underline values are estimated from the height, and right or centre alignment then moves x by
 * the measured width.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.common.font.Font;
import oracle.xdo.common.font.FontMetrics;
import oracle.xdo.template.rtf.basic.RTFText;
import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFContext;
import oracle.xdo.template.rtf.img.wmf2svg.WMFFont;
import oracle.xdo.template.rtf.img.wmf2svg.WMFObject;

public class META_TEXTOUT extends WMFRecordHandler{
    public void process(SVGWriter h){

        WMFRecordManager recMgr = super.getWMFRecordManager();
        WMFContext ctx = recMgr.getWMFContext();

        int nChar;
        float textWidth = 0;
        float textHeight = 0;
        int idx = 0;
        // Word 0 is the character count; the string bytes start at word 1, two characters per
        // word.
        nChar = mData[idx++];
        // the string occupies (nChar+1)/2 words after the count, followed by y and x
        int offset = (nChar+1)/2+2;

        // For nChar 5 the string fills words 1 to 3, so offset is 5: y is read from word 4 and x
        // from word 5.
        float y = ctx.y(mData[offset-1]);
        float x = ctx.x(mData[offset]);
        float pdfTextWidth = 0;
        float pdfUnderlinePosition = 0;
        float pdfUnderlineThickness = 0;
        float pdfAscent = 0;
        float pdfDescent = 0;
        float pdfTextHeight = 0;

        byte[] bytes = new byte[nChar];
        int iword = 0;
        int chindex = 0;

        // Unpacks the low byte and then the high byte of each word and stops after nChar bytes, so
        // for an odd count the last word's high byte is skipped; nChar 0 leaves an empty string.
        while(chindex < nChar){
          bytes[chindex++] = (byte) (mData[idx + iword] & 0xFF);
          if (chindex >= nChar) break;
          bytes[chindex++] = (byte) ((mData[idx + iword] >> 8) & 0xFF);
          if (chindex >= nChar) break;
          iword++;
        }

        // This platform-charset string is used only to measure the width; the emitted text comes
        // from encodeString on the same bytes.
        String s = new String(bytes);

        // 当前字体
        WMFObject fontObj = ctx.getFontDecObj();
        WMFFont font = fontObj.getFont();

        // The orientation value is divided by ten, e.g. 900 becomes 90.0.
        float orient = fontObj.getOrient()/10.0f;

        // 字体大小
        textHeight = ctx.h(font.getHeight());

        // 获取显示字符串宽度
        if(null!=h.getPropertyProvider()){
            // Looks up the PDF font matching the WMF font's name and style at the mapped height,
            // then measures the string with it.
            RTFText tmp = new RTFText("",font.getName(),textHeight,font.getStyle());
            Font pdfFont = h.getPropertyProvider().getPDFFont(tmp);
            FontMetrics fm = pdfFont.getMetrics(s);

            pdfTextWidth = fm.mWidth;
            pdfTextHeight = fm.mHeight;
            pdfUnderlinePosition = fm.mUnderlineOffset;
            pdfUnderlineThickness = fm.mUnderlineThickness;

            // neither bottom nor baseline alignment
            if((ctx.getTextAlign() & 0x18) == 0){
                pdfAscent = fm.mAscent;
                pdfDescent = fm.mDescent;
                // Moves the anchor from the top of the text down by ascent plus descent.
                y += pdfAscent+pdfDescent;
            }
        }else{
            // Without a provider only the underline values are estimated, e.g. height 20 gives
            // offset 2.0 and thickness 0.8; the width stays 0, so the alignment below leaves x
            // unchanged.
            pdfUnderlinePosition = textHeight/10.0f;
            pdfUnderlineThickness = textHeight/25.0f;
        }
        textWidth = pdfTextWidth;
        textHeight = pdfTextHeight;

        // 文本对齐
        switch(ctx.getTextAlign() & 0x07){
            // The low three alignment bits select the case: 2 shifts x left by the full width and
            // 6 by half of it, e.g. width 40 moves x by 40 or 20; any other value keeps x.
            case 2:// right
                x -= textWidth;
                break;
            case 6:// center
                x -= textWidth/2;
                break;
            default:
                break;

        }

        // Passes the escaped form of the bytes from encodeString rather than the measured string
        // s.
        h.textout(fontObj.getUnderline(),fontObj.getColor(),ctx,encodeString(bytes),
                  x,
                  y,
                  pdfUnderlinePosition,
                  textWidth,
                  pdfUnderlineThickness,
                  orient);

    }
}
