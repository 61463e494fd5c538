/*
 * Builds glyph outlines for a Type 3 font. Each Type3Coordinates object registers itself under its
 * glyph ID in the shared mCoords table when it is created, then records the path operators fed to
 * process as points tagged with operation flags. getShape replays those points into a Path2D,
 * passing each one through the font matrix and scaling it by pixels per em. The expected order is
 * to create a glyph's coordinates, feed it every instruction, and only then ask for its shape or
 * width.
 */
package oracle.xdo.pdf2x.common.fonts;

import java.awt.Shape;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Path2D;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo.common.log.Logger;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFKeyword;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFNumber;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFObject;

/**
 *  A utility class for extracting glyph shapes from Type 3 fonts.
 */
public class Type3ToShape
       extends OutlineToShape
{
 
  // types of operation for drawing glyphs
  private static final int OP_NONE       = 0x00;
  /**
   * The op codes are single bits tested with a bitwise AND in getShape, and only one bit is set
   * per point. OP_NONE marks the two control points that come before an OP_CURVETO point.
   */
  private static final int OP_MOVETO     = 0x01;
  private static final int OP_LINETO     = 0x02;
  private static final int OP_CURVETO    = 0x04;
  private static final int OP_ENDOFCONTOUR = 0x08;
   
  // maximum number of end points and points
  private static final int GLYF_MAX_END_POINTS = 100;
  /**
   * Each glyph holds at most this many points. A glyph with more makes addPoint throw
   * ArrayIndexOutOfBoundsException, which process catches and logs, and that operator's points are
   * dropped.
   */
  private static final int GLYF_MAX_POINTS     = 2000;

  // advance widths
  private Hashtable<Integer, Float> mWidths = new Hashtable<Integer, Float>();
  /**
   * Six affine terms {a, b, c, d, e, f} mapping glyph space to text space. translate reads them by
   * index, so the array must hold at least six values.
   */
  private double[] mFontMatrix;


  
  /**
   * Creates a new instance.
   */
  public Type3ToShape(double[] fontMatrix) throws IOException {
    mFontMatrix = fontMatrix;
  }


  /**
   * Applies the font matrix to the point and then scales by ppem. Example: with matrix
   * {0.001,0,0,0.001,0,0}, x=500, y=700 and ppem=16, y becomes -700, which gives (0.5, -0.7) and
   * then (8, -11.2).
   */
  private double[] translate(double x, double y, float ppem) {
    double tx, ty;

    // glyph space y axis points up, device space y axis points down
    y = -y; 
    tx = mFontMatrix[0] * x + mFontMatrix[2] * y + mFontMatrix[4];
    ty = mFontMatrix[1] * x + mFontMatrix[3] * y + mFontMatrix[5];
    return new double [] {tx*ppem, ty*ppem};
  }


  // gid -> Type3Coordinates
  private Hashtable<Integer, Type3Coordinates> mCoords = new Hashtable<Integer, Type3Coordinates>();


  /**
   * Registering a second set of coordinates under the same glyph ID replaces the first.
   */
  private void addCoords(int glyphID, Type3Coordinates coords) {
    mCoords.put(new Integer(glyphID), coords);
  }


  /**
   * Returns a shape for the given glyph ID.
   * @param glyphID Glyph ID to look for.
   * @param pointSize Required point size of glyph.
   * @param dpi resolution of the output. 
   * @return A shape representing the glyph (or null if not found or empty).
   */
  @Override
  public Shape getShape(int glyphID, float pointSize, int dpi)
    throws IOException
  {
    Type3Coordinates coords = mCoords.get(new Integer(glyphID));

    float ppem = FontUtil.getPixelsPerEm(pointSize, dpi);
    if (coords == null || coords.mNumPoints == 0)
      return null;

    Path2D p2d = new Path2D.Float();

    double[] pos = null;


    // The first recorded point starts the path, so it has a current point before the first lineTo
    // or curve. Path2D needs one for lineTo and getCurrentPoint. The loop then handles point 0
    // again.
    pos = translate(coords.mX[0], coords.mY[0], ppem);
    p2d.moveTo(pos[0], pos[1]);

    for (int i = 0; i < coords.mNumPoints; i++) {
      
      int op = coords.mOp[i];
      // Points flagged OP_NONE match none of these branches. They are skipped here and read later
      // as control points by the curve point that follows them.
      if ((op & OP_MOVETO) > 0) {
        pos = translate(coords.mX[i], coords.mY[i], ppem);
        p2d.moveTo(pos[0], pos[1]);
      }
      else if ((op & OP_LINETO) > 0) {
        
        pos = translate(coords.mX[i], coords.mY[i], ppem);

        p2d.lineTo(pos[0], pos[1]);
      }
      else if ((op & OP_CURVETO) > 0) {
        // A curve's two control points are always the two points recorded just before it, because
        // c, v and y each add three points together.
        double[] pos1 = translate(coords.mX[i - 2], coords.mY[i - 2], ppem);
        double[] pos2 = translate(coords.mX[i - 1], coords.mY[i - 1], ppem);
        double[] pos3 = translate(coords.mX[i], coords.mY[i], ppem);

        CubicCurve2D c = new CubicCurve2D.Float();

        c.setCurve(p2d.getCurrentPoint().getX(), p2d.getCurrentPoint().getY(),
                   pos1[0], pos1[1],
                   pos2[0], pos2[1],
                   pos3[0], pos3[1]);
        // The curve starts at the current point, so connecting it to the path continues the
        // segment without a jump.
        p2d.append(c, true);
      }

      // The point that h records carries only this flag, so its (0, 0) coordinates are never
      // drawn.
      if ((op & OP_ENDOFCONTOUR) > 0) {
        p2d.closePath();
      }
    }

    return p2d;
  }


  @Override
  public int getNumGlyphs()
    throws IOException
  {
    // Counts only glyphs that have outline coordinates. Widths set through setAdvanceWidth are not
    // counted.
    return mCoords.size();
  }


  /**
   * The advance is stored per unit of font size and is multiplied by the point size in
   * getAdvanceWidth.
   */
  public void setAdvanceWidth(int glyphID, float advance) {
    mWidths.put(new Integer(glyphID), new Float(advance));
  }
  

  /**
   * Calculates and returns the advance width of the given glyph ID
   * at the given font size.
   */
  @Override
  public float getAdvanceWidth(int glyphID, float fontSizePt)
    throws IOException
  {
    // An explicitly set width takes precedence over the width from d0 or d1.
    Float val = mWidths.get(new Integer(glyphID));
    if (val != null)
      return val.floatValue() * fontSizePt;

    Type3Coordinates coords = mCoords.get(new Integer(glyphID));
    if (coords != null) {
      double width = coords.getWidth();
      // The glyph-space width goes through the font matrix with y = 0 and a fixed 600 dpi scale.
      // Only the x component is returned, so a rotated font matrix shortens the result.
      double[] tw = translate(width, 0, FontUtil.getPixelsPerEm(fontSizePt, 600));
      return (float) tw[0];
    }

    return 0;
  }


  /**
   * A class used to parse a type 3 font glyph stream.
   */
  public class Type3Coordinates {

    // glyph bounding box
    private double        mXMin;
    private double        mYMin;
    private double        mXMax;
    private double        mYMax;

    private double        mWidth;

    /**
     * Next free slot in the three parallel arrays below, and the number of points recorded so far.
     */
    private int           mNumPoints;

    /**
     * Index i in mX, mY and mOp describes the same point.
     */
    private double[]      mX = new double[GLYF_MAX_POINTS];         
    private double[]      mY = new double[GLYF_MAX_POINTS];         
    private int[]         mOp = new int[GLYF_MAX_POINTS];

    
    /**
     * Create a new instance.
     */
    public Type3Coordinates(int glyphID)
    {
      // Registers this object with the outer table, so getShape can find the glyph as soon as it
      // is constructed.
      addCoords(glyphID, this);
    }

    public double getWidth() {
      return mWidth;
    }

    private void addPoint(double x, double y, int op) {
      mX[mNumPoints] = x;
      mY[mNumPoints] = y;

      mOp[mNumPoints] = op;
      mNumPoints++;
    }

    // curve to
    private void c(Vector inst) {
      
      double [] nx = new double[3];
      double [] ny = new double[3];
      
      nx[0] = ((PDFNumber) inst.elementAt(0)).getValue();
      ny[0] = ((PDFNumber) inst.elementAt(1)).getValue();
      nx[1] = ((PDFNumber) inst.elementAt(2)).getValue();
      ny[1] = ((PDFNumber) inst.elementAt(3)).getValue();
      nx[2] = ((PDFNumber) inst.elementAt(4)).getValue();
      ny[2] = ((PDFNumber) inst.elementAt(5)).getValue();

      addPoint(nx[0], ny[0], OP_NONE);
      addPoint(nx[1], ny[1], OP_NONE);
      addPoint(nx[2], ny[2], OP_CURVETO);
    }


    // curve to: first control point at the current point
    private void v(Vector inst) {
      
      double [] nx = new double[3];
      double [] ny = new double[3];
      
      // For v, the first control point is a copy of the previously recorded point. This needs at
      // least one earlier point, or the index becomes -1.
      nx[0] = mX[mNumPoints - 1];
      ny[0] = mY[mNumPoints - 1];
      nx[1] = ((PDFNumber) inst.elementAt(0)).getValue();
      ny[1] = ((PDFNumber) inst.elementAt(1)).getValue();
      nx[2] = ((PDFNumber) inst.elementAt(2)).getValue();
      ny[2] = ((PDFNumber) inst.elementAt(3)).getValue();

      addPoint(nx[0], ny[0], OP_NONE);
      addPoint(nx[1], ny[1], OP_NONE);
      addPoint(nx[2], ny[2], OP_CURVETO);
    }


    // curve to: second control point at the end point
    private void y(Vector inst) {
      
      double [] nx = new double[3];
      double [] ny = new double[3];
      
      nx[0] = ((PDFNumber) inst.elementAt(0)).getValue();
      ny[0] = ((PDFNumber) inst.elementAt(1)).getValue();
      nx[1] = ((PDFNumber) inst.elementAt(2)).getValue();
      ny[1] = ((PDFNumber) inst.elementAt(3)).getValue();
      // For y, the second control point and the end point are both the last operand pair, so the
      // curve ends flat into its end point.
      nx[2] = ((PDFNumber) inst.elementAt(2)).getValue();
      ny[2] = ((PDFNumber) inst.elementAt(3)).getValue();

      addPoint(nx[0], ny[0], OP_NONE);
      addPoint(nx[1], ny[1], OP_NONE);
      addPoint(nx[2], ny[2], OP_CURVETO);
    }

    private void m(Vector inst) {
      double x = ((PDFNumber) inst.elementAt(0)).getValue();
      double y = ((PDFNumber) inst.elementAt(1)).getValue();
      m(x, y);
    }


    private void m(double x, double y) {
      addPoint(x, y, OP_MOVETO);
    }


    private void l(Vector inst) {
      double x = ((PDFNumber) inst.elementAt(0)).getValue();      
      double y = ((PDFNumber) inst.elementAt(1)).getValue();      
      l(x, y);
    }


    /**
     * Line to: (x, y)
     */
    public void l(double x, double y) {
      addPoint(x, y, OP_LINETO);
    }


    /**
     * Records a close marker with dummy coordinates. getShape closes the contour when it reaches
     * this marker.
     */
    private void h() {
      addPoint(0, 0, OP_ENDOFCONTOUR);
    }

    

    // rectangle
    private void re(Vector inst) {
      double x = ((PDFNumber) inst.elementAt(0)).getValue();      
      double y = ((PDFNumber) inst.elementAt(1)).getValue();
      double width = ((PDFNumber) inst.elementAt(2)).getValue();      
      double height = ((PDFNumber) inst.elementAt(3)).getValue();
      
      // Traces the rectangle counter-clockwise from (x, y) as a closed contour. Example: 0 0 10 5
      // re gives (0,0), (10,0), (10,5), (0,5) and then a close marker.
      m(x, y);
      l(x + width, y);
      l(x + width, y + height);
      l(x, y + height);
      h();
    }

      
    public void process(Vector instruction) throws IOException {
      // Operands come first and the operator comes last in each instruction, so operand indexes
      // count from 0.
      String operator = ((PDFKeyword) instruction.elementAt(instruction.size() - 1)).toString();
      Object[] args = new Object[] { instruction };

      try {

      // glyph width and bounding box
      if ("d0".equals(operator)) {
        // Only the x advance of d0 is kept. Its y operand is ignored.
        mWidth = ((PDFNumber) instruction.elementAt(0)).getValue();      
      }
      else if ("d1".equals(operator)) {
        mWidth = ((PDFNumber) instruction.elementAt(0)).getValue();      
        mXMin = ((PDFNumber) instruction.elementAt(2)).getValue();      
        mYMin = ((PDFNumber) instruction.elementAt(3)).getValue();      
        mXMax = ((PDFNumber) instruction.elementAt(4)).getValue();      
        mYMax = ((PDFNumber) instruction.elementAt(5)).getValue();      
      }

      // path description
      else if ("m".equals(operator)) { // move to
        m(instruction);
      }
      else if ("v".equals(operator)) { // curve to
        v(instruction);
      }
      else if ("y".equals(operator)) { // curve to
        y(instruction);
      }
      else if ("l".equals(operator)) { // line to
        l(instruction);
      }
      else if ("c".equals(operator)) { // curve to
        c(instruction);
      }
      else if ("re".equals(operator)) { // rectangle
        re(instruction);
      }

      else if ("h".equals(operator) || "b".equals(operator) || "b*".equals(operator) || "s".equals(operator)) { // close
        // b, b* and s close the path and then paint it. Only the closing matters for the outline,
        // so they are handled the same as h.
        h();
      }

      else if ("f".equals(operator) || "B".equals(operator) || "B*".equals(operator) ||
               "F".equals(operator) || "f*".equals(operator) || "S".equals(operator)) { // fill
        // painting operators are ignored
      }

      else {
        // Unrecognized operators, such as colour or state changes, add no points and are only
        // logged.
        Logger.log("Type3ToShape: unknown opeartor " + operator, Logger.STATEMENT);
      }

      } catch (Exception e) {
        // A bad operand, such as a non-number or a missing index, stops only this instruction.
        // Points added before the failure stay recorded, and the operands are logged one by one.
        Logger.log(e, Logger.ERROR);
        Logger.log("operator:" + operator + " invokation failed.", Logger.ERROR);
        for (int i = 0; i < instruction.size(); i++) {
          PDFObject obj = (PDFObject)instruction.elementAt(i);
          Logger.log(obj.toString(), Logger.ERROR);
        }
      }
    }
  }


}
