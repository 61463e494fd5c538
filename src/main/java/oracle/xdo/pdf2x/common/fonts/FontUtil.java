package oracle.xdo.pdf2x.common.fonts;

/**
 * Font related utility methods.
 */
public class FontUtil
{
   /**
    * Return font size in pixels per em scale (ppem) for given font size
    * in postscript point scale (pt), and resolution in dpi. 
    * 
    * @param pointSize Font size in pt scale.
    * @param dpi Resoluton of the rendering device in dots per inch.

    * @return Font size converted to pixels per em scale (ppem).
    */
   public static float getPixelsPerEm(float pointSize, int dpi)
   {
      // There are 72 points per inch: 12 pt at 96 dpi gives 12 * 1.333 = 16 ppem.
      return pointSize * (dpi / 72f);
   }
   
   /**
    * Decode Name encoding. 
    * PDF Name objects may have format where a character is represented in the form like
    * #hh
    * where hh represents a hexadecimal byte. This method decode this character.
    * 
    * @param src Source FontName string.

    * @return Decoded font name.
    */
   public static String decodeFontName(String src)
   {
      StringBuffer name = new StringBuffer();
      for (int i=0; i<src.length(); i++)
      {
         int c = src.charAt(i);
         // Each '#' takes the next two characters as a hex byte, so "A#20B" decodes to "A B". A
         // '#' less than two characters from the end throws from substring, and non-hex digits
         // throw NumberFormatException.
         if (c == '#')
         {
            //Decode, get next 2 bytes
            String num = src.substring(i+1,i+3);
            name.append((char)Integer.parseInt(num, 16));
            // This skips the two hex digits; the loop's own i++ then moves past them.
            i+=2;
         }
         else
         {
            name.append((char)c);
         }
      }
      return name.toString();
   }

}
