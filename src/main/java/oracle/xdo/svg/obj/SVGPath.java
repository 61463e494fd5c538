package oracle.xdo.svg.obj;

import java.util.Vector;

/**
 * SVG path data turned into PDF path construction operators (m, l, c, h). The points are
 * taken to output coordinates by the scale and offset (see Coordinate). Horizontal and
 * vertical lines reach processCommand as 'l', quadratic curves as 'c'; smooth cubic curves
 * ('s') and arcs ('a', as cubic curves) put out three points per curve through getCordString.
 */
public class SVGPath
{
  /**
   * The buffer is reused; getPathCommands clears it first, so repeated calls give the same text.
   */
  protected StringBuffer _pathCmd = new StringBuffer(1024);
  /** the current point */
  protected Coordinate _lastMoveCord;
  /** the last control point, reflected by smooth curves */
  protected Coordinate _lastRefCord;
  protected double _ratiox = 1, _ratioy = 1;
  protected double _offsetX = 0, _offsetY = 0;

  private String _d = "";
  private Coordinate _subpathStart;
  private char _prevCmd;

  public SVGPath()
  {
  }

  /** The path data (the d attribute). */
  public void setPathData(String d)
  {
    // Null path data becomes empty and yields an empty command string.
    _d = d == null ? "" : d;
  }

  /** Scale and offset that take path coordinates to output coordinates. */
  public void setTransform(double ratiox, double ratioy, double offsetX, double offsetY)
  {
    _ratiox = ratiox;
    _ratioy = ratioy;
    _offsetX = offsetX;
    _offsetY = offsetY;
  }

  /** The PDF path operators of the path data. */
  public String getPathCommands()
  {
    _pathCmd.setLength(0);
    appendTranscodedString();
    return _pathCmd.toString();
  }

  protected Coordinate cord(double x, double y)
  {
    return new Coordinate(x, y, _ratiox, _ratioy, _offsetX, _offsetY);
  }

  /** A point as PDF operands in output coordinates. */
  public String getCordString(Coordinate cord)
  {
    return num(cord.getOffX()) + " " + num(cord.getOffY());
  }

  private static String num(double v)
  {
    // Rounded to three decimals, and whole numbers are written without a fraction: 12.0 gives
    // "12", 1.23456 gives "1.235".
    long r = Math.round(v * 1000);
    return r % 1000 == 0 ? String.valueOf(r / 1000) : String.valueOf(r / 1000.0);
  }

  /** Parses the path data and processes its segments in order. */
  protected void appendTranscodedString()
  {
    // State is reset on each call. The current point starts at 0,0, so a leading relative m is
    // taken from the origin.
    _lastMoveCord = cord(0, 0);
    _lastRefCord = null;
    _subpathStart = _lastMoveCord;
    _prevCmd = 0;
    int pos = 0, len = _d.length();
    while (pos < len) {
      char c = _d.charAt(pos);
      // 'e' and 'E' are exponent markers inside numbers, not commands. Anything before the first
      // command letter is skipped.
      if (!Character.isLetter(c) || c == 'e' || c == 'E') {
        pos++;
        continue;
      }
      int end = pos + 1;
      while (end < len && (!Character.isLetter(_d.charAt(end)) || _d.charAt(end) == 'e' || _d.charAt(end) == 'E'))
        end++;
      // The parameters run up to the next command letter. Arc flags need their own parsing.
      Vector params = parseNumbers(_d.substring(pos + 1, end), Character.toLowerCase(c) == 'a');
      segments(c, params);
      pos = end;
    }
  }

