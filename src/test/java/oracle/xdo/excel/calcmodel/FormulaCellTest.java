package oracle.xdo.excel.calcmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.xdo.excel.user.Workbook;
import oracle.xdo.excel.xlsx.XLSXWriterEx;

/**
 * Checks formula evaluation against a small workbook built on the fly. Column A holds 10 to 40,
 * column B four fruit names, column D the formulas of FORMULAS and column F those of NUMERIC. H1
 * holds a formula pointing at D1, the name TOTAL covers A1:A4, and there is a second sheet. Each
 * test reopens the file as a Workbook and evaluates one cell per row through FormulaCell, sharing
 * one cache across the cells of that test.
 */
public class FormulaCellTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static final String[] FORMULAS = {
    // column A holds 10, 20, 30, 40; column B the names; sheet "Rates" holds 0.5 in A1
    "SUM(A1:A4)", "AVERAGE(A1:A4)*2", "-2^2", "IF(A2>15,\"big\",\"small\")",
    "VLOOKUP(A3,A1:B4,2)", "CONCATENATE(B1,\"-\",UPPER(B2))", "LEFT(B3,2)&LEN(B4)",
    "DATE(2024,1,15)", "ROUND(A1/3,2)", "Rates!A1*A4", "'Rates'!A1+SUM(TOTAL)", "1/0",
    "ISERROR(1/0)", "COUNTIF(A1:A4,\">15\")", "SUMIF(A1:A4,\"<35\")", "MAX(A1:A4)-MIN(A1:A4)",
    "ISTEXT(B1)", "ISBLANK(C9)", "ROW(A3)+COLUMN(C1)", "INDEX(A1:B4,3,2)", "MATCH(40,A1:A4,0)",
    "ROUND(NORMSDIST(1.96),4)", "ROUND(PMT(0.01,12,1000),2)", "SUBTOTAL(9,A1:A4)",
    "MOD(17,5)+ABS(-3)", "\"a\"<\"B\"", "YEAR(45306)&\"/\"&MONTH(45306)", "NOSUCHFUNC(1)",
    "H1", "SUM(A:A)", "MDETERM({1,2;3,4})", "ROUND(STDEV(A1:A4),4)",
    // results inside larger formulas, an exact multiple, a zero rate and a two-digit year
    "1+SUBTOTAL(9,A1:A4)*2", "1+DSUM(A1:A4,1,A1:A4)*2", "ISERROR(CHOOSE(5,1,2))+1", "CEILING(8,2)",
    "PMT(0,4,100)", "DATEVALUE(\"1/15/24\")",
    // a fixed-argument function with an error argument leaves only its result on the stack
    "5+ISNA(ABS(NA()))",
    // an error in the branch IF does not take
    "IF(ISERROR(1/0),0,1/0)", "IF(A1>10,NA(),ABS(-A1))"
  };

  /**
   * Entry i is the result of FORMULAS[i]. For example, "H1" gives 100.0 because H1 holds =D1 and
   * D1 holds SUM(A1:A4) = 10+20+30+40. "-2^2" gives 4.0 because the sign is applied before the
   * power.
   */
  private static final Object[] EXPECTED = {
    100.0, 50.0, 4.0, "big", "pear", "apple-KIWI", "pe4", 45306.0, 3.33, 20.0, 100.5,
    ErrorToken.ERROR_DIV0, Boolean.TRUE, 3.0, 60.0, 30.0, Boolean.TRUE, Boolean.TRUE, 6.0,
    "pear", 4.0, 0.975, -88.85, 100.0, 5.0, Boolean.TRUE, "2024/1", 1.0,
    100.0, 100.0, -2.0, 12.9099,
    201.0, 181.0, 2.0, 8.0, -25.0, 45306.0, 6.0, 0.0, 10.0
  };

  // values a spreadsheet program computes for the same formulas
  private static final String[] NUMERIC = {
    "NORMINV(0.3,10,2)", "TDIST(1.5,10,2)", "CHIINV(0.3,4)", "BETAINV(0.5,2,3)",
    "GAMMADIST(2,3,1.5,TRUE)", "HYPGEOMDIST(2,5,8,20)", "RATE(60,-400,20000)",
    "IRR({-1000,300,400,500})", "VDB(10000,1000,5,1,3)", "FORECAST(5,A1:A4,A1:A4)", "INT(-4.3)",
    "DATE(2024,14,35)", "DAYS360(45306,45500)", "FREQUENCY(A1:A4,{15,35})"
  };

  /**
   * Compared with a tolerance of 1e-9. FREQUENCY(A1:A4,{15,35}) expects 1 because only 10 falls at
   * or below 15, and INT(-4.3) expects -5 because it rounds down.
   */
  private static final double[] NUMERIC_EXPECTED = {
    8.95119897458392, 0.16450732644544, 4.87843296656041, 0.385727568132389, 0.150631443849325,
    0.397316821465428, 0.00618341316125397, 0.0889633946933447, 3840, 5, -5, 45723, 192, 1
  };

  /**
   * The cell setters take the column before the row, so (0, r) is A(r+1) and getCell(3, i) is
   * D(i+1).
   */
  private Workbook workbook() throws Exception {
    File f = tmp.newFile("calc.xlsx");
    XLSXWriterEx w = new XLSXWriterEx(f.getPath(), new Properties());
    w.newSheet("Data");
    String[] names = {"apple", "kiwi", "pear", "plum"};
    for (int r = 0; r < 4; r++) {
      w.setCellNumericValue(0, r, 10 * (r + 1));
      w.setCellStringValue(1, r, names[r]);
    }
    for (int i = 0; i < FORMULAS.length; i++)
      w.getCell(3, i).setFormula(FORMULAS[i]);
    for (int i = 0; i < NUMERIC.length; i++)
      w.getCell(5, i).setFormula(NUMERIC[i]);
    // a formula cell that others refer to
    w.getCell(7, 0).setFormula("D1");
    // Columns 0 to 0 and rows 0 to 3 make TOTAL cover A1:A4, so SUM(TOTAL) is 100 and
    // 'Rates'!A1+SUM(TOTAL) is 0.5+100 = 100.5.
    w.defineName(0, 0, 0, 3, "TOTAL");
    w.newSheet("Rates");
    w.setCellNumericValue(0, 0, 0.5);
    w.close();
    Properties p = new Properties();
    // The reader gets the rule's folder as system-temp-dir, and JUnit deletes that folder after
    // each test.
    p.setProperty("system-temp-dir", tmp.getRoot().getAbsolutePath());
    return new Workbook(f.getPath(), p);
  }

  @Test
  public void evaluatesFormulas() throws Exception {
    Workbook wb = workbook();
    Hashtable cache = new Hashtable();
    for (int i = 0; i < FORMULAS.length; i++) {
      // FormulaCell takes the sheet, row and column in that order; here that is sheet 0, row i,
      // column D.
      Object v = new FormulaCell(wb, 0, i, 3, cache).getCellValue();
      // Error results are compared by identity, so the evaluator must return the shared ErrorToken
      // constants rather than new equal objects.
      if (EXPECTED[i] instanceof ErrorToken)
        assertSame(FORMULAS[i], EXPECTED[i], v);
      else
        assertEquals(FORMULAS[i], EXPECTED[i], v);
    }
    wb.close();
  }

  @Test
  public void statisticsFinanceAndDatesMatchASpreadsheet() throws Exception {
    Workbook wb = workbook();
    Hashtable cache = new Hashtable();
    for (int i = 0; i < NUMERIC.length; i++) {
      Object v = new FormulaCell(wb, 0, i, 5, cache).getCellValue();
      // An array formula such as FREQUENCY yields a FormulaCell[], and its first element holds the
      // value that is compared.
      if (v instanceof FormulaCell[])
        v = ((FormulaCell[])v)[0].getCellValue();
      assertEquals(NUMERIC[i], NUMERIC_EXPECTED[i], ((Number)v).doubleValue(), 1e-9);
    }
    wb.close();
  }
}
