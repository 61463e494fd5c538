/*
 * Parse error that can carry the position and full text of the failing expression. With the
 * message-only constructor, these default to 0 and the empty string.
 */
package oracle.xdo.template.mobile.dms.formula.util;

import oracle.xdo.template.mobile.dms.formula.FormulaException;

public class ExpressionParseException extends FormulaException{
  private static final long serialVersionUID = -909017921387497974L;
    
  private String mExpressionText="";
  private int mPosition=0;
    
  public ExpressionParseException(final String message) {
    super(message);
  }

  public ExpressionParseException(final String message, int position, String expressionText) {
    super(message);
    mExpressionText=expressionText;
    mPosition=position;
  }
  public int getPostion(){
    return mPosition;
  }
  public String getExpressionText() {
    return mExpressionText;
  }
}
