package oracle.xdo.excel.calcmodel;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.math3.distribution.BetaDistribution;
import org.apache.commons.math3.distribution.BinomialDistribution;
import org.apache.commons.math3.distribution.ChiSquaredDistribution;
import org.apache.commons.math3.distribution.FDistribution;
import org.apache.commons.math3.distribution.GammaDistribution;
import org.apache.commons.math3.distribution.HypergeometricDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.distribution.PoissonDistribution;
import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.special.Gamma;
import org.apache.commons.math3.util.CombinatoricsUtils;

/**
 * Value conversions, date serials, array helpers and the statistical, financial and text
 * computations behind the sheet functions. Values are the objects of the calculation stack:
 * Number, String, Boolean, ErrorToken, null (empty), FormulaCell, FormulaCell[] (a range),
 * FormulaCell[][] (several ranges or a matrix) and double arrays.
 */
public class MathUtil
{
  private static final NormalDistribution STD_NORMAL = new NormalDistribution(0, 1);

  /*
   * Conversions.
   */

  /**
   * The number of a value: empty is 0, TRUE is 1, a numeric text is its number, a reference is
   * the number of its (first) cell, an error or other text is NaN.
   */
  public static double getDoubleValue(Object o)
  {
    o = getSingleValue(o);
    if (o == null)
      return 0;
    if (o instanceof Number)
      return ((Number)o).doubleValue();
    if (o instanceof Boolean)
      return ((Boolean)o).booleanValue() ? 1 : 0;
    if (o instanceof String)
    {
      String s = ((String)o).trim();
      // Blank or all-space text counts as 0, like an empty cell. Text such as "abc" gives NaN.
      if (s.length() == 0)
        return 0;
      try
      {
        return Double.parseDouble(s);
      }
      catch (NumberFormatException e)
      {
        return Double.NaN;
      }
    }
    if (o instanceof double[])
    {
      double[] d = (double[])o;
      return d.length > 0 ? d[0] : 0;
    }
    if (o instanceof double[][])
    {
      double[][] d = (double[][])o;
      return d.length > 0 && d[0].length > 0 ? d[0][0] : 0;
    }
    return Double.NaN;
  }

  /** The whole part of a value's number, rounded down (INT(-4.3) is -5). */
  public static int getIntValue(Object o)
  {
    // NaN (an error or non-numeric text) becomes 0 through the int cast, and numbers beyond int
    // range clamp to Integer.MIN_VALUE or MAX_VALUE.
    return (int)Math.floor(getDoubleValue(o));
  }

