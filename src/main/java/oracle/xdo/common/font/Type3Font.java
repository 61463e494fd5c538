package oracle.xdo.common.font;

import java.io.IOException;
import java.util.Hashtable;

import oracle.xdo.svg.PDFType3SVGFont;

public class Type3Font implements BaseFont
{
  public final static String RCS_ID = "$Header: xdo/src/oracle/xdo/common/font/Type3Font.java /main/5 2014/03/04 18:22:24 rroe Exp $";
  
  private String mLogicalName;
  
  /** Full name. */
  private String mFullName;
  
  /** Family name. */
  private String mFamilyName;
  
  // Type3 Font special metrics
  /** The ascent of the svg font. */
  private double mAscender;
  
  /** The descent of the svg font. */
  private double mDescender;
  
  /** The maximum advance width. */
  private double mMaxAdvance;
  
  /** First char in the widths array. */
  private int mFirstChar;
  
  /** Last char in the widths array. */
  private int mLastChar;
  
  /** Bounding box */
  private double[] mBBox;
  
  /** Glyph widths in glyph space [mFirstChar..mLastChar]. */
  private double[] mWidths;
  
  /** The codepoints for font map */
  private char[] mChars;
  
  /** Sorted codepoints for font subset */
  private char[] mSortedChars;
  
  /** The glyph commands */
  private String[] mCommands;
  
  /** font matrix. */
  private double[] mFontMatrix;
  
  /** missing glyph width */
  private double mMissingGlyphWidth;
  
  /** missing glyph command */
  private String mMissingGlyphCommand;
  
  /** font cmap table */
  private Hashtable mCMap;
  
  /** the cmap index array mapping Unicode to index */
  private int[] mCMapArray;
  
  /** Flag to indicate if this is a SVG font */
  protected boolean mSVGFont = false;
  
  /** Type3Font */
  public Type3Font()
  {
    // nothing to do
  }
  
  /** Type3Font */
  public Type3Font(PDFType3SVGFont fontMetric)
    throws IOException
  {
    this(fontMetric.getFontName(), fontMetric.getAscent(), fontMetric.getDescent(),
         fontMetric.getHorizAdvX(),
         fontMetric.getWidths(), fontMetric.getUnicodes(),
         fontMetric.getGlyphCommands(), fontMetric.getFontMatrix(),
         fontMetric.getMissingGlyphCommand(), fontMetric.getMissingGlyphWidth());
    // Set after this(...) because init leaves the flag false.
    mSVGFont = true;
  }

  /** Type3Font */
  public Type3Font(String fontName, double ascender, double descender,
                   double horizAdvX, double[] widths, char[] chars,
                   String[] commands, double[] fontMatrix, String missingGlyphCmd,
                   double missingGlyphWidth)
    throws IOException
  {  
    init(fontName,ascender,descender,horizAdvX,widths,chars,commands,fontMatrix,missingGlyphCmd,missingGlyphWidth,false);
  }


