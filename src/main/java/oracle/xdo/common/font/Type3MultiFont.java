/*
 * Splits a large Type 3 glyph set across several Type3Font sub fonts of up to 250 glyphs each,
 * keeping each one under the 255-glyph limit that init enforces. The constructor sets up the
 * parent's shared metrics first, then builds the sub fonts from the same metric data.
 * addMultiString groups a string into runs per sub font and returns alternating sub-font index and
 * hex-code entries.
 */
package oracle.xdo.common.font;

import java.io.IOException;
import java.util.Vector;

import oracle.xdo.svg.PDFType3SVGFont;

/**
 * This class is an implementation of a multiple Type 3 Font.
 */

public class Type3MultiFont extends Type3Font
{
  public final static String RCS_ID = "$Header: /vob/tmp/xdo/src/oracle/xdo/common/font/Type3MultiFont.java,v 1.4 2007/08/08 21:45:55 jdoe Exp $";
  
  /** Sub fonts */
  private Type3Font[] mSubFonts;
  
  /** Type3MultiFont */
  public Type3MultiFont(PDFType3SVGFont fontMetric)
    throws IOException
  {
    super();
    // Passing true skips the 255-glyph check. Commands are null because the glyph commands are
    // held by the sub fonts.
    init(fontMetric.getFontName(), fontMetric.getAscent(), fontMetric.getDescent(),
         fontMetric.getHorizAdvX(),
         fontMetric.getWidths(), fontMetric.getUnicodes(),
         null, fontMetric.getFontMatrix(),
         fontMetric.getMissingGlyphCommand(), fontMetric.getMissingGlyphWidth(),
         true);
    mSVGFont = true;
    
    initMultiple(fontMetric.getFontName(), fontMetric.getAscent(), fontMetric.getDescent(),
         fontMetric.getHorizAdvX(),
         fontMetric.getWidths(), fontMetric.getUnicodes(),
         fontMetric.getGlyphCommands(), fontMetric.getFontMatrix(), 
         fontMetric.getMissingGlyphCommand(), fontMetric.getMissingGlyphWidth(),
         true);
  }
  
  /** Get the sub fonts. */

  public Type3Font[] getSubFonts() {
    return mSubFonts;
  }
  
  /** 
   * Splits the glyphs into sub fonts of at most 250 chars each.
   */
  protected void initMultiple(String fontName, double ascender, double descender,
                   double horizAdvX, double[] widths, char[] chars,
                   String[] commands, double[] fontMatrix, String missingGlyphCmd,
                   double missingGlyphWidth, boolean svgFont)
    throws IOException
  {  
    int l = chars.length;
    // The count rounds up. For example, 600 glyphs gives 599/250 + 1 = 3 sub fonts.
    mSubFonts = new Type3Font[(l - 1)/250 + 1];
   
    int i=0;
    int j=0;
    while(i < l) {
      
      // Every chunk is 250 glyphs except the last, which takes the remainder. For 600 glyphs the
      // chunks are 250, 250 and 100.
      int s = ((l - i) < 250) ? (l - i) : 250;
      
      double[] cws = new double[s];
      char[] cchs = new char[s];
      String[] ccmds = new String[s];
      
      System.arraycopy(widths, i, cws, 0, s);
      System.arraycopy(chars, i, cchs, 0, s);
      System.arraycopy(commands, i, ccmds, 0, s);
      
      mSubFonts[j] = new Type3Font();
      
      // The suffix is the chunk's start offset, so the second sub font ends in "#Sub250".
      String sfn = fontName + "#Sub" + i;
      
      mSubFonts[j].init(sfn, ascender, descender, horizAdvX, cws, cchs, 
             ccmds, fontMatrix, missingGlyphCmd, missingGlyphWidth, false);
      
       // init does not set the SVG flag, so it is copied here.
       mSubFonts[j].mSVGFont = svgFont;
      i+=250;
      j++;
    }
  }
  
  public Vector addMultiString(String wstring) {
    
    int l = wstring.length();
    int cf = -1;
    int k = 0;
    
    Vector v = new Vector(l / 2);
    StringBuffer sb = null;
    
    for(int i = 0; i < l; i++) {
      
      char c = wstring.charAt(i);
    
      // The first sub font that holds the glyph is used. A character found in no sub font is
      // dropped.
      for(int j = 0; j < mSubFonts.length; j++) {
        
        Type3Font subFont = mSubFonts[j];
        
        if(!subFont.glyphExists(c)) continue;
        
        // A new Integer/StringBuffer pair is added only when the sub font changes, so consecutive
        // characters from one sub font share a buffer.
        if(j != cf) {
          v.addElement(new Integer(j));
          sb = new StringBuffer(l/2); // large enough...
          v.addElement(sb);
          cf = j;
        }
        // addChar gives two hex digits for the glyph's index within that sub font, not within this
        // font.
        sb.append(subFont.addChar(c));
        break;
      }
    }
    return v;
  }
  
}
