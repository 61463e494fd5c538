package oracle.xdo.generator.pdf;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A PDF radial (type 3) shading.
 */
public class PDFRadialShading extends PDFShading
{
  public static final String RCS_ID = "$Header: /vob/tmp/xdo/src/oracle/xdo/generator/pdf/PDFRadialShading.java,v 1.4 2007/08/08 21:45:55 kdoe Exp $";

  private float[] mCoords;
  private boolean[] mExtend;

  /**
   * Creates a new PDF Radial Shading object with the specified object number
   * <p>
   * @param objNo    object number of new object
   * @param genNo    generation number of new object
   * @param domain   domain of this Shading
   * @param coords   array defining starting and ending coordinate
   * @param extend   array specifying if shading is drawn past coordinates
   */
  public PDFRadialShading(int objNo, int genNo, PDFFunction func,
                   float[] domain, float[] coords, boolean[] extend)
  {
    // Shading type 3 means radial, so the coordinates are expected to describe two circles.
    super( objNo, genNo, SHADING_RADIAL, domain, func);
    mCoords       = coords;
    mExtend       = extend;
  }

 /**
   * Outputs the PDF Radial Shading object to the output
   * stream and returns the length of the output.
   */
  public long output(OutputStream out) throws IOException
  {
    // The superclass writes the common shading entries and leaves the dictionary open for the
    // radial-specific keys.
    super.output(out);

    // A null coordinates or extend array leaves out that entry, and the dictionary is then closed
    // without it.
    if (mCoords!=null) printL(getArrayAsString("/Coords", mCoords));
    if (mExtend!=null) printL(getArrayAsString("/Extend", mExtend));

    printL(">>");
    printL("endobj");

    byte[] bytes = getBytes();
    out.write(bytes);

    return bytes.length;
  }
}
