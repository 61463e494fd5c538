package oracle.xdo.common.formula2;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A formula read by FPParser. Errors found while computing are put in the parser's errors (see
 * FPParser.getParseErrors), which computeValue empties first.
 */
public class FPParsedFormula
{
  private final FPParser mParser;
  private final FPNode mRoot; // null when the text had errors
  private final FPVariable[] mVars;

  FPParsedFormula(FPParser parser, FPNode root, FPVariable[] vars)
  {
    mParser = parser;
    mRoot = root;
    mVars = vars;
  }

  /** The variables the formula reads, in order of first use. */
  public FPVariable[] getVariables()
  {
    // This is a copy, so callers cannot change the formula's own array.
    return mVars.clone();
  }

  /**
   * Checks the types of the formula against the values its variables hold now (a variable with no
   * value may hold any type) and the result type against expectedType (an FPData type code; 0 takes
   * any). Each fault is added to errors as a message.
   *
   * @return true when no fault was found
   */
  public boolean validate(FPContext ctx, int expectedType, Vector errors)
  {
    List<String> found = new ArrayList<String>();
    if (mRoot == null)
      found.add(FPErrorMsgToken.ERR_FML_VALID9.getMessage());
    else if (expectedType < FPData.TYPE_ANY || expectedType > FPData.TYPE_DATE)
      found.add(FPErrorMsgToken.ERR_FML_VALID11.getMessage(Integer.valueOf(expectedType)));
    else
    {
      int type = mRoot.inferType(found);
      if (expectedType != FPData.TYPE_ANY && type != FPData.TYPE_ANY && type != expectedType)
        found.add(FPErrorMsgToken.ERR_FML_VALID1.getMessage(FPData.typeName(type), FPData.typeName(expectedType)));
    }
    // The return value reflects only this call's faults, not what errors held before.
    errors.addAll(found);
    return found.isEmpty();
  }

  /**
   * Computes the formula with the variables' current values. On an error (recorded in the parser's
   * errors) the result is NULL_NUMERIC.
   */
  public FPData computeValue(FPContext ctx)
  {
    List<String> errors = mParser.errors();
    // After this, getParseErrors shows only this computation's errors, and the parse errors are
    // gone.
    errors.clear();
    if (mRoot == null)
    {
      errors.add(FPErrorMsgToken.ERR_FML_VALID9.getMessage());
      return FPData.NULL_NUMERIC;
    }
    try
    {
      return mRoot.eval(new FPNode.Eval(ctx, errors));
    }
    catch (FPNode.Failure e)
    {
      // The message is already recorded. Any failure gives NULL_NUMERIC, whatever type the formula
      // would give.
      return FPData.NULL_NUMERIC;
    }
  }
}
