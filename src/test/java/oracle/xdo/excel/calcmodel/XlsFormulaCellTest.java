/*
 * Builds a two-sheet .xls with Apache POI, puts one formula per cell in row 6 of the first sheet,
 * saves it, then opens it with Workbook and evaluates each cell with FormulaCell against the
 * matching entry of want. Formulas and expected values are paired by index, so both arrays must
 * keep the same length and order.
 */
package oracle.xdo.excel.calcmodel;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.poi.hssf.usermodel.HSSFName;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.xdo.excel.user.Workbook;

/** Formulas of an .xls workbook (BIFF8 tokens, made by Apache POI) evaluated by FormulaCell. */
public class XlsFormulaCellTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void evaluatesBiffTokens() throws Exception {
    HSSFWorkbook pw = new HSSFWorkbook();
    HSSFSheet s = pw.createSheet("Data");
    pw.createSheet("Other").createRow(0).createCell(0).setCellValue(21);
    // B1:B3 hold 1.5, 2.5 and 3.5, so SUM gives 7.5 and AVERAGE(B1,B2,7) gives 11/3.
    for (int i = 0; i < 3; i++)
      s.createRow(i).createCell(1).setCellValue(i + 1.5);
    s.getRow(0).createCell(0).setCellValue("ab");
    HSSFName n = pw.createName();
    n.setNameName("XDO_N");
    n.setRefersToFormula("Other!$A$1");
    String[] formulas = {"SUM(B1:B3)", "IF(B1>1,\"big\",\"small\")", "ROUND(B1*3.333,2)",
                         "Other!A1*2", "XDO_N-1", "CONCATENATE(A1,\"x\")", "ISBLANK(C9)",
                         "AVERAGE(B1,B2,7)", "1/0", "SUM(B:B)"};
    // ROUND(1.5*3.333,2) rounds 4.9995 to 5.0; XDO_N resolves to Other!A1 = 21, so XDO_N-1 is 20
    // and Other!A1*2 is 42; C9 was never created, so ISBLANK is true.
    Object[] want = {7.5, "big", 5.0, 42.0, 20.0, "abx", Boolean.TRUE, 11 / 3.0,
                     ErrorToken.ERROR_DIV0, 7.5};
    // The formulas start in column C, so SUM(B:B) takes in only B1:B3 and none of the formula
    // cells.
    HSSFRow r = s.createRow(5);
    for (int i = 0; i < formulas.length; i++)
      r.createCell(2 + i).setCellFormula(formulas[i]);
    File f = tmp.newFile("calc.xls");
    FileOutputStream out = new FileOutputStream(f);
    pw.write(out);
    out.close();
    pw.close();

    Properties props = new Properties();
    props.setProperty("system-temp-dir", tmp.getRoot().getPath());
    Workbook wb = new Workbook(f.getPath(), props);
    for (int i = 0; i < formulas.length; i++)
      assertEquals(formulas[i], want[i], new FormulaCell(wb, 0, 5, 2 + i, new Hashtable()).getCellValue());
    wb.close();
  }
}
