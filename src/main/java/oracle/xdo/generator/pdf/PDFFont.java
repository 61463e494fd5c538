/*
 * Writes one PDF font dictionary object, with a layout chosen by the kind of font it was built
 * for. The kinds are standard Type1, custom Type1 with widths, simple TrueType with widths
 * computed from glyph metrics, Type3, and the Type0 and CIDFontType2 pair whose bytes come from a
 * PDFTTFSubset. Each constructor fixes mType and fills only the fields that kind needs, and output
 * switches on mType. Dictionary kinds print into the inherited buffer, copy getBytes to the stream
 * and return the byte count. Subset kinds hand the stream to the subset, and custom Type1 and
 * Type3 also rely on object numbers or streams assigned by the caller.
 */
package oracle.xdo.generator.pdf;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Vector;

import oracle.xdo.common.font.TrueTypeFont;
import oracle.xdo.common.font.Type1CustomFont;
import oracle.xdo.common.font.Type3Font;
import oracle.xdo.common.font.subset.PDFTTFSubset;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.util.Hex;

/**
 * PDF Font of PDFDocument.
 *
 * Font type: Type1, Type1 Custom, TrueType, CID Type0, CID Type2, Type3
 *
 */
public class PDFFont extends PDFObject
{
  public static final String RCS_ID = "$Header: xdo/src/oracle/xdo/generator/pdf/PDFFont.java /main/6 2016/12/23 12:34:20 timai Exp $";
  /**
   * Kind codes held in mType. Each constructor sets exactly one of them, and output switches on
   * it. No constructor sets CIDTYPE0, and that case writes nothing.
   */
  private static final int TYPE0_FOR_CIDTYPE2 = 0;
  private static final int TYPE1 = 1;
  private static final int TYPE1_CUSTOM = 2;
  private static final int TRUETYPE = 3;
  private static final int CIDTYPE0 = 4;
  private static final int CIDTYPE2 = 5; 
  private static final int TYPE3 = 6; 
    

  private int mType;
  private String mBaseFont = null;
  private String mEncoding = null;

  private Vector mDescendantFonts = new Vector();
  private String mFontName = null;

  private Type1CustomFont mT1C;

  private TrueTypeFont mTTF = null;
  private int mFontDescNo = -1;
  private PDFTTFSubset mSubset = null;

  /**
   * Object and generation numbers of the Type3 Encoding and CharProcs objects, printed as indirect
   * references in the font dictionary.
   */
  private int mEncObjNo, mEncGenNo, mCharProcObjNo, mCharProcGenNo;
  /**
   * ToUnicode stream of a Type3 font; its CMap content is appended during output.
   */
  private PDFStream mCMapT3;
  private Type3Font mT3;
  
  private boolean mLocalFont = false;
  private PDFResources mResources;

  public PDFFont(int objNo, int genNo, String fontName, String baseFont,
                 String encoding)
  {
    this.mType = TYPE1;
    mObjNo = objNo;
    mGenNo = genNo;
    mFontName = fontName;
    mBaseFont = baseFont;
    mEncoding = encoding;
  }

  public PDFFont(int objNo, int genNo, String fontName, Type1CustomFont t1c)
  {
    this.mType = TYPE1_CUSTOM;
    mObjNo = objNo;
    mGenNo = genNo;
    mFontName = fontName;

    // The family name becomes a PDF name by prefixing '/', with no escaping. Symbol and ITC Zapf
    // Dingbats get no /Encoding entry, so their built-in encoding applies; every other family uses
    // WinAnsiEncoding.
    mBaseFont = "/" + t1c.getFamilyName();
    if (!t1c.getFamilyName().equals("Symbol") &&
        !t1c.getFamilyName().equals("ITC Zapf Dingbats"))
    {
      mEncoding = "/WinAnsiEncoding";
    }
    this.mT1C = t1c;
        
  }

  public PDFFont(int objNo, int genNo, String fontName, String baseFont,
                 String encoding, TrueTypeFont ttf, int fontDescNo)
  {
    this.mType = TRUETYPE;
    mObjNo = objNo;
    mGenNo = genNo;
    mFontName = fontName;
    mBaseFont = baseFont;
    mEncoding = encoding;
    mTTF = ttf;
    mFontDescNo = fontDescNo;
  }

  // Type0 font whose output is written by the subset.
  public PDFFont(int objNo, int genNo,
                 String fontName, PDFTTFSubset subset)
  {
    this.mType = TYPE0_FOR_CIDTYPE2;
    mObjNo = objNo;
    mGenNo = genNo;
    mFontName = fontName;
    mSubset = subset;
  }