  // one command letter with all its parameter groups
  private void segments(char c, Vector params)
  {
    char cmd = Character.toLowerCase(c);
    boolean abs = Character.isUpperCase(c);
    // Numbers per segment. z and unknown letters get 0 and go to processCommand once. Trailing
    // numbers short of a full group are dropped.
    int n = "mlt".indexOf(cmd) >= 0 ? 2 : "hv".indexOf(cmd) >= 0 ? 1 : cmd == 'c' ? 6
      : "sq".indexOf(cmd) >= 0 ? 4 : cmd == 'a' ? 7 : 0;
    if (n == 0) {
      processCommand(cmd, params, abs, 0);
      return;
    }
    for (int t = 0; t + n <= params.size(); t += n) {
      // Read again for each group, so that repeated relative groups chain from the end of the
      // previous one.
      double x0 = _lastMoveCord.getX(), y0 = _lastMoveCord.getY();
      double ox = abs ? 0 : x0, oy = abs ? 0 : y0;
      // Further pairs after a relative m are relative linetos.
      if (cmd == 'm' && t > 0) {
        // further pairs after a moveto are linetos
        processCommand('l', params, abs, t);
      } else if (cmd == 'h' || cmd == 'v') {
        double v = d(params, t);
        Vector p = new Vector();
        // h changes only x and v only y. The relative offset applies only to the axis that
        // changes.
        p.add(cmd == 'h' ? ox + v : x0);
        p.add(cmd == 'v' ? (abs ? 0 : y0) + v : y0);
        processCommand('l', p, true, 0);
      } else if (cmd == 'q' || cmd == 't') {
        double qx, qy, ex, ey;
        if (cmd == 'q') {
          qx = ox + d(params, t); qy = oy + d(params, t + 1);
          ex = ox + d(params, t + 2); ey = oy + d(params, t + 3);
        } else {
          // Only a t right after q or t reflects the previous control point; otherwise the control
          // point is the current point.
          boolean smooth = _lastRefCord != null && (_prevCmd == 'q' || _prevCmd == 't');
          qx = smooth ? 2 * x0 - _lastRefCord.getX() : x0;
          qy = smooth ? 2 * y0 - _lastRefCord.getY() : y0;
          ex = ox + d(params, t); ey = oy + d(params, t + 1);
        }
        Vector p = new Vector();
        // Quadratic to cubic: each control point lies two thirds of the way toward the quadratic
        // one. Example: from (0,0) via (3,3) to (6,0) gives (2,2) and (4,2).
        p.add(x0 + 2 * (qx - x0) / 3); p.add(y0 + 2 * (qy - y0) / 3);
        p.add(ex + 2 * (qx - ex) / 3); p.add(ey + 2 * (qy - ey) / 3);
        p.add(ex); p.add(ey);
        processCommand('c', p, true, 0);
        // Must follow processCommand, which set the reference point to the cubic's second control
        // point. A following t reflects the quadratic control point.
        _lastRefCord = cord(qx, qy);
      } else {
        processCommand(cmd, params, abs, t);
      }
      // Set after the segment, so within processCommand _prevCmd is still the previous segment's
      // command.
      _prevCmd = cmd;
    }
  }

  private static double d(Vector params, int i)
  {
    return ((Double) params.elementAt(i)).doubleValue();
  }

