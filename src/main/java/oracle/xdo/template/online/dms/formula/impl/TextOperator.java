/*
 * Text formula node that is either a constant literal, possibly holding several values, or a
 * concatenation of two child expressions. A constant literal is split on unescaped vertical bars:
 * the first piece becomes mValue and the rest go into mValues. A concatenation takes its two
 * operands from mExprs on first evaluation, evaluates both, then joins their values.
 */
package oracle.xdo.template.online.dms.formula.impl;

import java.util.ArrayList;

import oracle.xdo.template.online.dms.formula.EvaluationContext;
import oracle.xdo.template.online.dms.formula.Expression;
import oracle.xdo.template.online.dms.formula.FormulaException;
import oracle.xdo.template.online.dms.formula.Token;

public class TextOperator extends TextExpression {
    Expression mExpr1 = null;
    Expression mExpr2 = null;
    /**
     * Regex matching a pipe not preceded by a backslash.
     */
    final static String sVertBarSeparator = "(?<!\\\\)\\|";
   
    public TextOperator(EvaluationContext ctx,
                        String terminalValue,
                        boolean isConstant) {
        super(ctx, Token.TYPE._T, terminalValue, isConstant);
        if (bIsConstant) {
            // check to see if the value has a pipe (i.e. vertical bar) character or not. If not, then single value. Otherwise, split
            if (terminalValue.contains("|")) {
                // split by vertical bar, i.e. pipe character, unless escaped by a backslash.
                String[] splits = terminalValue.split(sVertBarSeparator);
                // Example: "a|b\|c|d" gives mValue "a" and mValues ["b\|c", "d"], with the
                // backslash kept; split drops trailing empty pieces, so "a|" leaves mValues null.
                this.mValue=splits[0];
                if (splits.length > 1) {
                    mValues = new ArrayList<>();
                    for (int i=1;i<splits.length;i++) {
                        mValues.add(splits[i]);
                    }
                }
            } else {
                this.mValue=this.mTerminalValue;
            }  
        } 
    }
    public boolean isMultivalued() {
        // True only when at least one value beyond the first was split off.
        return (mValues != null && !mValues.isEmpty() ? true : false);
    }
    
    public TextOperator(EvaluationContext ctx, Token.TYPE type) {
        super(ctx, type);
        if (mTokenType == Token.TYPE._CONCAT_)
        {
            
        }
    }

    public void evaluate() throws FormulaException {
        if (isTerminal()==false)
        {
          // Operands are bound once; mExprs must hold at least two entries or get(1) throws.
          if (mExpr1==null && mTokenType ==Token.TYPE._CONCAT_)
          {
              mExpr1 = mExprs.get(0);
              mExpr2 = mExprs.get(1);
          }
          
          if (isTerminal()==false)
          {
            if (mTokenType == Token.TYPE._CONCAT_)
            {
                mExpr1.evaluate();
                mExpr2.evaluate();
            }
            // Both operand values are cast to String, so any other type throws ClassCastException.
            mValue=(String)mExpr1.getValue() + (String)mExpr2.getValue();
          }
        }
    }
    
    public boolean isFunctionExpression() {
        return false;
    }
}
