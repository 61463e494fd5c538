/*
 * Flattens a parsed path into a polyline and lays text along it. While the superclass handles path
 * commands, processCommand and getCordString collect one point per plain command, and the control
 * points of each curve command, which are sampled into short line steps. appendTranscodedString
 * then measures every segment and the total length. createTextStrings walks those lengths with
 * per-character widths and groups the characters that fit on one segment into a PDFTextString
 * rotated to that segment.
 */
package oracle.xdo.svg.obj;

import java.util.Vector;

import oracle.xdo.common.font.Font;
import oracle.xdo.svg.PDFTextString;

/**
 * SVG path whose segments are flattened into a polyline so that text can be
 * laid out along it.
 */
public class SVGTextPath extends SVGPath
{
  protected StringBuffer     _dummyCmd = new StringBuffer(1024);
  
  /**
   * These hold the superclass's last move and reference coordinates while appendTranscodedString
   * runs; it restores them afterwards.
   */
  protected Coordinate       _savedLastMoveCord;
  protected Coordinate       _savedRefCord;
  protected Vector           _cords = new Vector(100);
  /**
   * _lengths[i] is the distance from point i to point i+1 of _cords, so it has one entry fewer
   * than _cords.
   */
  protected double[]         _lengths;
  protected double           _totalLength;
  protected int              _pointIndex;
  /**
   * True only while a curve command (a, c, v, y or s) is handled; getCordString then copies each
   * coordinate into _recordedCoordinates.
   */
  protected boolean          _onRecord = false;
  protected Vector           _recordedCoordinates = new Vector(12);
  
  public SVGTextPath()
  {
    super();
    // Redirects the inherited command buffer to this instance's own buffer, so command text
    // produced during parsing collects there.
    _pathCmd = _dummyCmd;
  }
  
  public double[] getLengths()
  {
    return _lengths;
  }
  
  public double getTotalLength()
  {
    return _totalLength;
  }
  
  public Vector getCoordinates()
  {
    return _cords;
  }
  
  // Approximates each cubic Bezier segment with 20 straight line points.
  private static final void createCurvePoints(Vector cords, Vector curveCords)
  {
    for(int i=0; i<curveCords.size(); i+=3)
    {
      // Each curve starts at the last point already collected, so consecutive curves chain and
      // cords must not be empty.
      SVGCoordinate cord1 = (SVGCoordinate) cords.elementAt(cords.size()-1);
      double x1 = cord1.getActualX();
      double y1 = cord1.getActualY();
      Coordinate cord2 = (Coordinate) curveCords.elementAt(i);
      Coordinate cord3 = (Coordinate) curveCords.elementAt(i+1);
      Coordinate cord4 = (Coordinate) curveCords.elementAt(i+2);
      double x2 = cord2.getOffX();
      double y2 = cord2.getOffY();
      double x3 = cord3.getOffX();
      double y3 = cord3.getOffY();
      double x4 = cord4.getOffX();
      double y4 = cord4.getOffY();
      // Sampling skips t=0 because the curve's start point is already in cords.
      for(double t = 0.05; t<=1; t += 0.05)
      {
        double t0 = 1-t;
        double x = t0*t0*t0*x1 + 3*t0*t0*t*x2 + 3*t0*t*t*x3 + t*t*t*x4;
        double y = t0*t0*t0*y1 + 3*t0*t0*t*y2 + 3*t0*t*t*y3 + t*t*t*y4;
        cords.addElement(new SVGCoordinate(x, y));
      }
    }
  }

  protected boolean processCommand(char cmd, Vector params, boolean absolute,
    int t)
  {
    // Must be set before the superclass runs the command, because its getCordString calls decide
    // whether control points are recorded.
    _onRecord = (cmd=='a' || cmd=='c' || cmd=='v' || cmd=='y' || cmd=='s');
    if(super.processCommand(cmd, params, absolute, t))
    {
      if(_onRecord)
      {
        createCurvePoints(_cords, _recordedCoordinates);
        _recordedCoordinates.removeAllElements();
        _onRecord = false;
      }
      else
        _cords.addElement(new SVGCoordinate(_lastMoveCord.getOffX(), _lastMoveCord.getOffY()));
      return true;
    }
    return false;
  }
  
  protected void appendTranscodedString()
  {
    _savedLastMoveCord = _lastMoveCord;
    _savedRefCord = _lastRefCord;

    super.appendTranscodedString();

    int size = _cords.size();
    // With n points there are n-1 segments; e.g. points (0,0), (3,4), (3,10) give lengths 5 and 6
    // and a total length of 11.
    _lengths = new double[size-1];
    _totalLength = 0;
    for(int i=0; i<size-1; i++)
    {
      _lengths[i] = calculateLength((SVGCoordinate)_cords.elementAt(i),
        (SVGCoordinate)_cords.elementAt(i+1));
      _totalLength += _lengths[i];
    }

    // Restores the saved coordinates, so measuring leaves the superclass state as it was before
    // this call.
    _lastRefCord = _savedRefCord;
    _lastMoveCord = _savedLastMoveCord;
  }
  
  private static final double calculateLength(SVGCoordinate c1, SVGCoordinate c2)
  {
    double x1 = c1.getActualX();
    double x2 = c2.getActualX();
    double y1 = c1.getActualY();
    double y2 = c2.getActualY();
    return Math.sqrt((x2-x1)*(x2-x1)+(y2-y1)*(y2-y1));
  }

