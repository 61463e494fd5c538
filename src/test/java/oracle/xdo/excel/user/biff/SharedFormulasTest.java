package oracle.xdo.excel.user.biff;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import oracle.xdo.excel.user.bimpl.BFormula;

public class SharedFormulasTest {
  /** A cell of a shared formula gets the shared tokens with its relative references made plain. */
  @Test
  public void sharedTokensBecomeTheCellsOwn() {
    // SHAREDFMLA over C1:C3: =B1*2 as ptgRefN (row offset 0, column offset -1, both relative)
    byte[] shared = { 0, 0, 2, 0, 2, 2, 0, 3, 9, 0,
                      0x2C, 0, 0, (byte)0xFF, (byte)0xC0, 0x1E, 2, 0, 0x05 };
    SharedFormulas sf = new SharedFormulas();
    sf.add(shared, 0, shared.length);
    BFormula f = new BFormula();
    // cce 5, ptgExp pointing at the shared formula's first cell C1
    f.setParsedExpression(new byte[] { 5, 0, 0x01, 0, 0, 2, 0 }, 0, 7);
    // 0x0008 marks the formula as part of a shared formula. The conversion must clear it.
    f.setOptionFlags(0x0008);
    // The cell is C3 (row 2, column 2). Row offset 0 keeps row 2, and column offset -1 gives
    // column B.
    sf.convertFormula(f, 2, 2);
    // =B3*2 with a plain ptgRef (row 2, column 1, relative flags kept)
    assertArrayEquals(new byte[] { 9, 0, 0x24, 2, 0, 1, (byte)0xC0, 0x1E, 2, 0, 0x05 },
                      f.getParsedExpression());
    assertFalse(f.isPartOfSharedFormula());
  }
}
