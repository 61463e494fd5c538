package oracle.xdo.generator.pdf;

import java.io.IOException;
import java.io.OutputStream;

public class PDFExpInterpolationFunction extends PDFFunction
{

    public static final String RCS_ID =
        "$Header$";
    
    /**
     * These defaults are overwritten by the constructor, even when it is given null.
     */
    private float[] mC0 = {0.0f};

    private float[] mC1 = {1.0f};

    private float   mN;


    public PDFExpInterpolationFunction(int objNo, int genNo,
                                       float[] domain, float[] range,
                                       float[] c0, float[] c1, float n )
    {
        // Function type 2 is exponential interpolation.
        super(objNo, genNo, 2 /*FunctionType*/, domain, range);

        mC0 = c0;
        mC1 = c1;
        mN  = n ;
    }


    /** Writes the dictionary to the output stream and returns the number
        of bytes written.
        @param out the stream where the data are written.
    */
    public long output(OutputStream out) throws IOException 
    {	

        // FunctionType, Domain, Range
        super.output( out );

        // A null C0 or C1 is left out, so the PDF defaults of 0 and 1 apply.
        if ( mC0 != null )
        {
            printL(getArrayAsString("/C0", mC0));
        }
        if ( mC1 != null )
        {
            printL(getArrayAsString("/C1", mC1));
        }

        // N is written with default float formatting, so 1 is written as "1.0".
        printL("/N " + mN);

        printL(">>");
        printL("endobj");

        byte[] bytes = getBytes();

        out.write(bytes);

        return bytes.length;

    }


}