  // CIDFontType2 font whose output is written by the subset.
  public PDFFont(int objNo, int genNo, PDFTTFSubset subset) {
      this.mType = CIDTYPE2;      
      mObjNo = objNo;
      mGenNo = genNo;      
      mSubset = subset;
  }

  // This is for Type3 Fonts.
  public PDFFont(int objNo, int genNo, int encNo, int encGenNo, 
                    int charProcNo, int charProcGenNo, 
                    String fontname, PDFStream toUnicode, Type3Font type3) {
    this.mType = TYPE3;
    mObjNo = objNo;
    mGenNo = genNo;
    mEncObjNo = encNo;
    mEncGenNo = encGenNo;
    mCharProcObjNo = charProcNo;
    mCharProcGenNo = charProcGenNo;
    mFontName = fontname;
    mCMapT3 = toUnicode;
    mT3 = type3;
  }

  public String getFontDisplayName()
  {
      return mFontName;
  }

  public void addDescendantFont(PDFFont font)
  {
      mDescendantFonts.addElement(font);
  }
  
  /**
   * Delegates to the subset. Only fonts built with a PDFTTFSubset have one; otherwise mSubset is
   * null and the call throws NullPointerException.
   */
  public Object addString(String str) {
      return mSubset.addString(str);
  }

  public boolean isLocalFont() {return mLocalFont;}
  
  public void setLocalFont(boolean flag) {
      mLocalFont = flag;
  }

  public void setResources(PDFResources resources) {
      mResources = resources;
  }
  
  // Returns PDF Font name in Name object
  public static String getPDFFontName(TrueTypeFont ttf)
  {
    StringBuffer name = new StringBuffer();
    int c;

    name.append('/');
    String fullName = ttf.getFullName();
    for (int i = 0; i < fullName.length(); i++)
    {
      c = fullName.charAt(i);
      // Printable ASCII other than '/', '(', ')' and '#' is copied as is. Those four delimiters
      // and codes 32 or below are escaped as '#' plus Hex.hex of the code at width 2. Codes above
      // 126 become a literal 'Z'. For 'Arial Bold', the space (code 32) takes the escape branch,
      // and an 'é' in a name would become 'Z'.
      if (c > 32 && c != 47 && c != 40 && c != 41 && c != 35)
      {
        if (c >= 33 && c <= 126)
        {
          name.append((char)c);
        }
        else
        {
          name.append('Z');
        }
      }
      else
      {
        name.append('#');
        name.append(Hex.hex(c, 2));
      }
    }

    return name.toString();
  }

