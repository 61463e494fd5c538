/*
 * Writes a PDF font descriptor for a custom Type1 font, a simple TrueType font, or a CID TrueType
 * subset. Type1 values are copied from the font's own metrics. TrueType values are scaled from
 * font units to 1000 per em. The subset kind writes itself through PDFTTFSubset.writeFontDesc.
 * Dictionary kinds print into the inherited buffer and return the number of bytes written.
 */
package oracle.xdo.generator.pdf;

import java.io.IOException;
import java.io.OutputStream;

import oracle.xdo.common.font.TrueTypeFont;
import oracle.xdo.common.font.Type1CustomFont;
import oracle.xdo.common.font.subset.PDFTTFSubset;
import oracle.xdo.common.log.Logger;

public class PDFFontDesc extends PDFObject
{
    public static final String RCS_ID = "$Header: /vob/tmp/xdo/src/oracle/xdo/generator/pdf/PDFFontDesc.java,v 1.4 2007/08/08 21:45:55 bokim Exp $";
    public static final int TYPE_TYPE1_CUSTOM = 0;
    public static final int TYPE_TRUETYPE = 1;
    public static final int TYPE_CIDTYPE2 = 2; // Contains an instance of Subset
    private int mType = TYPE_TYPE1_CUSTOM;
    
    Type1CustomFont mT1C = null;
    TrueTypeFont mTT = null;
    PDFTTFSubset mSub = null;

    public PDFFontDesc(int objNo, int genNo, Type1CustomFont t1c)
    {
	mType = TYPE_TYPE1_CUSTOM;
	mObjNo = objNo;
	mGenNo = genNo;
	mT1C = t1c;
    }

    public PDFFontDesc(int objNo, int genNo, TrueTypeFont ttf)
    {
	mType = TYPE_TRUETYPE;
	mObjNo = objNo;
	mGenNo = genNo;
	mTT = ttf;
    }
    
    public PDFFontDesc(int objNo, int genNo, PDFTTFSubset sub) {
        mType = TYPE_CIDTYPE2;
        mObjNo = objNo;
        mGenNo = genNo;
        mSub = sub;
    }
    
    public long output(OutputStream out)
        throws IOException
    {
	int[] bb;
        long len = 0;
	boolean isFixedPitch;
	float italicAngle = 0;
	int unitsPerEm, ascent = 0, descent = 0, capHeight = 0, flags = 0;
    
    
	switch (mType)
	{
	case TYPE_TYPE1_CUSTOM:

            bb = mT1C.getBBox();
            printL(getIDString() + "obj");
            printL("<<");
            printL("/Type /FontDescriptor");
            printL("/FontName /" + mT1C.getFamilyName());
            printL("/Ascent " + mT1C.getAscent());
            // The sign of getDescent is flipped, so a positive value from the font becomes a
            // negative Descent.
            printL("/Descent " + -mT1C.getDescent());
            printL("/CapHeight " + mT1C.getCapHeight());
            printL("/Flags " + mT1C.getFlags());
            printL("/FontBBox [" + bb[0] + " " + bb[1] + " " + bb[2] + " " + bb[3] + "]");
            printL("/ItalicAngle " + mT1C.getItalicAngle());
            printL("/StemV 0");
            // The embedded font program is referenced as the next object number with generation 0,
            // so the font file object has to be created as mObjNo + 1.
            printL("/FontFile " + (mObjNo+1) + " 0 R");
            printL(">>");
            printL("endobj");
            byte[] bytes = getBytes();
            out.write(bytes);
            len = bytes.length;
            break;
	case TYPE_TRUETYPE:
            unitsPerEm = mTT.getUnitsPerEm();
            // Metrics scale to 1000 units per em with integer division, which truncates toward
            // zero. Ascender 1854 at 2048 units per em gives 905, and descender -434 gives -211.
            ascent = mTT.getAscender()*1000/unitsPerEm;
            descent = mTT.getDescender()*1000/unitsPerEm;
            capHeight = mTT.getCapHeight()*1000/unitsPerEm;
            isFixedPitch = mTT.isFixedPitch();
            italicAngle = mTT.getItalicAngle();
            // Flag bits follow the PDF font descriptor layout. 0x20 marks the font nonsymbolic,
            // 0x01 adds fixed pitch, and 0x40 adds italic whenever the angle is non-zero.
            flags = 0x0020;
            if (isFixedPitch)
                flags = flags | 0x0001;
            if (italicAngle != 0x0000)
                flags = flags | 0x0040;
	

            TrueTypeFont.BoundingBox boundingbox = mTT.getBoundingBox();
            int llx = boundingbox.mXMin*1000/unitsPerEm;
            int lly = boundingbox.mYMin*1000/unitsPerEm;
            int urx = boundingbox.mXMax*1000/unitsPerEm;
            int ury = boundingbox.mYMax*1000/unitsPerEm;
            int stemV = 0;

            printL(getIDString()+"obj");
            printL("<<");
            printL("/Type /FontDescriptor");
            // The name comes from PDFFont.getPDFFontName, which escapes delimiters and replaces
            // non-ASCII characters with 'Z'.
            printL("/FontName " + PDFFont.getPDFFontName(mTT));
            printL("/Ascent " + ascent);
            printL("/Descent " + descent);
            printL("/CapHeight " + capHeight);
            printL("/Flags " + flags);
            printL("/FontBBox [ " + llx + " " + lly + " " + urx + " " + ury + " ]");
            printL("/ItalicAngle " + italicAngle);
            printL("/StemV " + stemV);
            printL(">>");
            printL("endobj");

            bytes = getBytes();
            out.write(bytes);
            len = bytes.length;
            break;

        case TYPE_CIDTYPE2: 
            // Without a subset, only an error is logged and 0 is returned.
            if(mSub != null) {
                len = mSub.writeFontDesc(out);
            }
            else {
                Logger.log("FontDesc: Unexpected error!!", Logger.ERROR);
            }
            break;
	default:
	}
        
        return len;
    }
}