  protected void init(String fontName, double ascender, double descender,
                   double horizAdvX, double[] widths, char[] chars,
                   String[] commands, double[] fontMatrix, String missingGlyphCmd,
                   double missingGlyphWidth, boolean enableSubFonts)
    throws IOException
  {  
    // Codes are written as one byte (two hex digits), and 0 is kept for the missing glyph. A
    // single font therefore holds at most 255 glyphs, coded 1..255; exactly 255 is accepted. Only
    // callers passing enableSubFonts skip this check.
    if(!enableSubFonts && chars.length > 255)
    {
      throw new IOException("Only 255 glyphs supported in one single Type3 font");
    }
    
    mLogicalName = fontName;
    // metrics as PDF points
    mFullName=  fontName;
    mFamilyName = fontName;
    // Metrics are divided by 1000 so they become per point of font size. Ascender 800 gives 0.8,
    // which is 9.6 at 12pt.
    mAscender =  ascender/1000.0;
    mDescender = descender/1000.0;
    mMaxAdvance = horizAdvX/1000.0;
    mChars = chars;
    // Both fields share the same array; it is not sorted here.
    mSortedChars = chars;
    
    mMissingGlyphCommand = missingGlyphCmd;
    mMissingGlyphWidth = missingGlyphWidth;
    
    // With a missing glyph, its width sits at index 0 and the real widths shift up by one, so
    // mWidths[i] matches CMap index i. With 10 chars, mWidths has 11 entries and codes run 0..10.
    if(mMissingGlyphCommand != null)
    {
      mWidths = new double[widths.length+1];
      mWidths[0] = mMissingGlyphWidth;
      System.arraycopy(widths, 0, mWidths, 1, widths.length);
      mFirstChar = 0;
    }
    else
    {
      mWidths = widths;
      mFirstChar = 1;
    }  
    // mLastChar is the glyph count, because codes are assigned 1..n in array order.
    mLastChar  = mChars.length;
    
    mCommands = commands;
    // calcBBox reads mDescender, mMaxAdvance and mAscender, so it must run after they are set.
    mBBox = calcBBox();
    
    mFontMatrix = fontMatrix;
    
    // Each char maps to its position + 1. For duplicate chars, the later position wins.
    mCMap = createCMap(mChars); 
    mCMapArray = createCMapArray(mChars);
  }
  
  /** indicates that this is a SVG based font */
  public boolean isSVGFont() {
    return mSVGFont;
  }
  
  /** Get the font name with spaces replaced by '#'. */
  public String getFontName() {
    // Spaces become '#', e.g. "My Font" gives "My#Font".
    return mLogicalName.replace(' ', '#');
  }
  
  /** convert to 2 digit hex chars */
  public String addString(String wstring) {
    
    int l = wstring.length();
    StringBuffer sb = new StringBuffer(l * 2);
    for(int i = 0; i < l; i++) {
      
      // Each code becomes two hex digits, for example 26 gives "1A". Chars with no glyph are
      // dropped, or written as "00" when a missing glyph exists. The masks keep only the low byte,
      // which covers every code in a font limited to 255 glyphs.
      int code = getCMapIndex(wstring.charAt(i));
      if (code >= 0) {
        
        sb.append(getHexChar((code >> 4) & 0x0F));
        sb.append(getHexChar(code & 0x0F));
        
      }
    }
    
    return sb.toString();  
    
  }

  /** convert to 2 digit hex chars 
   *  a char encoded as a UCS-2 codepoint
   */
  public String addChar(char wchar) {
    StringBuffer sb = new StringBuffer(10);
    int code = getCMapIndex(wchar);
      
    if (code >= 0) {
      sb.append(getHexChar((code >> 4) & 0x0F));
      sb.append(getHexChar(code & 0x0F));
    }
    
    return sb.toString();  
  }
  

  
  /** return a single hex char */
  private static final char getHexChar(int x) {
    // x must be 0..15; letters are uppercase.
    return (char)(x > 9 ? 'A' + (x -10) : '0' + x); 
  }
  
  private static final Hashtable createCMap(char[] chars) {
    
    int l = chars.length;
    Hashtable ht = new Hashtable(chars.length);
    
    for (int i=0; i < l; i++) {
      ht.put(new Character(chars[i]), new Integer(i+1));
    }
    
    return ht;
  
  }
  