  public long output(OutputStream out)
    throws IOException
  {
    long length = 0;

    int firstChar, lastChar;
    int unitsPerEm;
    int[] widths;

    // length stays 0 unless bytes were written, so the CIDTYPE0 kind and a missing subset both
    // return 0.
    switch (mType)
    {
    case TYPE0_FOR_CIDTYPE2:    
        // Subset kinds write nothing themselves. With no subset, only an error is logged.
        if(mSubset != null) {
            length = mSubset.writeType0(out);
        }
        else {
            Logger.log(this, "Unexpected error!! FSE is not set.", Logger.ERROR);
        }
        break;
        /**
         * Type0 Font
         * /Type /Font
         * /Subtype? (get from font data)
         * /BaseFont? (/BaseFont /PDFFontName + /FontStyle)
         * /Encoding /Identity-H
         * /DescendantFonts [x 0 R]
         */
    case CIDTYPE2: 
        if(mSubset != null) {
            length = mSubset.writeCIDType2(out);
        }
        else {
            Logger.log(this, "Unexpected error!! FSE is not set.", Logger.ERROR);
        }
        break;
    case CIDTYPE0:
      // Not yet
        
      break;
        
    case TYPE1:
        // printL accumulates into this object's own buffer. getBytes then yields the whole object,
        // which is written in one call and counted.
        printL(getIDString() + "obj");
        printL("<<");
        printL("/Type /Font");
        printL("/Subtype /Type1");
        if (mBaseFont != null)
        {
            printL("/BaseFont " + mBaseFont);
        }
        if (mEncoding != null)
        {
            printL("/Encoding " + mEncoding);
        }
        printL(">>");
        printL("endobj");

        byte[] bytes = getBytes();
        out.write(bytes);
        length = bytes.length;
        break;
        /**
         * Type1 Font
         * /Type /Font
         * /Subtype /Type1
         * /BaseFont /Times-Bold
         * /Encoding /WinAnsiEncoding
         */
    case TYPE1_CUSTOM:
        printL(getIDString() + "obj");
        printL("<<");
        printL("/Type /Font");
        printL("/Subtype /Type1");
        if (mBaseFont != null)
        {
            printL("/BaseFont " + mBaseFont);
        }
        if (mEncoding != null)
        {
            printL("/Encoding " + mEncoding);
        }
        // Widths holds one entry per code from FirstChar to LastChar, read from index 0 of
        // getWidths. For FirstChar 32 and LastChar 126, that is 95 entries.
        printL("/FirstChar " + mT1C.getFirstChar());
        printL("/LastChar " + mT1C.getLastChar());
        print("/Widths [");
        widths = mT1C.getWidths();
        for (int i = 0; i < mT1C.getLastChar() - mT1C.getFirstChar() + 1; i++)
            print(" " + widths[i]);
        printL(" ]");
        
        // The descriptor is referenced as the next object number with generation 0, so it has to
        // be created as mObjNo + 1.
        printL("/FontDescriptor " + (mObjNo + 1) + " 0 R");
        printL(">>");

        printL("endobj");

        bytes = getBytes();
        out.write(bytes);
        length = bytes.length;
        break;
    case TRUETYPE:
        printL(getIDString() + "obj");
        printL("<<");
        printL("/Type /Font");
        printL("/Subtype /TrueType");
        printL("/BaseFont " + mBaseFont);
        printL("/Encoding " + mEncoding);
        printL("/FontDescriptor " + mFontDescNo + " 0 R");
        // The range is fixed to codes 32 through 255, which gives 224 widths whatever the encoding
        // is.
        firstChar = 32;
        lastChar = 255;
        printL("/FirstChar " + firstChar);
        printL("/LastChar " + lastChar);
        unitsPerEm = mTTF.getUnitsPerEm();
        print("/Widths [");
        for (int i = firstChar; i < lastChar + 1; i++)
        {
            // Each code is mapped to a glyph index, its advance width is read, and the width is
            // scaled to 1000 units per em with integer division. For example, advance 1229 at 2048
            // units per em gives 1229000 / 2048 = 600.
            int aw = mTTF.getAdvanceWidth(mTTF.charToIndex(i));
            print(" " + aw*1000/unitsPerEm);
        }
        printL(" ]");
        printL(">>");
        printL("endobj");

        bytes = getBytes();
        out.write(bytes);
        length = bytes.length;
        break;
    case TYPE3:
        printL(getIDString() + "obj");
        printL("<<");
        printL("/Type /Font");
        printL("/Subtype /Type3");
        printL(getArrayAsString("/FontBBox", mT3.getBBox()));
        double[] matrix = mT3.getFontMatrix();
        StringBuffer masb = new StringBuffer(1024);
        // Entries 0 and 3 go through BigDecimal, which prints the double's exact value without
        // narrowing it to float. The other four entries are narrowed to float and formatted by
        // f2s.
        masb.append("/FontMatrix [")
            .append(new BigDecimal(matrix[0])).append(" ")
            .append(f2s( (float)matrix[1])).append(" ")
            .append(f2s( (float)matrix[2])).append(" ")
            .append(new BigDecimal(matrix[3])).append(" ")
            .append(f2s( (float)matrix[4])).append(" ")
            .append(f2s( (float)matrix[5])).append("]");
        printL(masb.toString());
        printL("/CharProcs " + mCharProcObjNo + " " + mCharProcGenNo + " R");
        printL("/Encoding " + mEncObjNo + " " + mEncGenNo + " R");
        printL("/FirstChar " + mT3.getFirstChar());
        printL("/LastChar " + mT3.getLastChar());
        printL(getArrayAsString("/Widths", mT3.getWidths()));
        // The CMap text is appended to the ToUnicode stream only here, so that stream has to be
        // written after this font to carry it.
        printL("/ToUnicode " + mCMapT3.getIDString() + "R");
        mCMapT3.appendL(mT3.createPDFCMapTable());
        if (mResources != null)
            printL("/Resources " + mResources.getIDString() + "R");
        printL(">>");
        printL("endobj");
        
        bytes = getBytes();
        out.write(bytes);
        length = bytes.length;
    default:
    }

    return length;
  }
}
