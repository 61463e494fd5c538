/*
 * Turns an embedded CID-keyed Type0 PDF font into PCL bitmap soft fonts of 256 glyphs each, then
 * maps any glyph ID to a downloaded font ID, a one-byte charcode and an advance width. The
 * constructor picks a path: embedded TrueType data (/FontFile2) or CFF data (/FontFile3), and only
 * when the encoding name contains "Identity". Each 256-glyph page adds this handler once to the
 * shared fontList and records its font ID in mSubFontList, so glyphID/256 indexes that list.
 * mWidths holds each glyph's width as a fraction of the em, keyed by glyph ID.
 */
package oracle.xdo.pdf2x.pdf2pcl.fonts;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo.common.font.TrueTypeFont;
import oracle.xdo.common.io.TmpOutputStream;
import oracle.xdo.common.log.Logger;
import oracle.xdo.pdf2x.common.fonts.AwtFontToShape;
import oracle.xdo.pdf2x.common.fonts.CFFFToType1;
import oracle.xdo.pdf2x.common.fonts.FontUtil;
import oracle.xdo.pdf2x.common.fonts.TTFToShape;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFName;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFNumber;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFStream;

public class CIDFontHandler implements PDFFontHandler {
    private TmpOutputStream mOut;
    private Hashtable mWidths;
    private int mNumGlyphs = 0;
    private Vector<Integer> mSubFontList = new Vector<Integer>();
    
    public CIDFontHandler(TmpOutputStream out,
                          PDFObject font, 
                          PDFObject subFont, 
                          float size, 
                          int dpi, 
                          Vector fontList) throws IOException {
        mOut = out;
        
        // check the encoding
        boolean identityEncoding = false;
        // The match is a substring test, so both /Identity-H and /Identity-V select the embedded
        // paths.
        String encoding = font.get("/Encoding", true).toString();
        if ( encoding.indexOf("Identity") >= 0 ) {
            identityEncoding = true;
        }
        
        PDFName bf = (PDFName)font.get("/BaseFont", true);
        String fontName = bf != null?bf.toString():null;
        if ( fontName != null ) {
          fontName = FontUtil.decodeFontName(fontName);
        }

        // The descriptor comes from the descendant font, while the encoding, name and widths are
        // read from the Type0 font itself.
        PDFObject fontDesc = subFont.get("/FontDescriptor", true);
        PDFStream fontData = (PDFStream)fontDesc.get("/FontFile2", true);
        // TrueType data wins when present, and the CFF stream is looked up only when it is absent
        // or the encoding is not Identity.
        if ( fontData != null && identityEncoding == true ) {
            processTrueTypeFontData(font, size, dpi, fontList, fontName, fontDesc, fontData);
        } else {
            fontData = (PDFStream)fontDesc.get("/FontFile3", true);
            if ( fontData != null && identityEncoding == true ) {
                processCFFFontData(font, size, dpi, fontList, fontName, fontDesc, fontData);
            } else {
                // Nothing is downloaded and mNumGlyphs stays 0, so every later lookup by glyph ID
                // returns 0.
                Logger.log("CID font is not embedded.", Logger.ERROR);
                Logger.log("Font obj=" + font.getObjectNo() + " " +
                           font.getGenerationNo() + " obj/BaseFont=" + 
                           font.get("/BaseFont", true).toString(), Logger.ERROR);
            }       
        }
    }
    
