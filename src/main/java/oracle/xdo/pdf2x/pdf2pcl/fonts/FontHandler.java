/*
 * Prints text in PDF fonts as PCL or HP-GL/2 label output and tracks which soft fonts have already
 * been downloaded. Callers set the current font object and size first. selectFont then finds or
 * builds a handler for that font and size, and printText writes the font-switch commands and
 * one-byte charcodes, returning the summed advance. Handlers are cached per object and generation
 * number, then per size. One shared font list lets each handler take font IDs counting down from
 * the maximum. convertToText maps glyph IDs back to Unicode through cached /ToUnicode tables.
 */
package oracle.xdo.pdf2x.pdf2pcl.fonts;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import oracle.xdo.common.io.TmpOutputStream;
import oracle.xdo.pdf2x.common.fonts.ToUnicodeTable;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFArray;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFStream;

public class FontHandler {
    /**
     * Highest font ID; handlers subtract the current mFontList size from it, so each downloaded
     * font gets a distinct lower ID.
     */
    public final static int MAX_FONTID  = 32767;
    private PDF2PCLFontProps mProps = new PDF2PCLFontProps();
    /**
     * Passed to every handler as the bitmap resolution; the shown code never changes it.
     */
    private int mDPI = 600;
    private PDFObject mCurPDFFontObj = null;
    private float mCurFontSize = 0;
    /**
     * Maps "objNo genNo" to a Hashtable from Float size to the loaded handler.
     */
    private Hashtable mFontTable = new Hashtable();
    /**
     * Shared with every handler, which adds one entry per font it downloads.
     */
    private Vector mFontList = new Vector();
    private Hashtable mToUnicodeMaps = new Hashtable();
    private PDFFontHandler mCurFontObj = null;

    public FontHandler(Properties props){
        setProperties(props);
    }
    
    /**
     * Copies each entry into mProps, and a null set keeps the defaults.
     */
    private void setProperties(Properties props) {
        if ( props == null ) {
            return;
        }
        
        Enumeration e = props.keys();
        while ( e.hasMoreElements() ) {
            String key = (String)e.nextElement();
            String val = (String)props.get(key);
            mProps.setProperty(key, val);
        }
    }
    
    public void setFont(PDFObject fontObj) {        
        mCurPDFFontObj = fontObj;
    }

    public void setFontSize(float transformedFontSize) {
        mCurFontSize = transformedFontSize;
    }

    public float printText(TmpOutputStream tmpout, String text) throws IOException {
        return printText(tmpout, text, 0, text.length());
    }
    
    public float printText(TmpOutputStream tmpout, 
                           String text, 
                           int startIdx, 
                           int length) throws IOException {
        // The array matches the whole text so indexes keep their positions and startIdx still
        // applies; entries outside the range stay 0 and are not read.
        int[] chars = new int[text.length()];
        for ( int i = startIdx; i < text.length() && i < startIdx + length; i++ ) {
            chars[i] = text.charAt(i);
        }
                    
        return printText(tmpout, chars, startIdx, length);
    }
    
    /**
     * This variant does not call selectFont, so the handler from the last selection is used.
     */
    public float printText(TmpOutputStream tmpout, 
                           String text, 
                           int startIdx, 
                           int length, 
                           boolean isGLMode) throws IOException {
        int[] chars = new int[text.length()];
        for ( int i = startIdx; i < text.length() && i < startIdx + length; i++ ) {
            chars[i] = text.charAt(i);
        }
                    
        return printText(tmpout, chars, startIdx, length, isGLMode);
    }
    
    public float printText(TmpOutputStream tmpout, int[] codes) throws IOException {
        return printText(tmpout, codes, 0, codes.length);
    }

    public float printText(TmpOutputStream tmpout, 
                           int[] codes, 
                           int startIdx, 
                           int length) throws IOException {
        selectFont(tmpout);
        return printText(tmpout, codes, startIdx, length, false);
    }

