/*
 * Tests for the formula parser, all sharing one parser and a context with the en_US locale and UTC
 * time zone. parse yields a formula whose computeValue evaluates it against the context, and whose
 * validate checks it against an expected type. getParseErrors gives the errors of the latest parse
 * only, so each check reads it straight after its own parse.
 */
package oracle.xdo.common.formula2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class FPParserTest
{
  /**
   * The parser also holds the variables, so values set through getOrCreateVariable are seen by
   * formulas it has already parsed.
   */
  private final FPParser mParser = FPParserFactory.createFormulaParser();
  private final FPContext mCtx = FPContextFactory.createDefaultContext("en_US", "UTC");

  private String eval(String formula)
  {
    return mParser.parse(formula).computeValue(mCtx).toString();
  }

  @Test
  public void precedenceAndExactDecimals()
  {
    assertEquals("7", eval("1 + 2 * 3"));
    assertEquals("-8", eval("-2 ^ 3"));
    // Exact decimal arithmetic: binary doubles would give 0.30000000000000004.
    assertEquals("0.3", eval("0.1 + 0.2"));
    assertEquals("true", eval("1 + 1 = 2 AND NOT 3 < 2"));
    // & concatenates and turns the number 1 into "1"; both quote styles delimit strings.
    assertEquals("ab1", eval("'a' & \"b\" & 1"));
  }

  @Test
  public void nullsFollowThreeValuedLogic()
  {
    assertEquals("null", eval("NULL + 1"));
    assertEquals("false", eval("FALSE AND NULL"));
    assertEquals("true", eval("TRUE OR NULL"));
    assertEquals("null", eval("TRUE AND NULL"));
    assertEquals("5", eval("NVL(NULL, 5)"));
  }

  @Test
  public void onlyTheTakenBranchOfIfIsComputed()
  {
    // a and b are created after parsing, and the IF picks its branch before a / b would divide 6
    // by 0.
    FPParsedFormula f = mParser.parse("IF(b = 0, 0, a / b)");
    mParser.getOrCreateVariable("a").setValue(FPData.createFromString("6"));
    mParser.getOrCreateVariable("b").setValue(FPData.createFromString("0"));
    assertEquals("0", f.computeValue(mCtx).toString());
    assertEquals(0, mParser.getParseErrors().length);
  }

  @Test
  public void datesUseTheContextZone()
  {
    // 2024 is a leap year, so 29 February plus one day is 1 March.
    assertEquals("2024-03-01", eval("TO_CHAR(DATE(2024, 2, 29) + 1)"));
    // Subtracting two dates counts days: February 2024 has 29.
    assertEquals("29", eval("DATE(2024, 3, 1) - DATE(2024, 2, 1)"));
    assertEquals("5", eval("MONTH(TO_DATE('2023-05-06'))"));
  }

  @Test
  public void validationReportsTypeFaults()
  {
    Vector errors = new Vector();
    // validate returns false and appends readable messages to the Vector passed in.
    assertFalse(mParser.parse("LENGTH(1 > 2)").validate(mCtx, FPData.TYPE_NUMERIC, errors));
    assertEquals("Argument 1 of function 'LENGTH' must be a string.", errors.get(0));
    errors.clear();
    assertFalse(mParser.parse("1 +").validate(mCtx, 0, errors));
    assertEquals(FPErrorMsgToken.ERR_FML_VALID9.getMessage(), errors.get(0));
    // An undeclared variable still validates as numeric.
    assertTrue(mParser.parse("x * 2").validate(mCtx, FPData.TYPE_NUMERIC, new Vector()));
  }

  @Test
  public void parseErrorsNameTheFault()
  {
    mParser.parse("ABS(1, 2)");
    assertEquals("Function 'ABS' takes 1 argument(s), 2 given.", mParser.getParseErrors()[0]);
    mParser.parse("'open");
    // Positions are 1-based: the quote at index 0 is reported at position 1, and '$' at index 2 at
    // position 3.
    assertEquals("Unterminated string or name starting at position 1.", mParser.getParseErrors()[0]);
    mParser.parse("a $ b");
    assertEquals("Unexpected character '$' at position 3.", mParser.getParseErrors()[0]);
  }

  @Test
  public void checkIsNumber()
  {
    // As asserted, a signed integer gives 1, a decimal with an exponent gives 2, and anything that
    // is not a complete number gives 0.
    assertEquals(1, FPData.checkIsNumber("-12"));
    assertEquals(2, FPData.checkIsNumber("+1.5e3"));
    assertEquals(0, FPData.checkIsNumber("+A1"));
    assertEquals(0, FPData.checkIsNumber("1e"));
    assertEquals(0, FPData.checkIsNumber("-"));
  }
}