  /** creates a CMap table with codepoints to correct glyphs */
  public String createPDFCMapTable() {
  
    StringBuffer sb = new StringBuffer(1024);
    sb.append("/CIDInit /ProcSet findresource begin\n");
    sb.append("12 dict begin begincmap /CIDSystemInfo\n");
    sb.append("<< /Registry (Oracle) /Ordering(UCS) /Supplement 0 >> def\n");
    sb.append("/CMapName /").append(mFamilyName.replace(' ','-')).append(" def\n");
    sb.append("/CMapType 2 def\n");
    sb.append("1 begincodespacerange\n");
    sb.append("<00> <FF>\n");
    sb.append("endcodespacerange\n");
    // The entry count is mWidths.length, which includes the missing-glyph entry when present.
    sb.append(""+mWidths.length+" beginbfchar\n");
    if(hasMissingGlyph())
    {
      sb.append("<00> <0000>\n"); // missing glyph is index 00
    }
    
    // Each entry maps one-byte code i to the char as four hex digits. Code 1 for 'A' gives "<01>
    // <0041>".
    for(int i=1; i <= mChars.length; i++) {
      // print CMap entries
      
      int c = mChars[i-1];
      
      sb.append("<")
        .append(getHexChar((i >> 4) & 0x0F))
        .append(getHexChar(i & 0x0F))
        .append("> <")
        .append(getHexChar((c >> 12) & 0x0F))
        .append(getHexChar((c >> 8) & 0x0F))
        .append(getHexChar((c >> 4) & 0x0F))
        .append(getHexChar(c & 0x0F))
        .append("> ");
    }
    sb.append("\nendbfchar\n");
    sb.append("endcmap\n");
    sb.append("CMapName currentdict /CMap defineresource pop\n");
    sb.append("end end\n");
    return sb.toString();
    
  }
  
  public int[] createCMapArray(char[] chars) {
    int k = 0;
    int l = chars.length;
    // Holds (code, char) pairs followed by two zero slots. Chars "AB" give [1,65,2,66,0,0].
    int[] array = new int[l * 2 + 2];
    for (int i = 0; i < l*2; i+=2) {
      array[i] = k+1;
      array[i+1] = chars[k++];
    }
    return array;
  
  }
  
  public String getMissingGlyphCommand() {
    return mMissingGlyphCommand;
  }
  
  
  public int[] getCMapArray() {
    return mCMapArray;
  }
  
  public int getCMapIndex(char c) {
    Character ch = new Character(c);
    if (mCMap.containsKey(ch))
      return ((Integer)mCMap.get(ch)).intValue();
    else if(hasMissingGlyph()) {
      // Unmapped chars use index 0 only when a missing glyph exists. Otherwise -1 is returned, and
      // callers skip the char.
      return 0;
    }
    return -1;
  }
  
  public boolean hasMissingGlyph()
  {
    return (mMissingGlyphCommand != null);
  }
  
  private double[] calcWidths(char[] chars, double[] charwidth)
    throws IOException
  {
    if(mSortedChars.length > 0)
    {
      mFirstChar = mSortedChars[0];
      mLastChar  = mSortedChars[mSortedChars.length-1];
      if(mLastChar > 255) mLastChar = 255;
      double[] widths = new double[(mLastChar - mFirstChar)+1];
      for(int i=0; i < charwidth.length; i++) {
        widths[chars[i] - mFirstChar ] = charwidth[i];
      }
     return widths;
    }
    else 
    {
      throw new IOException("Invalid font, no glyph found");
    }
  }
  
  private double[] calcBBox()
  {
    double[] bbox = new double[4];
    bbox[0] = -100.0;
    bbox[1] = mDescender * 1000.0;
    bbox[2] = mMaxAdvance * 1000.0;
    bbox[3] = mAscender * 1000.0;
    return bbox;
  }

  
  public char[] getChars() {
    return mChars;
  }
  
  public char[] getSortedChars() {
    return mSortedChars;
  }
  
  public int getFirstChar() {
    return mFirstChar;
  }
  
  public int getLastChar() {
    return mLastChar;
  }
  
  public float getLineGap(float size)
  {
    return 0.0f; 
  }
  
  public float getUnderlineOffset(float size)
  {
    // Not scaled by size, unlike the thickness, which is a tenth of the size.
    return (float)mDescender;
  }
  
  public float getUnderlineThickness(float size)
  {
    return (float)((double)size/10d);
  }
  
  public float getAscent()
  {
    return (float)mAscender;
  }
  
