package oracle.xdo.generator.pdf;

import java.io.IOException;
import java.io.OutputStream;

/** This class describes a PDF type 2 (axial) shading object.
*/
public class PDFAxialShading extends PDFShading
{
    /** The RevisionControlSystem string */
    public static final String RCS_ID =
        "$Header: /vob/tmp/xdo/src/oracle/xdo/generator/pdf/PDFAxialShading.java,v 1.4 2007/08/08 21:45:55 devuser Exp $";

    /** Coords, optional. Coordinates of the shading axis */
    private float[] mCoords;
    /** Extend, optional. whether to extend across the edge */
    private boolean[] mExtend;

    /** Constructs a PDF axial shading object. 
        @param objNo object no 
        @param genNo generation no 
    */
    public PDFAxialShading(int objNo, int genNo,
                           PDFFunction func, float[] domain, 
                           float[] coords, boolean[] extend)
    {
        // Shading type 2 is the axial shading.
        super(objNo, genNo, SHADING_AXIAL, domain, func);

        mCoords = coords;
        mExtend = extend;
    }


    /** Writes the dictionary to the output stream and returns the number of 
        bytes written.
        @param out the stream where the data are written.
        @return bytes written.
    */
    public long output(OutputStream out) throws IOException
    {
        // ShadingType, ColorSpace
        super.output(out);

        // Coords and Extend are left out when null, so the PDF reader's defaults apply.
        if (mCoords != null) {
            printL(getArrayAsString("/Coords", mCoords)); 
        }

        if (mExtend != null) {
            printL(getArrayAsString("/Extend", mExtend)); 
        }

        printL(">>");
        printL("endobj");

        byte[] bytes = getBytes();

        out.write(bytes);

        return bytes.length;

    }
}
