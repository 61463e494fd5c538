package oracle.xdo.pdf2x.common.fonts;

import java.awt.Shape;
import java.io.IOException;

/**
 * Abstract class to retrieves shape object for speficied glyph id. 
 * The shape object would be represented in the text space where 1 unit === 1 pt.
 * (e.g. unitsPerEm == 2048 for TrueType font.)  
 */
public abstract class OutlineToShape
{
   /**
    * Return shape of the glyph in Shape object.
    * 
    * @param cid Character code (represents a glyph).
    * @param pointSize Font size in point.
    * @param dpi Device resolution.
    * 
    * @return Shape instance.
    * @throws IOException
    */
   public abstract Shape getShape(int cid, float pointSize, int dpi) throws IOException;

   /**
    * Return total number of glyphs in the font.
    * 
    * @return Number of glyphs in the font.
    * @throws IOException
    */
   public abstract int getNumGlyphs()
      throws IOException;
   
   /**
    * Return character width of the CID in text space units. 
    * 
    * @param cid Character code (represents a glyph).
    * @param fontSize Font size in pt.
    * 
    * @return Character width of the CID in text space units.
    * @throws IOException
    */
   public abstract float getAdvanceWidth(int cid, float fontSize) throws IOException;
   
   /**
    * Ascender value in 1ts per 1pt. 
    */
   protected float mAscender = (float)0;
   
   /**
    * Set ascender value.
    * 
    * @param ascender Ascender value in 1pt.
    */
   public void setAscender(float ascender)
   {
      mAscender = ascender;
   }
   
   /**
    * Return ascender value in fontsize.
    * 
    * @param fontSize Font size in pt.
    * @return Ascender value in fontsize.
    */
   public float getAscender(float fontSize)
      throws IOException
   {
      // The stored metrics are per 1 pt, so each getter scales them linearly: an ascender of 0.8
      // at 10 pt gives 8.
      return (mAscender * fontSize);
   }
   
   /**
    * Max advance value in 1ts per 1pt. 
    */
   protected float mMaxAdvance = (float)0;
   
   /**
    * Set max advance value.
    * 
    * @param maxAdvance Max advance value in 1pt.
    */
   public void setMaxAdvance(float maxAdvance)
   {
      mMaxAdvance = maxAdvance;
   }
   
   /**
    * Return max advance value in fontsize.
    * 
    * @param fontSize Font size in pt.
    * @return Max advance value in fontsize.
    */
   public float getMaxAdvance(float fontSize)
      throws IOException
   {
      return (mMaxAdvance * fontSize);
   }
       
   /**
    * Line height value in 1ts per 1pt. 
    */
   protected float mLineHeight = (float)0;
   
   /**
    * Set line height value.
    * 
    * @param lineHeight Line height in 1pt.
    */
   public void setLineHeight(float lineHeight)
   {
      mLineHeight = lineHeight;
   }
   
   /**
    * Return line height in fontsize.
    * 
    * @param fontSize Font size in pt.
    * @return Line height in fontsize.
    */
   public float getLineHeight(float fontSize)
      throws IOException
   {
      return (mLineHeight * fontSize);
   }
   
   /**
    * x-height in 1ts per 1pt. 
    */
   protected float mXHeight = (float)0;
   
   /**
    * Set x-height value.
    * 
    * @param xHeight x-height in 1pt.
    */
   public void setXHeight(float xHeight)
   {
      mXHeight = xHeight;
   }
   
   /**
    * Return x-height in fontsize.
    * 
    * @param fontSize Font size in pt.
    * @return x-height in fontsize.
    */
   public float getXHeight(float fontSize)
      throws IOException
   {
      return (mXHeight * fontSize);
   }

   /**
    * Underline offset in 1ts per 1pt. 
    */
   protected float mUnderlineOffset = (float)1;
   
   /**
    * Set underline offset value.
    * 
    * @param underlineOffset Underline offset in 1pt.
    */
   public void setUnderlineOffset(float underlineOffset)
   {
      // The stored offset is never read, because getUnderlineOffset returns 0 whatever is set
      // here.
      mUnderlineOffset = underlineOffset;
   }
   
   /**
    * Return underline offset in fontsize. Currently always 0.
    * 
    * @param fontSize Font size in pt.
    * @return Underline offset in fontsize.
    */
   public float getUnderlineOffset(float fontSize)
      throws IOException
   {
      // This should be obtained from OS/2 table in TTF/OTF.
      // Currently we have no idea how this value should be used.
      return 0f;
   }
}
