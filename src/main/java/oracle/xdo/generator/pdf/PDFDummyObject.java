package oracle.xdo.generator.pdf;

import java.io.IOException;
import java.io.OutputStream;

/** A dummy object needed for the refereneces
 */
public class PDFDummyObject extends PDFObject
{

    public static final String RCS_ID =
        "$Header: /vob/tmp/xdo/src/oracle/xdo/generator/pdf/PDFDummyObject.java,v 1.4 2007/08/08 21:45:55 devuser Exp $";
    
    /**
     * A placeholder that reserves an object number so other objects can refer to it.
     */
    public PDFDummyObject(int objNo, int genNo )
    {
        super();

        mObjNo    = objNo;
        mGenNo    = genNo;
    }

    /** Writes the dictionary to the output stream and returns the number 
        of bytes written.
    */
    public long output(OutputStream out) throws IOException
    {

        // Writes nothing and reports zero bytes.
        return 0;
    }

}
