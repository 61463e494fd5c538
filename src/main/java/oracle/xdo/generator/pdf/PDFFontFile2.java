/*
 * Writes an embedded font program as a PDF object. A custom Type1 font is read from a PFB file at
 * construction and written as a stream, which may be deflated and encrypted. The TrueType kind
 * hands the stream to PDFTTFSubset.writeFontFile2. mDoCompress, mDoEncrypt and mSecurity are
 * inherited from PDFObject.
 */
package oracle.xdo.generator.pdf;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import oracle.xdo.common.font.PFBFontParser;
import oracle.xdo.common.font.subset.PDFTTFSubset;
import oracle.xdo.common.pdf.filter.DeflateFilter;

public class PDFFontFile2 extends PDFObject
{
    public static final String RCS_ID = "$Header: /vob/tmp/xdo/src/oracle/xdo/generator/pdf/PDFFontFile2.java,v 1.4 2007/08/08 21:45:55 bokim Exp $";
    public static final int TYPE_TYPE1_CUSTOM = 0;
    public static final int TYPE_TRUETYPE = 1;
    private int mType = TYPE_TYPE1_CUSTOM;
    
    private PFBFontParser mPFB = null;
    private byte[] mPFBData = null;
    private PDFTTFSubset mSub = null;


    public PDFFontFile2(int objNo, int genNo, String pfbPath)
    {
        mType = TYPE_TYPE1_CUSTOM;
        mObjNo = objNo;
        mGenNo = genNo;
    
        // Parsing happens here, so the PFB file is read once when the object is built.
        // getAllSections gives the bytes that are later written.
        mPFB = new PFBFontParser();
        mPFB.parse(new File(pfbPath));
        mPFBData = mPFB.getFontData().getAllSections();
    }

    public PDFFontFile2(int objNo, int genNo, PDFTTFSubset sub) {
        mType = TYPE_TRUETYPE;
        mObjNo = objNo;
        mGenNo = genNo;
        mSub = sub;
    }
    
    public long output(OutputStream out)
        throws IOException
    {
        long len = 0;
        byte[] data = null;
        
        switch (mType)
        {
        case TYPE_TYPE1_CUSTOM:
            // The header uses generation 0 whatever genNo was, which matches the 0 passed to
            // encrypt below.
            printL(mObjNo + " 0 obj");
            if (mDoCompress)
            {
                // Length is the byte count placed in the stream after deflation. Length1 to
                // Length3 are the section lengths that the PFB parser reported for the font data.
                data = DeflateFilter.deflate(mPFBData);
                printL("<< /Filter /FlateDecode /Length " + data.length);
                printL(" /Length1 " + mPFB.getFontData().getLength1());
                printL(" /Length2 " + mPFB.getFontData().getLength2());
                printL(" /Length3 " + mPFB.getFontData().getLength3());
                printL(">>");
            }
            else 
            {
                data = mPFBData;
                printL("<< /Length " + data.length);
                printL(" /Length1 " + mPFB.getFontData().getLength1());
                printL(" /Length2 " + mPFB.getFontData().getLength2());
                printL(" /Length3 " + mPFB.getFontData().getLength3());
                printL(">>");
            }
            printL("stream");

            if (mDoEncrypt)
            {
                // Encryption is applied to the already compressed bytes.
                printB(mSecurity.encrypt(data, mObjNo, 0));
            }
            else
            {
                printB(data);
            }
            // The empty line ends the data with a line break before endstream.
            printL("");
            printL("endstream");
            printL("endobj");
        
            byte[] bytes = getBytes();
            out.write(bytes);
            len = bytes.length;
            break;
        // mSub must be set for this kind; it is only assigned by the subset constructor.
        case TYPE_TRUETYPE:
            len = mSub.writeFontFile2(out);
            break;
        default: 
            break;
        }
        return len;
    }
}
