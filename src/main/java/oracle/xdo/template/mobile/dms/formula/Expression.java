/*
 * Base node of a formula expression tree. A node has a token type and an evaluation context, plus
 * either child expressions or a terminal text. The terminal text is a constant kept verbatim or a
 * trimmed name. Subclasses supply evaluate, the data type and the aggregation test.
 */
package oracle.xdo.template.mobile.dms.formula;

import java.util.ArrayList;
import java.util.List;

public abstract class Expression implements Token {

    /**
     * Stays null for terminals, since only the operator constructor creates the list; arity then
     * reports 0.
     */
    protected List<Expression> mExprs = null;
    protected EvaluationContext mEvalContext;
    protected TYPE mTokenType;
    protected Object mValue = null;
    protected List<Object> mValues = null;
    protected String mTerminalValue = null;
    protected boolean bIsConstant = false;
    protected boolean bIsTerminal = false;
    protected Expression mParent = null;
	protected DataField mDataField = null;
	
    public Expression(EvaluationContext ctx, TYPE type) {
        mTokenType = type;
        mExprs = new ArrayList<Expression>();
        mEvalContext = ctx;
    }

    /**
     * A constant keeps its text as given, while other terminals are trimmed, so a non-constant
     * value must be non-null.
     */
    public Expression(EvaluationContext ctx, TYPE type, String value, boolean isConstant) {
        mEvalContext = ctx;
        mTokenType = type;
        bIsTerminal = true;
        bIsConstant = isConstant;
        mTerminalValue = bIsConstant ? value : value.trim();
    }

    public EvaluationContext getEvaluationContext() {
        return mEvalContext;
    }

    /**
     * Looks up the precedence by this node's token type in OP2PRECEDENCE from Token.
     */
    public int operatorPrecedence() {
            return OP2PRECEDENCE.get(mTokenType);
    }

    public List<Expression> getChildExpressions() {
        return mExprs;
    }

    public Expression getChildExpressionAt(int index) {
        return mExprs.get(index);
    }

    public List<Object> getValues() {
        return mValues;
    }

    public boolean isMultivalued() {
        return false;
    }

    public boolean isConstant() {
        return bIsConstant;
    }

    public String getTerminalValue() {
        return mTerminalValue;
    }

    public Object getValue() {
        return mValue;
    }

    public int arity() {
        return mExprs != null ? mExprs.size() : 0;
    }

    public abstract void evaluate() throws FormulaException;
    public abstract boolean isAggregation();

    /**
     * Needs a node built with the operator constructor, because on a terminal mExprs is null.
     */
    public void add(Expression expr) {
        mExprs.add(expr);
        expr.setParent(this);
    }

    /**
     * A null or empty list is ignored and leaves the current children in place. Otherwise the
     * given list itself becomes the child list, and each entry gets this node as parent.
     */
    public void setSubExpressions(List<Expression> subExpressions) {
        if ( subExpressions != null && !subExpressions.isEmpty() ) {
            this.mExprs = subExpressions;
            for (Expression expr : mExprs) {
                expr.setParent(this);
            }
        }
    }

    public boolean hasParent() {
        return this.mParent != null;
    }

    private void setParent(Expression parent) {
        mParent = parent;
    }

    public boolean isAnalytic() {
        return false;
    }

    public boolean isOperator() {
        return false;
    }

    public boolean isTerminal() {
        return bIsTerminal;
    }

    public TYPE getTokenType() {
        return mTokenType;
    }

    /**
     * A terminal prints as symbol(text). A constant shows mValue, which must be set by then, and
     * any other terminal shows its trimmed name.
     */
    public String getTokenSymbol() {
        if ( isTerminal() ) {
            String val = bIsConstant ? mValue.toString() : mTerminalValue;
            return TYPE2SYMBOL.get(mTokenType) + "(" + val + ")";
        } else {
            return TYPE2SYMBOL.get(mTokenType);
        }
    }

    public void printToken() {

    }

    public abstract void printExpression();

    public abstract ExpressionContext.DATA_TYPE getDataType();
    public abstract boolean isIntegral();

    /**
     * Replaces the value that getValue returns and that getTokenSymbol prints for a constant.
     */
    public void setValue(Object val) {
        mValue = val;
    }

	public void setDataField(DataField data) {
	    mDataField = data;
	}
	
	public DataField getDataField() {
	    return mDataField;
	}
    public boolean isFunctionExpression() {
        return false;
    }

}