  /**
   * Processes one segment whose parameters start at index t.
   * @return false for an unknown command
   */
  protected boolean processCommand(char cmd, Vector params, boolean absolute, int t)
  {
    double x0 = _lastMoveCord.getX(), y0 = _lastMoveCord.getY();
    // Relative coordinates are offsets from the current point.
    double ox = absolute ? 0 : x0, oy = absolute ? 0 : y0;
    switch (cmd) {
      case 'm':
        _lastMoveCord = cord(ox + d(params, t), oy + d(params, t + 1));
        // The subpath start is where z returns to.
        _subpathStart = _lastMoveCord;
        _pathCmd.append(getCordString(_lastMoveCord)).append(" m\n");
        // Lines clear the reference point, so a following s or t uses the current point as its
        // first control point.
        _lastRefCord = null;
        return true;
      case 'l':
        _lastMoveCord = cord(ox + d(params, t), oy + d(params, t + 1));
        _pathCmd.append(getCordString(_lastMoveCord)).append(" l\n");
        _lastRefCord = null;
        return true;
      case 'c':
      case 's': {
        Coordinate c1;
        int i = t;
        if (cmd == 'c') {
          c1 = cord(ox + d(params, i), oy + d(params, i + 1));
          i += 2;
        } else {
          // Only a previous c or s is reflected; a q before an s does not count.
          boolean smooth = _lastRefCord != null && (_prevCmd == 'c' || _prevCmd == 's');
          c1 = smooth ? cord(2 * x0 - _lastRefCord.getX(), 2 * y0 - _lastRefCord.getY()) : _lastMoveCord;
        }
        Coordinate c2 = cord(ox + d(params, i), oy + d(params, i + 1));
        Coordinate end = cord(ox + d(params, i + 2), oy + d(params, i + 3));
        _pathCmd.append(getCordString(c1)).append(' ').append(getCordString(c2)).append(' ')
          .append(getCordString(end)).append(" c\n");
        // Kept unscaled-relative for reflection by a following s.
        _lastRefCord = c2;
        _lastMoveCord = end;
        return true;
      }
      case 'a': {
        double ex = ox + d(params, t + 5), ey = oy + d(params, t + 6);
        // A nonzero flag value counts as set.
        double[] p = arcToCurves(x0, y0, d(params, t), d(params, t + 1),
          d(params, t + 2), d(params, t + 3) != 0, d(params, t + 4) != 0, ex, ey);
        Coordinate end = cord(ex, ey);
        // An empty array (end equals start) writes nothing, but the current point still moves to
        // the end.
        if (p == null) {
          // a zero radius: a straight line, written as a curve like the other arcs
          p = new double[] {x0, y0, ex, ey, ex, ey};
        }
        {
          for (int i = 0; i < p.length; i += 6) {
            _pathCmd.append(getCordString(cord(p[i], p[i + 1]))).append(' ')
              .append(getCordString(cord(p[i + 2], p[i + 3]))).append(' ')
              .append(getCordString(cord(p[i + 4], p[i + 5]))).append(" c\n");
          }
        }
        _lastMoveCord = end;
        _lastRefCord = null;
        return true;
      }
      case 'z':
        _pathCmd.append("h\n");
        // After z the current point is the subpath start.
        _lastMoveCord = _subpathStart;
        _lastRefCord = null;
        return true;
      default:
        // Unknown command: nothing is written and the current point is unchanged.
        return false;
    }
  }

  // the numbers of one command; arc flags are single digits that need no separator
  private static Vector parseNumbers(String s, boolean arc)
  {
    Vector v = new Vector();
    int pos = 0, len = s.length();
    while (pos < len) {
      char c = s.charAt(pos);
      if (Character.isWhitespace(c) || c == ',') {
        pos++;
        continue;
      }
      // Position within the 7-number arc group. Numbers 3 and 4 are flags of one character each,
      // so "a5 5 0 1120 0" gives flags 1,1 and then 20 and 0. Any flag character other than '1' is
      // read as 0.
      int k = v.size() % 7;
      if (arc && (k == 3 || k == 4)) {
        v.add(Double.valueOf(c == '1' ? 1 : 0));
        pos++;
        continue;
      }
      int start = pos;
      if (c == '-' || c == '+')
        pos++;
      boolean dot = false;
      while (pos < len) {
        char ch = s.charAt(pos);
        if (Character.isDigit(ch)) {
          pos++;
        } else if (ch == '.' && !dot) {
          dot = true;
          pos++;
        } else if ((ch == 'e' || ch == 'E') && pos + 1 < len) {
          pos += (s.charAt(pos + 1) == '-' || s.charAt(pos + 1) == '+') ? 2 : 1;
        } else {
          break;
        }
      }
      // A character that cannot start a number makes the whole path fail; the exception passes out
      // of getPathCommands.
      if (pos == start)
        throw new IllegalArgumentException("Bad SVG path data: " + s);
      // A number ends at a second dot or a sign: "0.5.5" gives 0.5 and .5, "1-2" gives 1 and -2.
      v.add(Double.valueOf(s.substring(start, pos)));
    }
    return v;
  }

