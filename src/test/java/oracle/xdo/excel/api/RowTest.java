package oracle.xdo.excel.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class RowTest {
  /** Cells keep their column numbers; deleted and trailing slots do not count as cells. */
  @Test
  public void cellsKeepTheirColumnsAndFormulasAreCopied() {
    Row r = new Row();
    assertEquals(-1, r.getFirstCellNo());
    r.createCell(5).setNumeric(2);
    Cell c = r.createCell(2);
    Formula f = new Formula();
    f.setFormulaData(new byte[] { 0x1E, 0x03, 0x00 }, 0, 3);
    c.setFormula(f);
    r.deleteCell(5);
    assertNull(r.getCell(5));
    assertEquals(2, r.getFirstCellNo());
    assertEquals(2, r.getLastCellNo());
    assertEquals(Cell.TYPE_FORMULA, r.getCell(2).getType());
    // the cell hands out a copy: changing it leaves the cell's formula alone
    r.getCell(2).getFormula().getFormulaData()[1] = 0x07;
    assertEquals(0x03, r.getCell(2).getFormula().getFormulaData()[1]);
  }
}
