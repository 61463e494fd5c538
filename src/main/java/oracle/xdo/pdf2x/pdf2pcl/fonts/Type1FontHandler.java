/*
 * Builds a PCL font for a PDF Type 1 font and writes its setup to the output stream inside the
 * constructor. An embedded program, either FontFile or a FontFile3 CFF program converted to Type
 * 1, is loaded as an AWT font. It is adjusted with the descriptor metrics and /Widths, then
 * downloaded as a bitmap font with glyphs for codes 0 to 255. Otherwise a built-in font is
 * selected from the font mapping attributes and assigned to the font ID. The getters then report
 * that ID, the widths, the symbol set and the pitch, and glyph IDs serve directly as character
 * codes.
 */
package oracle.xdo.pdf2x.pdf2pcl.fonts;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo.common.io.TmpOutputStream;
import oracle.xdo.common.log.Logger;
import oracle.xdo.pdf2x.common.fonts.AwtFontToShape;
import oracle.xdo.pdf2x.common.fonts.CFFFToType1;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFNumber;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFStream;

/**
 * Downloads an embedded Type 1 font (FontFile, or a CFF FontFile3) as a PCL bitmap soft font. A font that is not
 * embedded is assigned a PCL built-in font: the one its name maps to in the font mapping, or a
 * fixed-pitch Courier.
 */
public class Type1FontHandler implements PDFFontHandler {

  private static final String DEFAULTTYPEFACE = "3";
  private static final String DEFAULTSYMSET = "19U";

  private int mFontID;
  private Hashtable mWidths;
  private boolean mBuiltIn = false;
  private String mSymbolSet = null;
  private boolean mFixedPitch = false;