    public void selectFont(TmpOutputStream tmpout) throws IOException {
        String fontType = mCurPDFFontObj.get("/Subtype", true).toString();

        int objNo = mCurPDFFontObj.getObjectNo();
        int generationNo = mCurPDFFontObj.getGenerationNo();
        
        // For example, object 12 generation 0 is looked up as "12 0".
        Hashtable sizemap = (Hashtable)mFontTable.get(objNo + " " + generationNo);
        
        PDFFontHandler fontObj = null;
        
        if ( sizemap != null ) {
            // The size key needs exact float equality, so the same font at 12.0 and 12.5 loads and
            // downloads twice.
            fontObj = (PDFFontHandler)sizemap.get(new Float(mCurFontSize));
        } else {
            sizemap = new Hashtable();
        }
        
        if (fontObj == null) {
            // This font didn't load yet.
            if ( fontType.equals("/Type0") ) {
                PDFArray subFonts = (PDFArray)mCurPDFFontObj.get("/DescendantFonts", true);
                // Only the first descendant font is used.
                PDFObject subFont = subFonts.elemetAt(0, true);
                fontObj = new CIDFontHandler(tmpout, mCurPDFFontObj, subFont, mCurFontSize, mDPI, mFontList);
            } else if ( fontType.equals("/TrueType")) {
                fontObj = new TrueTypeFontHandler(tmpout, mCurPDFFontObj, mCurFontSize, mDPI, mFontList);
            } else if ( fontType.equals("/Type3")) {
                fontObj = new Type3FontHandler(tmpout, mCurPDFFontObj, mCurFontSize, mDPI, mFontList);
            } else {
                // Every other subtype, including /Type1, goes to the Type1 handler along with the
                // configured font mappings.
                fontObj = new Type1FontHandler(tmpout, mCurPDFFontObj, mCurFontSize, mDPI, mFontList, mProps.mFontMappings);
            }
            
            sizemap.put(new Float(mCurFontSize), fontObj); 
            mFontTable.put(objNo + " " + generationNo, sizemap); 
        }
        
        mCurFontObj = fontObj;
    }
    
