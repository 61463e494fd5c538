/*
 * Hands out a new FPParser on each call, sharing no state.
 */
package oracle.xdo.common.formula2;

public class FPParserFactory
{
  public static FPParser createFormulaParser()
  {
    return new FPParser();
  }
}