  public Vector createTextStrings(char[] cs, float[] clength, boolean isRTL,
    double offset, Font f, String colorString)
  {
    _pointIndex = 0;
    // length starts as the distance to skip before the first character; e.g. offset 0.25 on a
    // 20-unit path skips 5 units. curLength is what remains of the current segment.
    double length = _totalLength*offset, curLength;
    int i=0, li1=0, li2=0, ci1=0, ci2=0;
    new SVGCoordinate();
    Coordinate endCord, startCord;
    boolean lengthExhausted = false;

    Vector textStrings = new Vector(cs.length);
    if (isRTL)
    {
      // Right-to-left starts at the last segment and walks backwards, taking characters and widths
      // from the end of cs. Here curLength counts what is left toward the segment's start.
      i = _lengths.length-1;
      curLength = _lengths[i];
      while (ci2 < cs.length)
      {
        if (curLength > length)
        {
          curLength -= length;
          endCord = getCoordinateByOffset(i, _lengths[i]-curLength);
          li1 = i;
          while (ci2 < cs.length)
          {
            length = clength[clength.length-1-ci2];
            if (curLength >= length)
            {
              curLength -= length;
              ci2++;
            }
            else
              break;
          }
          if (ci2==ci1)
          {
            while (curLength < length)
            {
              length -= curLength;
              i--;
              if (i < 0)
              {
                i++;
                lengthExhausted = true;
                break;
              }
              curLength = _lengths[i];
            }
            if (!lengthExhausted)
              curLength -= length;
            else
              curLength = 0;
            ci2++;
          }
          startCord = getCoordinateByOffset(i, _lengths[i]-curLength);
          li2 = i;
          textStrings.addElement(createTextString(f, new String(cs, cs.length-ci2, ci2-ci1),
            startCord, endCord, li1, li2, colorString));
          if (lengthExhausted)
            break;
          ci1=ci2;
          length = 0;
        }
        else
        {
          length -= curLength;
          i--;
          if (i < 0)
            break;
          curLength = _lengths[i];
        }
      }
    }
    else
    {
      i = 0;
      curLength = _lengths[i];
      // E.g. lengths [10,10], offset 0.25 and widths 2,2,2. The first two characters run from the
      // midpoint of segment 0 to 1 unit before its end, and the third spans the corner.
      while (ci2<cs.length)
      {
        if (curLength>length)
        {
          curLength -= length;
          startCord = getCoordinateByOffset(i, curLength);
          li1 = i;
          while (ci2<cs.length)
          {
            length = clength[ci2];
            if (curLength>=length)
            {
              curLength -= length;
              ci2++;
            }
            else
              break;
          }
          // If no character fits, one character is stretched across segments until its width is
          // covered. If the path ends first, the character still ends at the last point and the
          // loop stops.
          if (ci2==ci1)
          {
            while (curLength < length)
            {
              length -= curLength;
              i++;
              if (i >= _lengths.length)
              {
                i--;
                lengthExhausted = true;
                break;
              }
              curLength = _lengths[i];
            }
            if (!lengthExhausted)
              curLength -= length;
            else
              curLength = 0;
            ci2++;
          }
          endCord = getCoordinateByOffset(i, curLength);
          li2 = i;
          textStrings.addElement(createTextString(f, new String(cs, ci1, ci2-ci1),
            startCord, endCord, li1, li2, colorString));
          if (lengthExhausted)
            break;
          ci1=ci2;
          length = 0;
        }
        else
        {
          // The skip distance covers this whole segment, so the code moves on. If the segments run
          // out, nothing more is placed.
          length -= curLength;
          i++;
          if (i >= _lengths.length)
            break;
          curLength = _lengths[i];
        }
      }
    }
    return textStrings;
  }
  
  public String getCordString(Coordinate cord)
  {
    // createCurvePoints reads the recorded coordinates three at a time.
    if(_onRecord)
      _recordedCoordinates.addElement(cord);
    return super.getCordString(cord);
  }
  
  private Coordinate getCoordinateByOffset(int i, double curLength)
  {
    SVGCoordinate cord1 = (SVGCoordinate)_cords.elementAt(i);
    SVGCoordinate cord2 = (SVGCoordinate)_cords.elementAt(i+1);
    double x1 = cord1.getActualX();
    double x2 = cord2.getActualX();
    double y1 = cord1.getActualY();
    double y2 = cord2.getActualY();
    double length = _lengths[i];

    // curLength is the distance left to the segment's end, so the point lies at fraction
    // 1-curLength/length from cord1; e.g. length 10 and curLength 4 give 0.6 of the way.
    double x = x1 + (x2-x1)*(1-curLength/length);
    double y = y1 + (y2-y1)*(1-curLength/length);
    return new Coordinate( x, y, _ratiox, _ratioy, _offsetX, _offsetY);
  }
  
  private PDFTextString createTextString(Font f, String text, Coordinate start,
    Coordinate end, int li1, int li2, String colorString)
  {
    double x1 = start.getX();
    double y1 = start.getY();
    double x2 = end.getX();
    double y2 = end.getY();
    // This is the angle of the start-to-end chord. atan covers only -π/2..π/2, so leftward runs
    // (x2<x1) get π added. A vertical run divides by zero, giving ±infinity and an angle of ±π/2.
    double rotate = Math.atan((y2-y1)/(x2-x1));
    if(x2<x1)
      rotate += Math.PI;
    return new PDFTextString(text, x1, y1, f, colorString, rotate);
  }
  
  /**
   * Needs _lengths filled with at least one entry by appendTranscodedString.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer(1024);
    sb.append(_cords);
    sb.append("[");
    sb.append(_lengths[0]);
    for(int i=1; i<_lengths.length; i++)
      sb.append(',').append(_lengths[i]);
    sb.append("]");
    return sb.toString();
  }
}
