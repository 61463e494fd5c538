/*
 * Abstract base for text expression nodes. It fixes the data type at TEXT, reports every node as
 * non-integral and non-aggregating, and has printExpression write the current value to standard
 * output.
 */
package oracle.xdo.template.mobile.dms.formula.impl;

import oracle.xdo.template.mobile.dms.formula.EvaluationContext;
import oracle.xdo.template.mobile.dms.formula.Expression;
import oracle.xdo.template.mobile.dms.formula.ExpressionContext;
import oracle.xdo.template.mobile.dms.formula.Token;

public abstract class TextExpression extends Expression
{
    
  public TextExpression(EvaluationContext ctx, Token.TYPE type)
  {
    super(ctx, type);

  }

  public TextExpression(EvaluationContext ctx, Token.TYPE type, String terminalValue, boolean isConstant)
  {
    super(ctx, type, terminalValue, isConstant);
    // Constant terminals get their value at construction, so it is available without calling
    // evaluate. Non-constant terminals leave mValue unset until a subclass evaluates them.
    if (isConstant) 
        mValue = terminalValue;
  }

  public void printExpression()
  {
     System.out.println(mValue);
  }
  
  public ExpressionContext.DATA_TYPE getDataType()
  {
    return ExpressionContext.DATA_TYPE.TEXT;
  }
  
  public boolean isIntegral()
  {
      return false;
  }
  
  public boolean isAggregation()
  {
      return false;
  }
}