  /**
   * An SVG elliptical arc from x1,y1 to x2,y2 as cubic curves of at most 90 degrees each
   * (SVG 1.1, F.6.5): six numbers per curve (two control points and the end point); empty
   * when the end is the start, null when a radius is 0 (a straight line).
   */
  public static double[] arcToCurves(double x1, double y1, double rx, double ry, double angle,
                                     boolean large, boolean sweep, double x2, double y2)
  {
    // Start equals end: no curves.
    if (x1 == x2 && y1 == y2)
      return new double[0];
    rx = Math.abs(rx);
    ry = Math.abs(ry);
    // A zero radius returns null, and the caller draws a straight line.
    if (rx == 0 || ry == 0)
      return null;
    double phi = Math.toRadians(angle), cos = Math.cos(phi), sin = Math.sin(phi);
    double dx = (x1 - x2) / 2, dy = (y1 - y2) / 2;
    double x1p = cos * dx + sin * dy, y1p = -sin * dx + cos * dy;
    double lambda = x1p * x1p / (rx * rx) + y1p * y1p / (ry * ry);
    // Radii too small to reach the end point are scaled up so the ellipse just passes through both
    // points; num then comes out near 0.
    if (lambda > 1) {
      rx *= Math.sqrt(lambda);
      ry *= Math.sqrt(lambda);
    }
    double num = rx * rx * ry * ry - rx * rx * y1p * y1p - ry * ry * x1p * x1p;
    double den = rx * rx * y1p * y1p + ry * ry * x1p * x1p;
    // max(0, ...) absorbs small negative rounding after the scaling. The sign picks one of the two
    // possible centres.
    double coef = Math.sqrt(Math.max(0, num / den)) * (large == sweep ? -1 : 1);
    double cxp = coef * rx * y1p / ry, cyp = -coef * ry * x1p / rx;
    double cx = cos * cxp - sin * cyp + (x1 + x2) / 2, cy = sin * cxp + cos * cyp + (y1 + y2) / 2;
    double t1 = Math.atan2((y1p - cyp) / ry, (x1p - cxp) / rx);
    double dt = Math.atan2((-y1p - cyp) / ry, (-x1p - cxp) / rx) - t1;
    // The sweep direction is forced: positive for sweep, negative otherwise.
    if (sweep && dt < 0)
      dt += 2 * Math.PI;
    else if (!sweep && dt > 0)
      dt -= 2 * Math.PI;
    // At most 90 degrees per curve. The 1e-9 keeps an exact 180 degrees at 2 curves instead of 3.
    int n = Math.max(1, (int) Math.ceil(Math.abs(dt) / (Math.PI / 2) - 1e-9));
    // Control point distance for a unit circle arc of angle d; for 90 degrees k ≈ 0.5523.
    double d = dt / n, k = 4.0 / 3 * Math.tan(d / 4);
    double[] p = new double[6 * n];
    for (int i = 0; i < n; i++) {
      double a0 = t1 + i * d, a1 = a0 + d;
      // First control point, second control point and end on the unit circle, then scaled by rx
      // and ry, rotated by the angle and moved to the centre.
      double[] u = {Math.cos(a0) - k * Math.sin(a0), Math.cos(a1) + k * Math.sin(a1), Math.cos(a1)};
      double[] v = {Math.sin(a0) + k * Math.cos(a0), Math.sin(a1) - k * Math.cos(a1), Math.sin(a1)};
      for (int j = 0; j < 3; j++) {
        p[6 * i + 2 * j] = cx + rx * u[j] * cos - ry * v[j] * sin;
        p[6 * i + 2 * j + 1] = cy + rx * u[j] * sin + ry * v[j] * cos;
      }
    }
    // The last end point is exactly x2,y2, so rounding leaves no gap to the next segment.
    p[6 * n - 2] = x2;
    p[6 * n - 1] = y2;
    return p;
  }
}
