/*
 * Turns a PDF TrueType font dictionary into a PCL soft font during construction. It reserves one
 * font ID from the shared fontList and writes commands that delete and select that ID. It then
 * either rasterizes the font through PCLBitmapFont or, when the AWT font could not be built,
 * defines a fixed-pitch default font under the same ID. Codes 0-255 are downloaded using the glyph
 * ID as the character code, so getCharcode returns its argument and getFontID returns the one
 * reserved ID, while getAdvanceWidth uses the PDF width table when one was found.
 */
package oracle.xdo.pdf2x.pdf2pcl.fonts;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import oracle.xdo.common.io.TmpOutputStream;
import oracle.xdo.common.log.Logger;
import oracle.xdo.pdf2x.common.fonts.AwtFontToShape;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFName;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFNumber;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFStream;

public class TrueTypeFontHandler implements PDFFontHandler {

  private TmpOutputStream mOut;
  private byte[] mCommand;

  private int mFontID = 0;

  protected float mSize = 0f;
  protected int mDPI = 600;

  /**
   * Keyed by Integer code, with Float values that getAdvanceWidth multiplies by the font size;
   * stays null when the PDF defines no width array.
   */
  private Hashtable mWidths; 

  // bitmap font version
  private PCLBitmapFont mBMF; 

  private static final String COURIER = "3";
  private static final String DEFAULTTYPEFACE = "3";
  private static final String DEFAULTSYMSET = "19U";
  private static final String DEFAULTFONTNAME = "Courier";
  private static final double DEFAULTFONTSIZE = 12.0;

  /**
   * The ID is taken before this handler is added to fontList, so with two fonts already listed it
   * is 32765 and the next font gets 32764. printFontDef runs in between and writes under that ID.
   */
  public TrueTypeFontHandler(TmpOutputStream out, 
                             PDFObject fontObj, float size, int dpi, 
                             java.util.Vector fontList)
    throws IOException
  {
    mOut = out;
    mSize = size;
    mDPI = dpi;

    /* register a font */
    mFontID = 32767 - fontList.size(); // font id must be unique 

    printFontDef(fontObj, size, dpi);

    fontList.add(this);
  }


  private void printFontDef(PDFObject font, float size, int dpi)
    throws IOException 
  {
    PDFObject fontDesc = font.get("/FontDescriptor", true);

    PDFName baseFont = (PDFName)(font.get("/BaseFont", true));
    String fontName = baseFont != null ? baseFont.toString() : null;

    PDFObject encoding = font.get("/Encoding", true);
    String encodingName = 
      (encoding instanceof PDFName) && (encoding != null) ?
      encoding.toString() : null;

    Font awtFont = null;
    try {
      awtFont = getAwtFont(font);
    }
    catch (FontFormatException ffe) {
      Logger.log(ffe);
    }

    mOut.write(0x1b);
    mOut.print("*c" + mFontID +     "d" +
               "2"     + "F");
               // delete the font with this ID

    mOut.write(0x1b);
    mOut.print("*c" + mFontID + "D");

    // awtFont stays null only when getAwtFont threw FontFormatException, which is logged above.
    if (awtFont != null) {
      // use the scalable font -> bitmap font
      AwtFontToShape ftos = new AwtFontToShape(awtFont);

      // Descriptor metrics are in thousandths of an em and are divided by 1000, so an Ascent of
      // 800 becomes 0.8.
      PDFNumber ascent = fontDesc != null ? (PDFNumber)fontDesc.get("/Ascent", true) : null;
      if (ascent != null) {
        ftos.setAscender((float)(ascent.getValue() / 1000.0));
      }

      PDFNumber descent = fontDesc != null ? (PDFNumber)(fontDesc.get("/Descent", true)) : null;
      if (ascent != null && descent != null) {
        // The line height is the full span, so an Ascent of 900 and a Descent of -200 give 1.1.
        float lineHeight = (float)(ascent.getValue() / 1000.0) - (float)(descent.getValue() / 1000.0);
        ftos.setLineHeight(lineHeight);
      }

      PDFNumber maxWidth = fontDesc != null ? (PDFNumber)fontDesc.get("/MaxWidth", true) : null;
      if (maxWidth != null) {
        ftos.setMaxAdvance((float)(maxWidth.getValue() / 1000.0));
      }

      PDFNumber xHeight = fontDesc != null ? (PDFNumber)fontDesc.get("/XHeight", true) : null;
      if (xHeight != null) {
        ftos.setXHeight((float)(xHeight.getValue() / 1000.0));
      }


      WidthArray wa = new WidthArray(font, "/Type1");
      if (wa != null && wa.isWidthArrayDefined()) {
        mWidths = wa.getWidthArray();
        // Codes with no width take the space (0x20) width if one exists. This sets only ftos, so
        // mWidths still lacks those codes and getAdvanceWidth falls back to its estimate for them.
        for (int i=0; i<256; i++) {
          Float val = (Float)(mWidths.get(new Integer(i)));
          if (val != null) {
            ftos.setAdvanceWidth(i, val);
          }
          else {
            val = (Float)(mWidths.get(new Integer(0x20))); // get blank width
            if (val != null) {
              ftos.setAdvanceWidth(i, val);
            }
          }
        }
      }

      // outputHeader and outputGlyph are called directly with this handler's ID rather than
      // through output, so no further IDs are taken from fontList. Glyphs whose shape is null are
      // skipped.
      mBMF = new PCLBitmapFont(ftos, size, dpi);


      mBMF.outputHeader(mOut, mFontID, fontName);

      // output glyphs 0x00 .. 0xff only
      for (int i=0; i<256; i++) {
        mBMF.outputGlyph(mOut, i, i);
      }

    }
    else {

      /* symbol set */
      mOut.write(0x1b);
      // The fallback definition sets symbol set 19U, fixed spacing, a pitch rounded up to two
      // decimals and typeface 3, then applies font control 6 to the current ID.
      mOut.print("(" + DEFAULTSYMSET);
 
      /* fixed spacing and pitch (characters per inch) */
      mOut.write(0x1b);
      mOut.print("(s" + "0p");
      double pitch = 10.000000000000002;
      mOut.print(Double.toString(Math.ceil(pitch * 100.0)/100.0) + "h");
 
      /* typeface */
      mOut.print(DEFAULTTYPEFACE + "T");
    
      /* assign the current font to the font ID */
      mOut.write(0x1b);
      mOut.print("*c6F");
    }

  }


