package oracle.xdo.excel.calcmodel;

/**
 * Matrix functions (TRANSPOSE, MDETERM, MINVERSE, MMULT) over ranges. A range is read row by
 * row; results are rows of value cells.
 */
public class MatrixUtil
{
  /**
   * The numbers of a range or matrix as rows, or null when the value is no matrix.
   */
  private static double[][] toMatrix(Object o)
  {
    // Each row keeps its own length, so ragged rows stay ragged here.
    if (o instanceof FormulaCell[][])
    {
      FormulaCell[][] rows = (FormulaCell[][])o;
      double[][] m = new double[rows.length][];
      for (int i = 0; i < rows.length; i++)
      {
        m[i] = new double[rows[i].length];
        for (int j = 0; j < rows[i].length; j++)
          m[i][j] = rows[i][j].getNumericCellValue();
      }
      return m;
    }
    if (o instanceof FormulaCell)
      o = new FormulaCell[]{(FormulaCell)o};
    if (o instanceof FormulaCell[])
    {
      FormulaCell[] cells = (FormulaCell[])o;
      int[] shape = MathUtil.getRowCellIndexAndCount(cells);
      // The cells must fill a shape[2]-by-shape[3] rectangle exactly, read row by row; otherwise
      // the value is no matrix.
      if (shape[2] * shape[3] != cells.length)
        return null;
      double[][] m = new double[shape[2]][shape[3]];
      for (int i = 0; i < cells.length; i++)
        m[i / shape[3]][i % shape[3]] = cells[i].getNumericCellValue();
      return m;
    }
    // Returned as is, not copied, so callers that change entries must work on a copy.
    if (o instanceof double[][])
      return (double[][])o;
    // A plain double[] becomes a single row.
    if (o instanceof double[])
      return new double[][]{(double[])o};
    return null;
  }

  private static FormulaCell[][] toCells(double[][] m)
  {
    FormulaCell[][] r = new FormulaCell[m.length][];
    for (int i = 0; i < m.length; i++)
    {
      r[i] = new FormulaCell[m[i].length];
      for (int j = 0; j < m[i].length; j++)
        r[i][j] = new FormulaCell(new Double(m[i][j]), i, j);
    }
    return r;
  }

  public static FormulaCell[][] transposeFormulaCellArray(Object o)
  {
    double[][] m = toMatrix(o);
    if (m == null || m.length == 0)
      return null;
    double[][] t = new double[m[0].length][m.length];
    for (int i = 0; i < m.length; i++)
      for (int j = 0; j < m[0].length; j++)
        t[j][i] = m[i][j];
    return toCells(t);
  }

  /**
   * The determinant of a square matrix (Gaussian elimination), NaN when it is not square.
   */
  public static double determinantFormulaCellArray(Object o)
  {
    double[][] m = toMatrix(o);
    if (m == null || m.length == 0 || m.length != m[0].length)
      return Double.NaN;
    int n = m.length;
    double[][] a = new double[n][];
    // Eliminate on a copy so the caller's double[][] stays unchanged.
    for (int i = 0; i < n; i++)
      a[i] = m[i].clone();
    double det = 1;
    for (int c = 0; c < n; c++)
    {
      // Partial pivoting takes the largest magnitude in column c to limit rounding error.
      int p = c;
      for (int r = c + 1; r < n; r++)
        if (Math.abs(a[r][c]) > Math.abs(a[p][c]))
          p = r;
      // No nonzero entry on or below the diagonal means the matrix is singular.
      if (a[p][c] == 0)
        return 0;
      if (p != c)
      {
        double[] t = a[p];
        a[p] = a[c];
        a[c] = t;
        // Each row swap flips the sign of the determinant. For [[0,2],[3,4]], the swap gives -1,
        // then 3 and 2 give -6.
        det = -det;
      }
      det *= a[c][c];
      for (int r = c + 1; r < n; r++)
      {
        double f = a[r][c] / a[c][c];
        // Columns left of c are already zero in rows below c.
        for (int k = c; k < n; k++)
          a[r][k] -= f * a[c][k];
      }
    }
    return det;
  }

  /**
   * The inverse of a square matrix (Gauss-Jordan), null when it is singular or not square.
   */
  public static FormulaCell[][] inverseFormulaCellArray(Object o)
  {
    double[][] m = toMatrix(o);
    if (m == null || m.length == 0 || m.length != m[0].length)
      return null;
    int n = m.length;
    // Augmented [m | I]; once the left half becomes I, the right half is the inverse.
    double[][] a = new double[n][2 * n];
    for (int i = 0; i < n; i++)
    {
      System.arraycopy(m[i], 0, a[i], 0, n);
      a[i][n + i] = 1;
    }
    for (int c = 0; c < n; c++)
    {
      int p = c;
      for (int r = c + 1; r < n; r++)
        if (Math.abs(a[r][c]) > Math.abs(a[p][c]))
          p = r;
      // A pivot this close to zero is treated as zero, so the matrix counts as singular.
      if (Math.abs(a[p][c]) < 1e-300)
        return null;
      // Swapping a row with itself is harmless, so no p != c check is needed.
      double[] t = a[p];
      a[p] = a[c];
      a[c] = t;
      // Save the pivot first, because the loop overwrites a[c][c] with 1.
      double d = a[c][c];
      for (int k = 0; k < 2 * n; k++)
        a[c][k] /= d;
      for (int r = 0; r < n; r++)
      {
        if (r == c)
          continue;
        // Read the factor before the loop, which changes a[r][c].
        double f = a[r][c];
        for (int k = 0; k < 2 * n; k++)
          a[r][k] -= f * a[c][k];
      }
    }
    double[][] inv = new double[n][n];
    for (int i = 0; i < n; i++)
      System.arraycopy(a[i], n, inv[i], 0, n);
    return toCells(inv);
  }

  /**
   * The product of two matrices, null when the columns of the first do not match the rows of
   * the second.
   */
  public static FormulaCell[][] multiplyFormulaCellArray(Object o1, Object o2)
  {
    double[][] a = toMatrix(o1), b = toMatrix(o2);
    if (a == null || b == null || a.length == 0 || b.length == 0 || a[0].length != b.length)
      return null;
    // New arrays start at zero, so += sums the products.
    double[][] r = new double[a.length][b[0].length];
    for (int i = 0; i < a.length; i++)
      for (int j = 0; j < b[0].length; j++)
        for (int k = 0; k < b.length; k++)
          r[i][j] += a[i][k] * b[k][j];
    return toCells(r);
  }
}