  public float getDescent()
  {
    // Always non-negative, unlike getDescent(float), which keeps the stored sign.
    return (float)((mDescender >= 0.0)?mDescender:-mDescender);
  }
  
  public double[] getWidths()
  {
    return mWidths; 
  }

  public double[] getBBox()
  {
    return mBBox; 
  }
  
  public double[] getFontMatrix() {
    return mFontMatrix;
  }
  
  public String[] getCommands()
  {
    return mCommands;
  }
  
  // PDF support methods
  /** Get the font ascent in point sizes */
  public float getAscent(float fontSize)
  {
    return (float)(mAscender * (double)fontSize);
  }

  /** Get the font descent in points sizes */
  public float getDescent(float fontSize)
  {
    return (float)(mDescender * (double)fontSize);
  }
  
  /** Get the line height of the font. */
  public float getLineHeight(float fontSize)
  {
    // The line gap is 0, so the height is ascent plus descent with the descent's stored sign.
    return getAscent(fontSize) + getDescent(fontSize);
  }

  /** Get the maximum advance width of the font.
   *
   * @param fontSize      The font size.
   * @return              The font maximum advance width.
   */
  public float getMaxAdvance(float fontSize)
  {
    return (float)(mMaxAdvance * (double)fontSize);
  }
  
  /** Get the width of one char in pdf space. */
  private double getCharWidth(char c)
  {
    int i = getCMapIndex(c);
    // The width is scaled by the font matrix x-scale; mWidths starts at code mFirstChar.
    if(i >= 0) return mWidths[i - mFirstChar]* mFontMatrix[0];

    return 0;
  }
  
  /** Get the width of a String.
   *
   * @param s The string to get the width.
   * @param fontSize      The font size.
   * @return The width of the string.
   */
  public float getWidth(String s, float fontSize)
  {
    float width = 0;
    for(int i=0; i < s.length(); i++) {
      width += getWidth(s.charAt(i), fontSize);
    }
    return width;
  }

  /**
   * Get the width of a code.
   *
   * @param charcode  The char code to get the width.
   * @param fontSize  The font size.
   * @return The width of the char code.
   */
  public float getWidth(int charcode, float fontSize)
  {
    return (float)(getCharWidth((char)charcode)* (double)fontSize);
  }

  /** Get the full name of the font. */
  public String getFullName()
  {
    return mFullName;
  }

  /** Get the family name of the font. */
  public String getFamilyName()
  {
    return mFamilyName;
  }

  /** Get the font type of the font. */
  public int getFontType()
  {
    return 4;
  }
  
  /** Check if a glyph exist for a given char code. */
  public boolean glyphExists(int charcode)
  {
    // Only mapped chars count, even when a missing glyph would be drawn instead.
    return mCMap.containsKey(new Character((char)charcode));
  }
  
  /**
   * Closes any opened streams, files used by the font.
   */
  public void close()
    throws IOException
  {
    // nothing to close
  }
  
  
  private static class CharArraySorter
  {
    public CharArraySorter() {}
    
    public final void sort(char[] vals)
    {
      sort(vals, 0, vals.length-1);
    }
    
    private final void sort(char[] vals,int s,int e)
    {
      if(s < e)
      {
        int p = pivot(vals, s, e);
        sort(vals, s, p-1);
        sort(vals, p+1, e);
      }  
    }
    
    private final int pivot(char[] vals,int s,int e)
    {
      int u = s+1;
      int d = e;
      char pv = vals[s];
      
      for(;;)
      {
        while (!(u > e)) {
          if (pv >= vals[u]) {
            u++;
            continue;
          }
          else {
            break;
          }
        }
        
        while(((d > s) && pv < vals[d]))
          d--;
          
        if (u > d) {
          swap(vals,s,d);
          return d;
        }
        else
         swap(vals,u,d);
      }  
    }
    
    private final void swap(char[] v,int i,int j)
    {
      char c=v[i];
      v[i]=v[j];
      v[j]=c;
    }
  }
}
