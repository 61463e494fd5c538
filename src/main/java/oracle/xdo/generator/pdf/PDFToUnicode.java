/*
 * Wraps a font subset so it can be written out like other PDF objects. output hands the stream to
 * the subset's writeToUnicode and returns the length that call reports.
 */
package oracle.xdo.generator.pdf;

import java.io.IOException;
import java.io.OutputStream;

import oracle.xdo.common.font.subset.PDFTTFSubset;

public class PDFToUnicode extends PDFObject {
    public static final String RCS_ID = 
    "$Header: /vob/tmp/xdo/src/oracle/xdo/generator/pdf/PDFToUnicode.java,v 1.4 2007/08/08 21:45:55 jdoe Exp $";
    
    PDFTTFSubset mSub = null;
    
    public PDFToUnicode(int objNo, int genNo, PDFTTFSubset sub) {
        mObjNo = objNo;
        mGenNo = genNo;
        mSub = sub;
    }

    public long output(OutputStream out) throws IOException {
        return mSub.writeToUnicode(out);
    }
}
