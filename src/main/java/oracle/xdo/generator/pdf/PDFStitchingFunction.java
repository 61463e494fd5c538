package oracle.xdo.generator.pdf;

import java.io.IOException;
import java.io.OutputStream;

public class PDFStitchingFunction extends PDFFunction {
    public static final String RCS_ID = 
    "$Header: /vob/tmp/xdo/src/oracle/xdo/generator/pdf/PDFStitchingFunction.java,v 1.4 2007/08/08 21:45:55 jdoe Exp $";
    
    private PDFObject[] mFunctions;
    private float[] mBounds;
    private float[] mEncode;
    
    public PDFStitchingFunction(int objNo, int genNo, float[] domain, float[] range, 
                                PDFObject[] functions, float[] bounds, float[] encode) {
        // Type 3 is passed on to PDFFunction; the function array, bounds and encode are each
        // written only when non-null.
        super(objNo, genNo, 3, domain, range);
        mFunctions = functions;
        mBounds = bounds;
        mEncode = encode;
    }
    
        /**
         * Writes the object to the specified stream.
         * @param out the stream to which the data is written.
         * @return the length of the object when the bytes are written out.
         * @exception IOException if writing to the stream fails.
         */
        public long output(OutputStream out) throws IOException 
        {
            super.output(out);
            if(mFunctions != null){
                // The functions array is written as a list of object references.
                printL(getArrayAsString("/Functions",mFunctions));
            }
            if (mBounds != null) {
                printL(getArrayAsString("/Bounds", mBounds));
            }
            if (mEncode != null) {
                printL(getArrayAsString("/Encode", mEncode));
            }
            
            printL(">>");
            printL("endobj");
            byte[] bytes = this.getBytes();
            out.write(bytes);
           
            return (bytes.length);
        }
    
    
}
