package oracle.xdo.template.rtf.img;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.util.Hashtable;
import java.util.StringTokenizer;

import oracle.xdo.common.log.Logger;

/*
 * Objective:: Decode XPM to a Java Image object
 *
 * This simple mechanism supports XPM inputs of cpp=1
 * ( ie, 1 char per pixel). If you wish to extend for
 * cpp > 1, see getColorName to know how to get rid of the chaff
 * around the input color strings.
 *
 * Attributes not checked include
 *  hotspot
 *  x_hotspot
 *  y_hotspot
 * 
 * 
 * Basic Usage:
 * Image myimage = XpmToImage(xpm); 
 * Image is an Awt class...
 *
 * The tiled XpmToImage Usage:
 *  XpmToImage(xpminput,map, targwidth,targheight)
 * The constructed image is targwidth x targheight, filled by
 * repeating the decoded pixmap.
 * 
 *  When a composite map is specified, it is expected
 *  to carry the compiled values for the pixel
 *  char array in xpm.
 *
 * The created image can be painted in a component : 
 * g.drawImage(image, 10,10, null );
 */

/*
 * XPM files have structure of form:
 * The structure for cpp = 1 is:
 * Line 0 width height colcount cpp
 *   Line 1 to 1 + colcount-1 : Colors
 *   Line 1 + colcount to height color-string-per-pixel.
 * 
 */

public class XPMImageDecoder
{
  public static boolean debugflag = true;

  protected static final void debug(String msg)
  {
    Logger.log(msg, Logger.STATEMENT);
  }


  // Supports only #RGB color model
  public static int NameToRGB(String name)
  {
    // Only "#RRGGBB" names are read; anything else maps to 0, a fully transparent black. The name
    // must have at least 7 chars after a '#', or substring throws.
    int rgb;
    if (name.charAt(0) == '#')
    {
      String Substr = name.substring(1, 7);
      rgb = Integer.parseInt(Substr, 16);
      // Forces alpha to opaque, e.g. "#FF0000" gives 0xFFFF0000.
      rgb |= 0xff<<24;
    }
    else
      rgb = 0;
    return rgb;
  }


  public static Image
    XpmToImage(String[] xpm)
  {
    ImageBytes ib = XpmToImageBytes(xpm,null);
    return BytesToImage(ib.getBytes(),
                        ib.getWidth(), ib.getHeight());
  }

  public static Image
    XpmToImage(String[] xpm, java.util.Hashtable colormap, int width, int height)
  {
    ImageBytes ib = XpmToImageBytes(xpm, colormap);
    int[] srcbuf  = ib.getBytes();
    int   srcw    = ib.getWidth();
    int   srch    = ib.getHeight();
    int[] dstbuf  = new int[width*height];
    int   h;
    int   w;
    int   y;
    int   x;

    // Tiles the source pixmap across the target. Partial tiles at the right and bottom edges are
    // clipped to the remaining width and height.
    for (h=0; h < height; h+=srch) {
      for (w=0; w < width; w+=srcw) {
        for (y=0; y < (h+srch>height? height-h:srch); y++) {
          x = ((w+srcw>width)? width-w:srcw);
          // Copies one source row of x pixels into target row h+y at column w.
          System.arraycopy(srcbuf, y*srcw, dstbuf, ((h+y)*width)+w, x);
        }
      }
    }
    return BytesToImage(dstbuf, width, height);
  }

