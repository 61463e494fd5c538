/*
 * Builds the opening of a shading dictionary: the shading type, a color space that defaults to
 * /DeviceRGB, an optional domain, and an indirect reference to its function.
 */
package oracle.xdo.generator.pdf;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Class providing the basics of serializing a shading dictionary.
 */
public class PDFShading extends PDFObject {
    public static final String RCS_ID = 
    "$Header: /vob/tmp/xdo/src/oracle/xdo/generator/pdf/PDFShading.java,v 1.4 2007/08/08 21:45:55 jdoe Exp $";

public static final int SHADING_FUNCTION_BASED = 1;
public static final int SHADING_AXIAL = 2;
public static final int SHADING_RADIAL = 3;

private int mShapeType;
private float[] mDomain;
private PDFFunction mFunction;
private String mColorSpace = "/DeviceRGB";

public PDFShading(int objNo, int genNo, int shapeType, float[] domain, PDFFunction function) {
  super();
  mObjNo = objNo;
  mGenNo = genNo;
  mShapeType = shapeType;
  mDomain = domain;
  mFunction = function;
}
public void setColorSpace(String colorSpace) {
  mColorSpace = colorSpace;
}

public long output(OutputStream out) throws IOException {
    printL(this.getIDString() + "obj");
    printL("<<");
    
    printL("/ShadingType " + mShapeType);
    printL("/ColorSpace " + mColorSpace);
    
    if (mDomain != null) {
        printL(getArrayAsString("/Domain", mDomain));
    }

    // The function must be set, since its ID is read here. The dictionary is left open and nothing
    // is written to out, so the return value is always 0.
    printL("/Function " + mFunction.getIDString() + "R");

    return 0L;
}
}