    /**
     * Splits the CFF data into Type1 fonts, loads each through AWT and downloads it as one bitmap
     * page, with sub-font index i as the page number.
     */
    private void processCFFFontData(PDFObject font, 
                                    float size, 
                                    int dpi, 
                                    Vector fontList, 
                                    String fontName, 
                                    PDFObject fontDesc, 
                                    PDFStream fontData) throws IOException {
        // Widths come from the Type0 font's width array when it defines one; otherwise they are
        // collected from the sub-fonts below.
        WidthArray wa = new WidthArray(font, "/Type0");
        if (wa != null && wa.isWidthArrayDefined() == true) {
            mWidths = wa.getWidthArray(); 
        } else {
            mWidths = new Hashtable();
        }

        CFFFToType1 cff = new CFFFToType1(fontData);
        Vector<byte[]> subFonts = cff.convertToType1();
        for (int i = 0 ; i < subFonts.size(); i++) {
            // The ID is taken before this handler is added to fontList, so successive pages count
            // down, for example 32767, then 32766.
            int fid = FontHandler.MAX_FONTID - fontList.size();
            ByteArrayInputStream in = new ByteArrayInputStream(subFonts.elementAt(i));
        
        
            Font awtFont = null;
            try {
                awtFont = Font.createFont(Font.TYPE1_FONT, in);
            } catch ( FontFormatException ffe ) {
               Logger.log(ffe);
            }
        
            if ( awtFont != null ) {       
                AwtFontToShape ftos = new AwtFontToShape(awtFont);
                // Glyph counts add up across sub-fonts, which makes the valid glyph-ID range 0 to
                // mNumGlyphs-1.
                mNumGlyphs += ftos.getNumGlyphs();
                
                PDFNumber ascent = (PDFNumber)fontDesc.get("/Ascent", true);
                
                if ( ascent != null ) {
                    // Descriptor metrics are in thousandths of an em, so an Ascent of 880 becomes
                    // 0.88.
                    ftos.setAscender((float)(ascent.getValue()/1000.0));
                }

                PDFNumber descent = (PDFNumber)fontDesc.get("/Descent", true);
                if ( ascent != null && descent != null ) {
                    // The PDF descent is usually negative, so the line height is the ascent minus
                    // the descent, the full span.
                    float lineHeight = (float)(ascent.getValue()/1000.0) - (float)(descent.getValue()/1000.0);
                    ftos.setLineHeight(lineHeight);
                }
                
                PDFNumber maxWidth = (PDFNumber)fontDesc.get("/MaxWidth", true);
                if ( maxWidth != null ) {
                    ftos.setMaxAdvance((float)(maxWidth.getValue()/1000.0));
                }
                
                PDFNumber xHeight = (PDFNumber)fontDesc.get("/XHeight", true);
                if ( xHeight != null ) {
                    ftos.setXHeight((float)(xHeight.getValue()/1000.0));
                }
                
                // PDF widths override the sub-font's own widths for local codes 0 to 255, and a
                // missing entry falls back to a full em. For example, i=1 and j=44 reads key 300.
                if (wa != null && wa.isWidthArrayDefined() == true) {
                    for (int j = 0 ; j < 256; j++) {
                        Float val = (Float)mWidths.get(new Integer((i << 8) | j & 0xff));
                        
                        if (val == null) {
                            ftos.setAdvanceWidth(j, (float) 1.0);
                        } else {
                            ftos.setAdvanceWidth(j, val.floatValue());
                        }
                    }
                } else {
                    for (int j = 0; j < 256; j++) {
                        // & binds tighter than |, so the key is (i << 8) | (j & 0xff), while the
                        // width is read from the sub-font by its local code j.
                        int glyphID = (i << 8) | j & 0xff;
                        // In this branch widths flow the other way: the AWT font's width for each
                        // local code is stored in mWidths under the global glyph ID.
                        Float val = ftos.getAdvanceWidth(j, 1000f);
                        if (val != null) {
                            mWidths.put(glyphID, val);
                        }
                    }
                }
                // PCL doesn't support CID Fonts, so convert it to Bitmap Font
                PCLBitmapFont bmf = new PCLBitmapFont(ftos, size, dpi);
                // Each page is named after the base font plus its page index, for example "_1" for
                // the second sub-font.
                bmf.outputHeader(mOut, fid, fontName + "_" + i);
            
                for (int j = 0; j < 256; j++) {
                    // Within a page the glyph at local code j is written at charcode j.
                    bmf.outputGlyph(mOut, j, j);
                }
            }
            // These two additions run for each sub-font even when AWT could not load it, so
            // mSubFontList stays indexed by sub-font number.
            fontList.add(this);
            mSubFontList.add(new Integer(fid));
        }
    }