  /**
   * An embedded /FontFile2 stream is read as TrueType. Otherwise the name is built from /BaseFont,
   * taking the text before the first comma minus its first character. For example,
   * "/Arial,BoldItalic" gives family "Arial" with BOLD and ITALIC, since both words appear after
   * index 0; the font is created at size 0.
   */
  private Font getAwtFont(PDFObject fontObj) throws IOException, FontFormatException {
    PDFObject fontDesc = fontObj.get("/FontDescriptor", true);
    String fontName = fontObj.get("/BaseFont", true).toString();

    Font awtFont = null;

    PDFStream ttfStream = null;
    if (fontDesc != null) {
      ttfStream = (PDFStream)(fontDesc.get("/FontFile2", true));
    }

    if (ttfStream != null) {
      InputStream in = ttfStream.getDecodedInputStream();
      awtFont = Font.createFont(Font.TRUETYPE_FONT, in);
      in.close();   
    }
    else {
      // The font is not embedded, so load it from the local fonts by name
      Logger.log("TrueType font is not embedded.", Logger.ERROR);
      Logger.log("Font obj=" + fontObj.getObjectNo() + " " + fontObj.getGenerationNo() +
                 " obj/BaseFont=" +  fontObj.get("/BaseFont", true).toString(),
                  Logger.ERROR);

      String awtName = "Times New Roman";
      int awtStyle = Font.PLAIN;
      if (fontName.indexOf("Bold") > 0) {
        awtStyle |= Font.BOLD;
      }
      if (fontName.indexOf("Oblique") > 0 || fontName.indexOf("Italic") > 0) {
        awtStyle |= Font.ITALIC;
      }
      awtName = (fontName.split(","))[0].substring(1);


      awtFont = new Font(awtName, awtStyle, 0);
    }

    return awtFont;
  }

  
  /* 
   * The glyph ID is used as the character code.
   */
  public int getCharcode(int glyphID) {
    return glyphID;
  }

  public int getFontID(int glyphID) {  
    return mFontID;
  }


  public boolean isScalable() { return false; }

  /**
   * A stored width of 0.5 at size 12 gives 6, and a missing code gives 12 * 0.6 = 7.2.
   */
  public float getAdvanceWidth(int charcode, float fontSize) {
    if (mWidths != null) {
      Float f = ((Float)(mWidths.get(new Integer(charcode))));
      if (f != null) {
        return f.floatValue() * fontSize; // scaled
      }
    }
    return fontSize * 0.6f; // estimate
  }


  public String getSymbolSet() {
    return null;
  }


  public boolean isFixedPitch() {
    return false;
  }

}