  /**
   * The text of a value, as a cell shows it without a format: whole numbers without a fraction,
   * logical values as TRUE/FALSE, empty as "".
   */
  public static String getStringValue(Object o)
  {
    o = getSingleValue(o);
    if (o == null)
      return "";
    if (o instanceof Double || o instanceof Float)
    {
      double d = ((Number)o).doubleValue();
      // Whole numbers below 1e15 print without ".0": 3.0 gives "3", but 1e15 gives "1.0E15". Only
      // Double and Float come here; Integer and Long use toString.
      if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15)
        return Long.toString((long)d);
      return Double.toString(d);
    }
    if (o instanceof Boolean)
      return ((Boolean)o).booleanValue() ? "TRUE" : "FALSE";
    return o.toString();
  }

  public static boolean getBooleanValue(Object o)
  {
    o = getSingleValue(o);
    if (o == null)
      return false;
    if (o instanceof Boolean)
      return ((Boolean)o).booleanValue();
    if (o instanceof Number)
      return ((Number)o).doubleValue() != 0;
    // Only the text TRUE, in any case and trimmed, is true. The text "1" is false.
    if (o instanceof String)
      return "TRUE".equalsIgnoreCase(((String)o).trim());
    return getDoubleValue(o) != 0;
  }

  /**
   * A reference or range gives the value of its first cell; anything else is returned as is.
   */
  static Object getSingleValue(Object o)
  {
    if (o instanceof FormulaCell[][])
    {
      FormulaCell[][] f = (FormulaCell[][])o;
      // An empty array gives null, which counts as an empty cell.
      o = f.length > 0 ? f[0] : null;
    }
    if (o instanceof FormulaCell[])
    {
      FormulaCell[] f = (FormulaCell[])o;
      o = f.length > 0 ? f[0] : null;
    }
    if (o instanceof FormulaCell)
    {
      o = ((FormulaCell)o).getCellValue();
      // A cell whose value is itself a reference is followed until a plain value is reached.
      if (o instanceof FormulaCell[] || o instanceof FormulaCell)
        return getSingleValue(o);
    }
    return o;
  }

  /**
   * All numbers of a value: the cells of a range (empty cells as 0), a numeric array, or one
   * number.
   */
  public static double[] getDoubleArrayValue(Object o)
  {
    o = flatArray(o);
    if (o instanceof double[])
      return (double[])o;
    if (o instanceof double[][])
    {
      double[][] d = (double[][])o;
      int n = 0;
      for (int i = 0; i < d.length; i++)
        n += d[i].length;
      double[] r = new double[n];
      n = 0;
      for (int i = 0; i < d.length; i++)
        for (int j = 0; j < d[i].length; j++)
          r[n++] = d[i][j];
      return r;
    }
    if (o instanceof FormulaCell[])
    {
      FormulaCell[] f = (FormulaCell[])o;
      double[] r = new double[f.length];
      for (int i = 0; i < f.length; i++)
        r[i] = f[i].getNumericCellValue();
      return r;
    }
    // Any other value, including an error or non-numeric text, becomes one element (NaN for
    // those).
    return new double[]{ getDoubleValue(o) };
  }

  /**
   * Reduces nested arrays: several ranges become one range (their cells in order), a one-row
   * numeric matrix becomes a numeric array. Other values are returned as they are.
   */
  public static Object flatArray(Object o)
  {
    if (o instanceof FormulaCell[][])
    {
      FormulaCell[][] f = (FormulaCell[][])o;
      // A single range is returned itself, not copied.
      if (f.length == 1)
        return f[0];
      int n = 0;
      for (int i = 0; i < f.length; i++)
        n += f[i].length;
      FormulaCell[] r = new FormulaCell[n];
      n = 0;
      for (int i = 0; i < f.length; i++)
      {
        System.arraycopy(f[i], 0, r, n, f[i].length);
        n += f[i].length;
      }
      return r;
    }
    // Only a one-row matrix is flattened. Taller matrices stay double[][].
    if (o instanceof double[][] && ((double[][])o).length == 1)
      return ((double[][])o)[0];
    return o;
  }

  /**
   * The shape of a range: {first row, first column, row count, column count}.
   */
  public static int[] getRowCellIndexAndCount(FormulaCell[] fcells)
  {
    if (fcells == null || fcells.length == 0)
      return new int[]{0, 0, 0, 0};
    // Only the bounding box is computed, so gaps inside the cells go unnoticed. Example: cells B2
    // and D5 give {1, 1, 4, 3}.
    int r1 = Integer.MAX_VALUE, c1 = Integer.MAX_VALUE, r2 = -1, c2 = -1;
    for (int i = 0; i < fcells.length; i++)
    {
      int r = fcells[i].getRowIndex();
      int c = fcells[i].getColumnIndex();
      r1 = Math.min(r1, r);
      r2 = Math.max(r2, r);
      c1 = Math.min(c1, c);
      c2 = Math.max(c2, c);
    }
    return new int[]{r1, c1, r2 - r1 + 1, c2 - c1 + 1};
  }

  /**
   * The address of a cell ("$A$1", "A$1", ... or "R1C1" when a1 is false).
   */
  public static String getStringByRef(FormulaCell fcell, boolean absRow, boolean absCol,
                                      boolean a1)
  {
    return getStringByRef(fcell.getRowIndex() + 1, fcell.getColumnIndex() + 1, absRow, absCol,
                          a1, "");
  }

  /**
   * The address of a 1-based row and column, with the sheet name in front when one is given.
   */
  public static String getStringByRef(int row, int col, boolean absRow, boolean absCol,
                                      boolean a1, String sheet)
  {
    StringBuffer sb = new StringBuffer();
    if (sheet != null && sheet.length() > 0)
    {
      // Plain names stay bare. Others are quoted with inner quotes doubled: "My Sheet" gives 'My
      // Sheet'!, and A'B gives 'A''B'!.
      if (sheet.matches("[A-Za-z_][A-Za-z0-9_.]*"))
        sb.append(sheet);
      else
        sb.append('\'').append(sheet.replace("'", "''")).append('\'');
      sb.append('!');
    }
    if (a1)
    {
      if (absCol)
        sb.append('$');
      // col is 1-based here, and the column letters are built from the 0-based index.
      sb.append(oracle.xdo.excel.xlsx.CellRef.colString(col - 1));
      if (absRow)
        sb.append('$');
      sb.append(row);
    }
    else
    {
      // The same numbers serve as absolute positions (R3C2) or as relative offsets (R[3]C[2]).
      sb.append(absRow ? "R" + row : "R[" + row + "]");
      sb.append(absCol ? "C" + col : "C[" + col + "]");
    }
    return sb.toString();
  }

  /**
   * The cell or range a reference text names, seen from the base cell (INDIRECT).
   */
  public static Object getRefByString(FormulaCell base, String ref, boolean a1)
  {
    // Only A1-style text is resolved. R1C1 text always gives ERROR_REF.
    if (!a1)
      return ErrorToken.ERROR_REF;
    return base.getReferencedCells(ref);
  }

  /*
   * Dates, in the 1900 serial system.
   */

  public static Date doubleToDate(double value)
  {
    return ValueUtil.doubleToDate(value);
  }

  /**
   * The serial of {year, month, day}. Years below 1900 count from 1900 and months and days out
   * of range roll over, as DATE does.
   */
  public static double getDatePartsAsDouble(int[] ymd)
  {
    int y = ymd[0];
    // Example: 99 becomes 1999, and 0 becomes 1900.
    if (y < 1900)
      y += 1900;
    // Counting from the first day of the year makes out-of-range parts roll over. Month 13 is
    // January of the next year, and day 0 is the last day of the previous month.
    LocalDate d = LocalDate.of(y, 1, 1).plusMonths(ymd[1] - 1).plusDays(ymd[2] - 1);
    long days = ChronoUnit.DAYS.between(LocalDate.of(1899, 12, 30), d);
    // Day counts below 61 are lowered by one. The first day of 1900 becomes serial 1 and the first
    // of March 61, so serial 60 is never produced.
    if (days < 61)
      days--;
    return days;
  }

  /**
   * The fraction of a day of a time; whole days are dropped.
   */
  public static double parseTimeAsDouble(int hour, int minute, int second)
  {
    // Example: 6:00 gives 0.25, 30:00 gives 1.25 and then 0.25, and hour -1 gives 23/24.
    double v = ((hour * 60.0 + minute) * 60.0 + second) / 86400.0;
    return v - Math.floor(v);
  }

  /**
   * The first pattern that consumes the whole text wins, so forms with a time come before their
   * date-only forms.
   */
  private static final String[] DATE_PATTERNS = {
    "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
    "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "M/d/yy h:mm:ss a", "M/d/yy h:mm a",
    "M/d/yy HH:mm:ss", "M/d/yy HH:mm", "M/d/yy", "d-MMM-yy", "d-MMM-yyyy", "d MMM yy",
    "MMMM d, yyyy", "MMM d, yyyy", "M/d/yyyy"
  };

  /**
   * Time-only forms are tried only after every date pattern has failed.
   */
  private static final String[] TIME_PATTERNS = {
    "h:mm:ss a", "h:mm a", "HH:mm:ss", "HH:mm"
  };

  /**
   * The serial of a date and/or time text, or NaN when it is no date.
   */
  public static double parseDateTimeStringAsDouble(String s)
  {
    s = s.trim();
    for (int i = 0; i < DATE_PATTERNS.length; i++)
    {
      Date d = parse(s, DATE_PATTERNS[i]);
      if (d != null)
        return ValueUtil.dateToDouble(d);
    }
    for (int i = 0; i < TIME_PATTERNS.length; i++)
    {
      Date d = parse(s, TIME_PATTERNS[i]);
      if (d != null)
      {
        // Both the parser and this Calendar use the default time zone, so the clock fields read
        // back as written.
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return parseTimeAsDouble(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                                 c.get(Calendar.SECOND));
      }
    }
    return Double.NaN;
  }

  private static Date parse(String s, String pattern)
  {
    // A new formatter is made per call because SimpleDateFormat keeps state and is not
    // thread-safe.
    SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
    // Strict parsing rejects values such as month 13 instead of rolling them over.
    f.setLenient(false);
    ParsePosition pp = new ParsePosition(0);
    Date d = f.parse(s, pp);
    // Text left over after the match rejects this pattern.
    return (d != null && pp.getIndex() == s.length()) ? d : null;
  }

  public static double getNowAsDouble()
  {
    return ValueUtil.dateToDouble(new Date());
  }

  /*
   * Arrays.
   */

  public static double getTotal(double[] values)
  {
    double t = 0;
    for (int i = 0; i < values.length; i++)
      t += values[i];
    return t;
  }

  public static double getTotal(double[][] values)
  {
    double t = 0;
    for (int i = 0; i < values.length; i++)
      t += getTotal(values[i]);
    return t;
  }

  /** The mean; NaN for no values. */
  public static double getAverage(double[] values)
  {
    // With no values this is 0/0, which is NaN.
    return getTotal(values) / values.length;
  }

  public static void sortDoubleArray(double[] values)
  {
    Arrays.sort(values);
  }

  /** The sample variance. */
  public static double evalVariance(double[] values)
  {
    double avg = getAverage(values);
    double t = 0;
    for (int i = 0; i < values.length; i++)
      t += (values[i] - avg) * (values[i] - avg);
    // The divisor is n-1, so a single value gives NaN. Example: {1, 2, 3} has variance 1.
    return t / (values.length - 1);
  }

  /** The sample standard deviation. */
  public static double evalStdev(double[] values)
  {
    return Math.sqrt(evalVariance(values));
  }

  /**
   * The least squares line through the points: {intercept, slope}.
   */
  public static double[] evalLine(double[] xs, double[] ys)
  {
    double ax = getAverage(xs), ay = getAverage(ys);
    double sxy = 0, sxx = 0;
    for (int i = 0; i < xs.length; i++)
    {
      sxy += (xs[i] - ax) * (ys[i] - ay);
      sxx += (xs[i] - ax) * (xs[i] - ax);
    }
    // When all xs are equal, sxx is 0 and the slope becomes infinite or NaN. Example: xs {1, 2, 3}
    // and ys {2, 4, 6} give {0, 2}.
    double slope = sxy / sxx;
    return new double[]{ay - slope * ax, slope};
  }

  /**
   * The least squares line y = b + m*x as cells {b, m}.
   */
  public static FormulaCell[] evalLeastSquaresLine(double[] ys, double[] xs)
  {
    // The argument order differs: ys comes first here, but xs comes first for evalLine.
    double[] line = evalLine(xs, ys);
    return new FormulaCell[]{new FormulaCell(new Double(line[0]), 0, 0),
                             new FormulaCell(new Double(line[1]), 0, 1)};
  }

  /**
   * The exponential curve y = b * m^x fitted through ln(y), as cells {b, m}.
   */
  public static FormulaCell[] evalExpLeastSquaresLine(double[] ys, double[] xs)
  {
    double[] lny = new double[ys.length];
    for (int i = 0; i < ys.length; i++)
      lny[i] = Math.log(ys[i]);
    double[] line = evalLine(xs, lny);
    // Intercept and slope of ln(y) are turned back with exp. Example: ys {2, 4, 8} over xs {1, 2,
    // 3} gives {1, 2}.
    return new FormulaCell[]{new FormulaCell(new Double(Math.exp(line[0])), 0, 0),
                             new FormulaCell(new Double(Math.exp(line[1])), 0, 1)};
  }

  /*
   * Distributions.
   */

  public static double evalNormDist(double x, double mean, double sd, boolean cumulative)
  {
    NormalDistribution n = new NormalDistribution(mean, sd);
    return cumulative ? n.cumulativeProbability(x) : n.density(x);
  }

  public static double evalNormInverse(double p, double mean, double sd)
  {
    return new NormalDistribution(mean, sd).inverseCumulativeProbability(p);
  }

  /** The one- or two-tailed probability of Student's t above x. */
  public static double evalTDist(double x, int df, int tails)
  {
    // x = 0 gives 0.5 for one tail and 1.0 for two tails.
    return tails * (1 - new TDistribution(df).cumulativeProbability(x));
  }

  /** The t value of a two-tailed probability. */
  public static double evalTInverse(double p, int df)
  {
    // The two-tailed p is split between the tails: p = 0.05 looks up the 0.975 quantile.
    return new TDistribution(df).inverseCumulativeProbability(1 - p / 2);
  }

  /** The right tail of the chi-squared distribution. */
  public static double evalChiDist(double x, int df)
  {
    return 1 - new ChiSquaredDistribution(df).cumulativeProbability(x);
  }

  public static double evalChiInverse(double p, int df)
  {
    return new ChiSquaredDistribution(df).inverseCumulativeProbability(1 - p);
  }

  /**
   * The chi-squared test of observed against expected values. rows is the shorter side of the
   * observed range, or 1 for a single line of values.
   */
  public static double evalChiTest(double[] actual, double[] expected, int rows)
  {
    double chi = 0;
    for (int i = 0; i < actual.length; i++)
      chi += (actual[i] - expected[i]) * (actual[i] - expected[i]) / expected[i];
    // For a table the degrees of freedom are (rows-1)*(columns-1). Example: 6 values with rows 2
    // means 3 columns and df 2.
    int df = rows <= 1 ? actual.length - 1 : (rows - 1) * (actual.length / rows - 1);
    return evalChiDist(chi, df);
  }

  /** The right tail of the F distribution. */
  public static double evalFDist(double x, int df1, int df2)
  {
    return 1 - new FDistribution(df1, df2).cumulativeProbability(x);
  }

  public static double evalFInverse(double p, int df1, int df2)
  {
    return new FDistribution(df1, df2).inverseCumulativeProbability(1 - p);
  }

  /** The two-tailed probability that the variances of the two samples do not differ. */
  public static double evalFTest(double[] xs, double[] ys)
  {
    double f = evalVariance(xs) / evalVariance(ys);
    double c = new FDistribution(xs.length - 1, ys.length - 1).cumulativeProbability(f);
    // The smaller tail is doubled, so equal variances give 1.
    return 2 * Math.min(c, 1 - c);
  }

  public static double evalBetaDist(double x, double alpha, double beta, double a, double b)
  {
    // x is scaled from [a, b] onto [0, 1]. The midpoint gives 0.5 for symmetric shapes, and a == b
    // divides by zero.
    return new BetaDistribution(alpha, beta).cumulativeProbability((x - a) / (b - a));
  }

  public static double evalBetaInverse(double p, double alpha, double beta, double a, double b)
  {
    return a + (b - a) * new BetaDistribution(alpha, beta).inverseCumulativeProbability(p);
  }

  public static double evalGammaDist(double x, double alpha, double beta, boolean cumulative)
  {
    // The library takes (shape, scale), so beta acts as the scale.
    GammaDistribution g = new GammaDistribution(alpha, beta);
    return cumulative ? g.cumulativeProbability(x) : g.density(x);
  }

  public static double evalGammaInverse(double p, double alpha, double beta)
  {
    return new GammaDistribution(alpha, beta).inverseCumulativeProbability(p);
  }

  public static double evalLngamma(double x)
  {
    return Gamma.logGamma(x);
  }

  public static double evalBinomDist(int successes, int trials, double p, boolean cumulative)
  {
    BinomialDistribution b = new BinomialDistribution(trials, p);
    return cumulative ? b.cumulativeProbability(successes) : b.probability(successes);
  }

  /** The probability of failures failures before the successes-th success. */
  public static double evalNegBinomDist(int failures, int successes, double p)
  {
    // C(f+s-1, s-1) * p^s * (1-p)^f. Example: f = 0 and s = 1 give p.
    return CombinatoricsUtils.binomialCoefficientDouble(failures + successes - 1, successes - 1)
           * Math.pow(p, successes) * Math.pow(1 - p, failures);
  }

  public static double evalHypGeomDist(int sampleSuccesses, int sampleSize,
                                       int populationSuccesses, int populationSize)
  {
    // The library takes (population size, population successes, sample size), which is not the
    // order of this method's parameters.
    return new HypergeometricDistribution(populationSize, populationSuccesses, sampleSize)
           .probability(sampleSuccesses);
  }

  public static double evalPoisson(int x, double mean, boolean cumulative)
  {
    PoissonDistribution p = new PoissonDistribution(mean);
    return cumulative ? p.cumulativeProbability(x) : p.probability(x);
  }

  public static double evalExponDist(double x, double lambda, boolean cumulative)
  {
    return cumulative ? 1 - Math.exp(-lambda * x) : lambda * Math.exp(-lambda * x);
  }

  public static double evalLogNormDist(double x, double mean, double sd)
  {
    // mean and sd are those of ln(x), and x must be above 0.
    return STD_NORMAL.cumulativeProbability((Math.log(x) - mean) / sd);
  }

  public static double evalLogInverse(double p, double mean, double sd)
  {
    return Math.exp(mean + sd * STD_NORMAL.inverseCumulativeProbability(p));
  }

  public static double evalFisher(double x)
  {
    // x must lie strictly between -1 and 1. At ±1 the result is infinite.
    return 0.5 * Math.log((1 + x) / (1 - x));
  }

  public static double evalFisherInverse(double y)
  {
    double e = Math.exp(2 * y);
    return (e - 1) / (e + 1);
  }

  /** The half width of the confidence interval of a mean. */
  public static double evalConfidence(double alpha, double sd, int n)
  {
    // alpha 0.05 uses the 0.975 quantile, about 1.96, times sd/sqrt(n).
    return STD_NORMAL.inverseCumulativeProbability(1 - alpha / 2) * sd / Math.sqrt(n);
  }

  /** The smallest count whose cumulative binomial probability reaches alpha. */
  public static long evalCritBiNom(int trials, double p, double alpha)
  {
    BinomialDistribution b = new BinomialDistribution(trials, p);
    // The loop stops at trials-1. Because the cumulative probability at trials is 1, trials is
    // returned when nothing earlier reaches alpha, and also for alpha above 1.
    for (int k = 0; k < trials; k++)
    {
      if (b.cumulativeProbability(k) >= alpha)
        return k;
    }
    return trials;
  }

  /** The one-tailed probability of the z test of the values against the mean mu. */
  public static double evalZTest(double[] values, double mu, double sigma)
  {
    double z = (getAverage(values) - mu) / (sigma / Math.sqrt(values.length));
    // Right tail only: an average equal to mu gives 0.5.
    return 1 - STD_NORMAL.cumulativeProbability(z);
  }

  public static long evalCombine(int n, int k)
  {
    // The library throws instead of returning an error value when k > n or when the result exceeds
    // long.
    return CombinatoricsUtils.binomialCoefficient(n, k);
  }

  /*
   * Finance.
   */

  /**
   * The interest rate per period of an annuity, found by Newton's method from the guess.
   */
  public static double evalRate(double nper, double pmt, double pv, double fv, double type,
                                double guess)
  {
    double r = guess;
    for (int i = 0; i < 100; i++)
    {
      double f, df;
      // Near a zero rate the annuity factor tends to nper, and its derivative to nper(nper-1)/2 +
      // type*nper. This branch avoids dividing by r.
      if (Math.abs(r) < 1e-10)
      {
        f = pv + pmt * nper + fv;
        df = pv * nper + pmt * (nper * (nper - 1) / 2 + type * nper);
      }
      else
      {
        double q = Math.pow(1 + r, nper);
        double dq = nper * Math.pow(1 + r, nper - 1);
        double a = (1 + r * type) * (q - 1) / r;
        double da = type * (q - 1) / r + (1 + r * type) * (dq * r - (q - 1)) / (r * r);
        f = pv * q + pmt * a + fv;
        df = pv * dq + pmt * da;
      }
      double next = r - f / df;
      // Stops once a step is under 1e-10. Example: nper 2, pmt 0, pv -100, fv 121 gives 0.1. After
      // 100 steps without converging, or when a step turns NaN (NaN never compares less), the
      // result is NaN.
      if (Math.abs(next - r) < 1e-10)
        return next;
      r = next;
    }
    return Double.NaN;
  }

  /**
   * The internal rate of return of the cash flows, found by Newton's method from the guess.
   */
  public static double evalIRR(double[] values, double guess)
  {
    double r = guess;
    for (int i = 0; i < 100; i++)
    {
      double f = 0, df = 0;
      for (int j = 0; j < values.length; j++)
      {
        // The first flow (j = 0) is not discounted. Example: {-100, 110} converges to 0.1.
        f += values[j] / Math.pow(1 + r, j);
        df -= j * values[j] / Math.pow(1 + r, j + 1);
      }
      double next = r - f / df;
      if (Math.abs(next - r) < 1e-10)
        return next;
      r = next;
    }
    return Double.NaN;
  }

  /*
   * Text.
   */

  private static final int[] ROMAN_VALUES = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
  private static final String[] ROMAN_DIGITS = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X",
                                                "IX", "V", "IV", "I"};
  /**
   * The Roman numeral of n in the classic form; the concise forms (1-4) are written the same way.
   */
  public static String getRomanString(int n, int form)
  {
    StringBuffer sb = new StringBuffer();
    // Greedy subtraction: 1994 gives M, CM, XC, IV. form is not used, and n of 0 or below gives
    // "".
    for (int i = 0; i < ROMAN_VALUES.length; i++)
    {
      while (n >= ROMAN_VALUES[i])
      {
        sb.append(ROMAN_DIGITS[i]);
        n -= ROMAN_VALUES[i];
      }
    }
    return sb.toString();
  }

  /**
   * Full-width (double-byte) letters, digits and signs turned into their half-width forms.
   */
  public static String convertFWtoHW(String s)
  {
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      // The offset 0xFEE0 maps U+FF01..U+FF5E onto ASCII U+0021..U+007E, for example full-width A
      // to A. Other characters, such as half-width katakana, pass through unchanged.
      if (c >= '\uFF01' && c <= '\uFF5E')
        c = (char)(c - 0xFEE0);
      else if (c == '\u3000')
        c = ' ';
      sb.append(c);
    }
    return sb.toString();
  }

  /**
   * Whether the character is a double-byte (CJK, full-width) one that counts as two bytes.
   */
  public static boolean isCJKRange(char c)
  {
    // These are Hangul Jamo, CJK and Yi blocks, Hangul syllables, compatibility ideographs and
    // forms, and full-width forms and signs. Surrogate halves and half-width katakana
    // (U+FF61..U+FF9F) give false.
    return (c >= '\u1100' && c <= '\u11FF') || (c >= '\u2E80' && c <= '\uA4CF')
           || (c >= '\uAC00' && c <= '\uD7AF') || (c >= '\uF900' && c <= '\uFAFF')
           || (c >= '\uFE30' && c <= '\uFE4F') || (c >= '\uFF00' && c <= '\uFF60')
           || (c >= '\uFFE0' && c <= '\uFFE6');
  }
}