    /**
     * Downloads one shared bitmap font description in 256-glyph pages, using TrueType glyph
     * indexes as glyph IDs, then fills mWidths.
     */
    private void processTrueTypeFontData(PDFObject font, 
                                         float size, 
                                         int dpi, 
                                         Vector fontList, 
                                         String fontName, 
                                         PDFObject fontDesc, 
                                         PDFStream fontData) throws IOException {
        TrueTypeFont ttf = new TrueTypeFont(fontData.getDecodedData(), 0);
        TTFToShape       ttfs = new TTFToShape(ttf);
        PCLBitmapFont    bmf = new PCLBitmapFont(ttfs, size, dpi);

        mNumGlyphs = ttf.getNumGlyphs();
            
        PDFNumber ascent = (PDFNumber)fontDesc.get("/Ascent", true);
                
        if ( ascent != null ) {
            ttfs.setAscender((float)(ascent.getValue()/1000.0));
        }

        PDFNumber descent = (PDFNumber)fontDesc.get("/Descent", true);
        if ( ascent != null && descent != null ) {
            float lineHeight = 
                    (float)(ascent.getValue()/1000.0) - (float)(descent.getValue()/1000.0);
            ttfs.setLineHeight(lineHeight);
        }
                
        PDFNumber maxWidth = (PDFNumber)fontDesc.get("/MaxWidth", true);
        if ( maxWidth != null ) {
            ttfs.setMaxAdvance((float)(maxWidth.getValue()/1000.0));
        }
        
        PDFNumber xHeight = (PDFNumber)fontDesc.get("/XHeight", true);
        if ( xHeight != null ) {
            ttfs.setXHeight((float)(xHeight.getValue()/1000.0));
        }
        
        // Starting at -1 forces a header before glyph 0, and a new header follows every 256
        // glyphs. For example, glyph 256 opens page 1 and is written at charcode 0.
        int lastOffset = -1;
        for (int i = 0; i < ttf.getNumGlyphs(); i++) {
            int offset = i/256;
            if (lastOffset != offset) {
                int fid = FontHandler.MAX_FONTID - fontList.size();
                bmf.outputHeader(mOut, fid, fontName + "_" + offset);
                lastOffset = offset;
                fontList.add(this);
                mSubFontList.add(new Integer(fid));
            }

            int charcode = i%256;
            bmf.outputGlyph(mOut, charcode, i);
        }
        
        WidthArray wa = new WidthArray(font, "/Type0");
        // PDF widths are looked up directly by glyph index, and an absent entry gets 1.0 em.
        if (wa != null && wa.isWidthArrayDefined() == true) {
            // If Width array is defined on PDF, use it
            mWidths = wa.getWidthArray();
        
            for (int i = 0; i < ttf.getNumGlyphs(); i++) {
                ttf.getAdvanceWidth(i);
                Float val = (Float)mWidths.get(new Integer(i));
                if (val == null) {
                    ttfs.setAdvanceWidth(i, (float) 1.0);
                } else {
                    ttfs.setAdvanceWidth(i, val.floatValue());
                }
            }        
        } else {
            // Build Width table from TTF
            mWidths = new Hashtable();
            for (int i = 0; i < ttf.getNumGlyphs(); i++) {
                int w = ttf.getAdvanceWidth(i);
                // Font units are divided by units per em, for example 1229/2048 ≈ 0.6 em.
                float cw = ((float)w)/((float)ttf.getUnitsPerEm());
                mWidths.put(new Integer(i), new Float(cw));
            }
        }
    }

    /**
     * Returns the low eight bits of the glyph ID, for example 300 → 44; IDs outside the downloaded
     * range give 0.
     */
    public int getCharcode( int glyphID) throws IOException {
        // glyph ID = pageID << 8 | charcode
        if ( glyphID >= 0 && glyphID < mNumGlyphs ) {
            return glyphID%256;
        } else {
            return 0;
        }
    }
    
    /**
     * Selects the page's font ID, for example glyph 300 → page 1 → mSubFontList[1]; out-of-range
     * IDs give 0.
     */
    public int getFontID( int glyphID) throws IOException {
        int pageID = glyphID/256;

        if ( glyphID >= 0 && glyphID < mNumGlyphs) {
            
            // Return fonts[page ID]
            return mSubFontList.get(pageID).intValue();
        } else {
            return 0;
        }
    }

    /**
     * Scales the em width by the size, for example 0.6 × 12 = 7.2. A glyph without a width
     * advances one full size, and an out-of-range glyph advances 0.
     */
    public float getAdvanceWidth( int glyph, float fontSize) {
        if ( glyph >= 0 && glyph < mNumGlyphs) {
            Float w = (Float)mWidths.get(glyph);
            
            if (w != null ) {
                return w.floatValue() * fontSize;
            } else {
                return fontSize;
            }
        }
        return 0;
    }

    /**
     * Bitmaps are rasterised at one size, so FontHandler writes no size command for these fonts.
     */
    public boolean isScalable() {
        return false;
    }

    /**
     * With null, no symbol-set escape follows the font selection.
     */
    public String  getSymbolSet() {
        return null;
    }

    public boolean isFixedPitch() {
        return false;
    }    
}
