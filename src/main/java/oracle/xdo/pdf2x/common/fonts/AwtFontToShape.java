package oracle.xdo.pdf2x.common.fonts;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.io.IOException;
import java.util.Hashtable;

/**
 * OutlineToShape implementation using AWT Font object.
 * 
 */
public class AwtFontToShape extends OutlineToShape
{
   /**
    * Font object.
    */
   private Font mFont = null;

   /**
    * Width table indexed by CID.
    */
   private Hashtable<Integer,Float> mWidths = new Hashtable<Integer,Float>();

   /**
    * Constructor.
    * 
    * @param font Font object.
    */
   public AwtFontToShape(Font font)
   {
      mFont = font;
   }

   /**
    * Return shape of the glyph in Shape object.
    * 
    * @param glyphID Glyph index value.
    * @param pointSize Font size in point.
    * @param dpi Device resolution.
    * 
    * @return Shape instance.
    * @throws IOException
    */
   public Shape getShape(int glyphID, float pointSize, int dpi)
      throws IOException
   {
      // The outline is built at the device pixel size, so shape units are pixels, not points.
      float ppem = FontUtil.getPixelsPerEm(pointSize, dpi);
      FontRenderContext frc = new FontRenderContext(null, true, true);
      Font scaledFont = mFont.deriveFont(ppem);
      // The glyph ID is cast to a char and treated as a character code, so IDs above 65535 wrap
      // around.
      GlyphVector gv = scaledFont.createGlyphVector(frc, new char[] {(char)glyphID});
      return gv.getGlyphOutline(0);
   }

   /**
    * Return total number of glyphs in the font.
    * 
    * @return Number of glyphs in the font.
    * @throws IOException
    */
   public int getNumGlyphs()
      throws IOException
   {
      return mFont.getNumGlyphs();
   }

   /**
    * Set width of character identified with cid. The class would
    * generate the advance width if not explicitly set with this method. 
    * 
    * @param glyphID Glyph index value.
    * @param advance Advance width in fontsize.
    */
   public void setAdvanceWidth(int glyphID, float advance)
   {
      mWidths.put(new Integer(glyphID), new Float(advance));
   }

   /**
    * Return character width of the CID in text space units. 
    * 
    * @param glyphID Glyph index value.
    * @param fontSize Font size.
    * 
    * @return Character width of the CID in text space units.
    * @throws IOException
    */
   public float getAdvanceWidth(int glyphID, float fontSize)
      throws IOException
   {
      // Check cache
      Float val = mWidths.get(new Integer(glyphID));
      if (val != null)
      {
         // Cached widths are stored per 1 pt and scaled here; a width of 0.5 at 12 pt gives 6.
         return val.floatValue() * fontSize;
      }      
      FontRenderContext frc = new FontRenderContext(null, true, true);
      Font scaledFont = mFont.deriveFont(fontSize);
      GlyphVector gv = scaledFont.createGlyphVector(frc, new char[] {(char)glyphID});
      Shape s = gv.getGlyphOutline(0);
      // The fallback is the glyph's advance at fontSize, so blank glyphs such as a space keep
      // their width.
      return gv.getGlyphMetrics(0).getAdvance();
   }

}