  public Type1FontHandler(TmpOutputStream out,
                          PDFObject fontObj, float size, int dpi,
                          Vector fontList,
                          Hashtable<String,Hashtable<String,String>> fontMappings)
    throws IOException
  {
    // IDs count down from 32767 by the fonts already listed, so with two in fontList this one gets
    // 32765. The constructor adds this handler to the list at its end.
    mFontID = 32767 - fontList.size(); // font id must be unique
    PDFObject baseFont = fontObj.get("/BaseFont", true);
    String fontName = baseFont != null ? baseFont.toString() : null;

    WidthArray wa = new WidthArray(fontObj, "/Type1");
    if (wa.isWidthArrayDefined()) {
      mWidths = wa.getWidthArray();
    }

    PDFObject fontDesc = fontObj.get("/FontDescriptor", true);
    // When the descriptor has both entries, FontFile is used and FontFile3 is ignored.
    PDFStream fontFile = fontDesc != null ? (PDFStream)fontDesc.get("/FontFile", true) : null;
    PDFStream fontFile3 = fontDesc != null ? (PDFStream)fontDesc.get("/FontFile3", true) : null;
    Font awtFont = null;
    try {
      if (fontFile != null) {
        awtFont = Font.createFont(Font.TYPE1_FONT, fontFile.getDecodedInputStream());
      } else if (fontFile3 != null) {
        // a CFF (Type1C) program, drawn through the codes of its own encoding
        byte[] t1 = new CFFFToType1(fontFile3).convertToType1ByEncoding();
        awtFont = Font.createFont(Font.TYPE1_FONT, new ByteArrayInputStream(t1));
      }
    } catch (FontFormatException ffe) {
      // A program AWT cannot read leaves awtFont null, so the font falls back to a built-in font.
      Logger.log(ffe);
    }

    // Sets the ID and deletes any font under it (font control 2), then sets the ID again so the
    // download or assignment below targets it.
    out.write(0x1b);
    out.print("*c" + mFontID + "d2F"); // delete the font with this ID
    out.write(0x1b);
    out.print("*c" + mFontID + "D");

    if (awtFont != null) {
      AwtFontToShape ftos = new AwtFontToShape(awtFont);
      PDFNumber ascent = (PDFNumber)fontDesc.get("/Ascent", true);
      if (ascent != null) {
        // Descriptor metrics are in thousandths of the em, so an /Ascent of 718 gives 0.718.
        ftos.setAscender((float)(ascent.getValue() / 1000.0));
      }
      PDFNumber descent = (PDFNumber)fontDesc.get("/Descent", true);
      if (ascent != null && descent != null) {
        // Line height is the ascent plus the magnitude of the descent: 718 and -207 give 0.925.
        ftos.setLineHeight((float)(ascent.getValue() / 1000.0) + (float)(Math.abs(descent.getValue()) / 1000.0));
      }
      PDFNumber maxWidth = (PDFNumber)fontDesc.get("/MaxWidth", true);
      if (maxWidth != null) {
        ftos.setMaxAdvance((float)(maxWidth.getValue() / 1000.0));
      }
      PDFNumber xHeight = (PDFNumber)fontDesc.get("/XHeight", true);
      if (xHeight != null) {
        ftos.setXHeight((float)(xHeight.getValue() / 1000.0));
      }
      // Only codes 0 to 255 that have a /Widths entry override the font's own advance.
      if (mWidths != null) {
        for (int i = 0; i < 256; i++) {
          Float val = (Float)mWidths.get(new Integer(i));
          if (val != null) {
            ftos.setAdvanceWidth(i, val.floatValue());
          }
        }
      }
      PCLBitmapFont bmf = new PCLBitmapFont(ftos, size, dpi);
      bmf.outputHeader(out, mFontID, fontName);
      for (int i = 0; i < 256; i++) {
        // Each code is downloaded as the character with the same code, which matches getCharcode
        // returning its argument.
        bmf.outputGlyph(out, i, i);
      }
    } else {
      // A PCL built-in font, selected by its attributes and assigned to the font ID.
      Hashtable<String,String> map = null;
      if (fontMappings != null && fontName != null) {
        map = fontMappings.get(fontName);
        if (map == null) {
          // Mapping keys may lack the slash of the PDF name, so "/Helvetica" is retried as
          // "Helvetica".
          map = fontMappings.get(fontName.substring(1));
        }
      }
      if (map == null) {
        map = new Hashtable<String,String>();
      }
      String typeface = value(map, PCLFontMapping.TYPEFACE, DEFAULTTYPEFACE);
      // With no mapping the default is fixed pitch ("0"), paired with the default Courier
      // typeface. A mapping without a spacing entry is taken as proportional ("1").
      String spacing = value(map, PCLFontMapping.SPACING, map.isEmpty() ? "0" : "1");
      mSymbolSet = value(map, PCLFontMapping.SYMBOLSET, DEFAULTSYMSET);
      mFixedPitch = "0".equals(spacing);
      mBuiltIn = true;

      out.write(0x1b);
      out.print("(" + mSymbolSet);
      out.write(0x1b);
      // A fixed-pitch font is selected by pitch, 10 characters per inch, and a proportional font
      // by height, 12 points.
      out.print("(s" + spacing + "p" + (mFixedPitch ? "10h" : "12v")
                + value(map, PCLFontMapping.STYLE, "0") + "s"
                + value(map, PCLFontMapping.STROKEWEIGHT, "0") + "b"
                + typeface + "T");
      out.write(0x1b);
      out.print("*c6F"); // assign the current font to the font ID
    }
    fontList.add(this);
  }

  private static String value(Hashtable<String,String> map, String key, String dflt) {
    // Keys match ignoring case, through a linear scan of the map.
    for (String k : map.keySet()) {
      if (k.equalsIgnoreCase(key)) {
        return map.get(k);
      }
    }
    return dflt;
  }

  public int getCharcode(int glyphID) {
    return glyphID;
  }

  public int getFontID(int glyphID) {
    return mFontID;
  }

  /** A built-in font is scaled by the printer; a downloaded bitmap is fixed at its size. */
  public boolean isScalable() {
    return mBuiltIn;
  }

  public float getAdvanceWidth(int charcode, float fontSize) {
    if (mWidths != null) {
      Float f = (Float)mWidths.get(new Integer(charcode));
      if (f != null) {
        // The stored width is multiplied by fontSize, so 0.5 at size 10 gives 5. Codes without a
        // width fall back to 0.6 of the size.
        return f.floatValue() * fontSize;
      }
    }
    return fontSize * 0.6f; // estimate
  }

  public String getSymbolSet() {
    return mSymbolSet;
  }

  public boolean isFixedPitch() {
    return mFixedPitch;
  }
}