    public float printText(TmpOutputStream tmpout, 
                           int[] codes, 
                           int startIdx, 
                           int length, 
                           boolean isGLMode) throws IOException {
        // With no font selected, nothing is written and the advance is 0.
        if ( mCurFontObj != null ) {
            // In GL mode, the label terminator must not occur in the text. One more than the
            // largest written charcode is used.
            int terminator = 0;
            if ( isGLMode == true ) {
                tmpout.print("TD1;");
                for ( int i = startIdx; i < codes.length && i < startIdx + length; i++ ) {
                    int written = mCurFontObj.getCharcode(codes[i]) & 0xff;
                    if (written > terminator) {
                        terminator = written;
                    }
                }
                // For example, a largest written code of 58 gives 59, which is then bumped to 60;
                // a largest code of 254 gives 255, which is reset to 0.
                terminator++;
                if ( terminator == 59 ) {
                    // Avoid using ";" for terminator
                    terminator++;
                }
                if ( terminator == 255 ) {
                    // terminator should not be 255
                    terminator = 0;
                }
            }
        
            int lastFontId = -1;
            float advance = 0;
            // A font command is written whenever consecutive codes map to different font IDs. For
            // example, CID glyphs 10 and 300 fall on two pages and trigger two switches.
            for ( int i = startIdx; i < codes.length && i < startIdx + length; i++ ) {
                int ch = codes[i];
                int fontId = mCurFontObj.getFontID(ch);
            
                if (fontId != lastFontId) {
                    if ( isGLMode == true ) {
                        // A new font needs a new label, so the open one is closed with the
                        // terminator and ";".
                        if ( i != startIdx ) {
                            // First text should not have terminator
                          tmpout.write(terminator);
                          tmpout.print(";");
                        } 
                        if ( mCurFontObj.isScalable() ) {  
                            tmpout.print("SD4," + roundFloat(mCurFontSize) + ";");
                        }
                        // Selects the font by ID, makes it the standard font, sets the label
                        // terminator and starts the label.
                        tmpout.print("FI" + fontId + ";");
                        tmpout.print("SS;");
                        tmpout.print("DT");
                        tmpout.write(terminator);
                        tmpout.print(";LB");
                    } else {
                        tmpout.write(0x1b);  // Esc
                        // Selects the downloaded soft font by ID, for example Esc(32767X.
                        tmpout.print("(" + fontId + "X"); // Select font by ID
                        String symbolSet = mCurFontObj.getSymbolSet();
                        if (symbolSet != null) {
                            tmpout.write(0x1b);  // Esc
                            tmpout.print("(" + symbolSet); // Select Symbol Set
                        }
                        if ( mCurFontObj.isScalable() ) {  
                            printFontSize(tmpout, roundFloat(mCurFontSize));
                        }
                    }
                    lastFontId = fontId;
                }
            
                // Written charcodes below 32 are sent through transparent print mode with a byte
                // count of 1, so the printer does not treat them as control codes.
                if ( isGLMode == false && (mCurFontObj.getCharcode(ch) & 0xff) < 32 ) {
                    // PCL cannot handle control code
                    // switch to transparent mode 
                    tmpout.write(0x1b); // Esc
                    tmpout.print("&p1X"); // Transparent mode.
                }

                tmpout.write(mCurFontObj.getCharcode(ch));
                // The advance is summed per glyph at the current size, in the same units as that
                // size.
                advance += mCurFontObj.getAdvanceWidth(ch, mCurFontSize);
            }
        
            if ( isGLMode ) {
                // Closes the last label that was opened.
                tmpout.write(terminator);
                tmpout.print(";");
            }
        
            return advance;
        }
        return 0;
    }
    
    private void printFontSize(TmpOutputStream tmpout, float fontSize) throws IOException {
        if ( mCurFontObj != null && mCurFontObj.isFixedPitch() == true ) {
            // Re calculate cpi
            float pitch = (float)72.0/(fontSize*(float)0.6);
      
            tmpout.write(0x1b); // Esc
            tmpout.print("(s" + Double.toString(Math.ceil(pitch*100f)/100f) + "H"); 
        } else {
            tmpout.write(0x1b); // Esc
            tmpout.print("(s" + fontSize + "V"); // Select point size
        }
    }
    
    /**
     * Tables are cached by object number alone. One is built only when the encoding starts with
     * /Identity and a /ToUnicode stream exists; otherwise the result is an empty string.
     */
    public String convertToText(int[] gidArray) throws IOException {
        int objNo = mCurPDFFontObj.getObjectNo();
        
        ToUnicodeTable tutbl = (ToUnicodeTable)mToUnicodeMaps.get(new Integer(objNo));
        
        if ( tutbl == null &&
             mCurPDFFontObj.get("/Encoding", true) != null &&
             mCurPDFFontObj.get("/Encoding", true).toString().startsWith("/Identity")) {
            PDFStream toUnicodeStream = (PDFStream)mCurPDFFontObj.get("/ToUnicode", true);
            if (toUnicodeStream != null) {
                byte[] toUnicodeData = toUnicodeStream.getDecodedData();
                tutbl = new ToUnicodeTable(toUnicodeData);
                mToUnicodeMaps.put(new Integer(objNo), tutbl);
            }
        }
        
        if ( tutbl != null ) {
            return tutbl.toUnicode(gidArray);
        } else {
            return "";
        }
    }
    
    /**
     * Rounds up to one decimal place, for example 11.94 → 12.0 and 12.01 → 12.1.
     */
    private static float roundFloat(float f) {
      return (float)(Math.ceil(f * 10f)/10.0);
    }
}
