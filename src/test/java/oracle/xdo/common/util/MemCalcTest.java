/*
 * Checks MemCalc on formulas over Properties values. The static calculate returns a long, or -1 on
 * a malformed formula. An instance's doCalculate gives a null result and fills getErrors on parse,
 * missing-value and runtime failures. validate rejects a formula whose result is a string.
 */
package oracle.xdo.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

public class MemCalcTest
{
  private static Properties props(String... kv)
  {
    Properties p = new Properties();
    for (int i = 0; i < kv.length; i += 2)
      p.setProperty(kv[i], kv[i + 1]);
    return p;
  }

  @Test
  public void calculatesFormulaOverNamedValues()
  {
    Properties p = props("rows", "1200", "rowSize", "2.5", "overhead", "512");
    // 1200 * 2.5 + 512 = 3000 + 512 = 3512.
    assertEquals(3512L, MemCalc.calculate(p, "rows * rowSize + overhead"));
    // rows is 1200, which is above 1000, so IF takes 2 ^ 10 = 1024.
    assertEquals(1024L, MemCalc.calculate(p, "IF(rows > 1000, 2 ^ 10, rows)"));
  }

  @Test
  public void malformedFormulaGivesMinusOneAndAnError()
  {
    assertEquals(-1L, MemCalc.calculate(props("a", "1"), "a +* 2"));
    MemCalc calc = new MemCalc("(a + 2");
    // The formula is missing its closing parenthesis, so the first error names the end of the
    // formula.
    assertTrue(calc.doCalculate(props("a", "1")).isNull());
    assertTrue(calc.getErrors()[0], calc.getErrors()[0].contains("end of formula"));
  }

  @Test
  public void missingValueAndRuntimeErrorsFailTheCalculation()
  {
    MemCalc calc = new MemCalc("a + b");
    assertTrue(calc.doCalculate(props("a", "1")).isNull());
    assertEquals("Variable 'b' has no value.", calc.getErrors()[0]);

    calc = new MemCalc("a / b");
    assertTrue(calc.doCalculate(props("a", "1", "b", "0")).isNull());
    assertEquals("Division by zero.", calc.getErrors()[0]);
  }

  @Test
  public void validateChecksTheResultType()
  {
    // Joining a with the quoted 'x' by & is expected to give a string, which validate reports as
    // an error.
    MemCalc calc = new MemCalc("a & 'x'");
    calc.doCalculate(props("a", "1"));
    assertTrue(!calc.validate());
    assertTrue(calc.getErrors()[0].contains("returns a string"));
    assertTrue(new MemCalc("a * 2").validate());
  }
}
