package oracle.xdo.generator.pdf;

import java.io.IOException;
import java.io.OutputStream;

import oracle.xdo.common.font.subset.PDFTTFSubset;

public class PDFCIDSet extends PDFObject
{

    public static final String RCS_ID =
        "$Header$";
    
    PDFTTFSubset mSub = null;

    public PDFCIDSet( int objNo, int genNo, 
                       PDFTTFSubset sub
                    )
    {
        mObjNo    = objNo;
        mGenNo    = genNo;
        mSub      = sub;
    }

    /** Writes the dictionary to the output stream and returns the number
        of bytes written.
        @param out the stream where the data are written.
    */
    public long output(OutputStream out) throws IOException
    {
        // The subset object writes the whole stream itself; the byte count comes from it, and mSub
        // must not be null.
        return mSub.writeCIDSet( out );
    }


}