  private static
    ImageBytes XpmToImageBytes(String[] xpm, java.util.Hashtable colormap)
  {
    int lc = 0;
    if (xpm == null)
    {
      debug("XpmToImage : Provided xpm is null!");
      return null;
    }

    int width, height, colcount, charsperpixel, colref, rgb, bytecount;
    StringTokenizer st;
    // A caller-supplied colormap is filled in place and its existing entries take priority over
    // the colour table.
    Hashtable colorlookup = (((colormap != null)) ? colormap :
                             new Hashtable(5));

    // 0  : width height colcount cpp
    // 1-N: Colors
    // N+ : colors per pixel
    st = new StringTokenizer(xpm[lc], " ");
    width = Integer.parseInt(st.nextToken());
    height = Integer.parseInt(st.nextToken());
    colcount = Integer.parseInt(st.nextToken());
    charsperpixel = Integer.parseInt(st.nextToken());
    lc++;

    debug("width=" + width +
      ",height=" + height +
      ",colcount=" + colcount +
      ",cpp=" + charsperpixel);

    // Generally the nul color is going to appear. Establish it first,
    // so that we can use the information for snippet processing later
    if (charsperpixel == 1)
    {
      // Space is preset to 0, so a space pixel is transparent even if the colour table defines it.
      colorlookup.put(new Integer(' '), new Integer(0));
    }
    else
    {
      int tmpchar = 0x2000;
      tmpchar |= 0x20;
      // For cpp > 1 the preset key is only the low 16 bits, 0x0020, the same key a space gets.
      colorlookup.put(new Integer(tmpchar & 0x0000FFFF), new Integer(0));

    }

    int[] imageb = new int[width * height];

    // Verify the colors tables
    bytecount = 0;
    while (colcount-- > 0)
    {
      String colorname = getColorName(xpm[lc]);
      // Only the first char is used as the key, which matches cpp=1 only.
      colref = (int)(xpm[lc].charAt(0));
      rgb = NameToRGB(colorname);
      // The first definition of a key wins; later duplicates are ignored.
      if (!colorlookup.containsKey(new Integer(colref)))
      {
        colorlookup.put(new Integer(colref), new Integer(rgb));
      } // end if
      lc++;
    } //end while

    // Verify the pixel table
    for (; lc < xpm.length; lc++)
    { // Next Line
      for (int pix = 0; pix < xpm[lc].length(); pix++)
      {
        int tmpchar = (int)xpm[lc].charAt(pix);
        colref = tmpchar & 0x0000FFFF;
        Integer pixchar = new Integer(colref);
        Integer pixval = (Integer)colorlookup.get(pixchar);
        // Throws NullPointerException for a pixel char missing from the colour table, and index
        // out of bounds if the rows hold more than width*height chars.
        imageb[bytecount++] = pixval.intValue();
      }
    } // end For lc
    // Fewer pixels than width*height leaves the remaining pixels at 0.
    if (bytecount < ((width * height) - 1))
    {
      // Odd case, if we have an xpm which has height and width less than
      // actually specified. Just alert the dangler
      debug("Warning.. pixmap truncated!");
    }
    return new ImageBytes(imageb, width, height);


  }

  /* ---------------
   * Raw pixel data with the width and height of the pixmap
   */
  static class ImageBytes
  {
    int[] mBytes;
    int mWidth;
    int mHeight;
    
    public ImageBytes(int[] b, int width, int height)
    {
      mBytes = b;
      mWidth = width;
      mHeight = height;
    }
    
    public int[] getBytes()
    {
      return mBytes;
    }
    
    public int getWidth()
    {
      return mWidth;
    }
    
    public int getHeight()
    {
      return mHeight;
    }
    
  } //end class ImageBytes

  /**
   * Packs ARGB ints into an AWT Image with scanline width equal to image width.
   */
  static Image BytesToImage(int[] bytes, int width, int height)
  {
    Image myimage;
    Toolkit tk = Toolkit.getDefaultToolkit();
    myimage =
        tk.createImage(new MemoryImageSource(width, height, bytes, 0, width));
    return myimage;
  }


  static String getColorName(String xpmline)
  {
    // Sketchy! we should check the colors table and find
    // the 'c' or 's' token, etc
    int parsemid = xpmline.indexOf("\tc");
    // A match at index 0 is treated as not found, since the key char must come first.
    if (parsemid <= 0)
      parsemid = xpmline.indexOf(" c");
    if (parsemid <= 0)
    {
      debug("Xpm: oops. no c found, in: " + xpmline);
      return null;
    }
    // Skips the separator, the 'c' and the one space after it, e.g. "a c #FFFFFF" yields
    // "#FFFFFF".
    parsemid += 3;
    int parsemidend = xpmline.indexOf('\t', parsemid);
    if (parsemidend == -1)
      parsemidend = xpmline.length();
    return xpmline.substring(parsemid, parsemidend);
  }

}
