package oracle.xdo.template.mobile.dms.formula.impl;

import java.util.Date;
import java.util.List;

import oracle.xdo.template.mobile.dms.formula.EvaluationContext;
import oracle.xdo.template.mobile.dms.formula.Expression;
import oracle.xdo.template.mobile.dms.formula.ExpressionContext;
import oracle.xdo.template.mobile.dms.formula.FormulaException;
import oracle.xdo.template.mobile.dms.formula.Token;
import oracle.xdo.template.mobile.dms.formula.util.EvaluationException;
import oracle.xdo.template.mobile.dms.formula.util.MessageUtil;

/**
 * Boolean logical/comparison expressions
 */
public class BooleanOperator extends BooleanExpression {

	Expression mExpr1 = null;
	Expression mExpr2 = null;
	ExpressionContext.DATA_TYPE mOperandType = null;
	private boolean bNullsOrderFirst = false;
	
	/**
	 * Constructor for boolean operands for constants
	 *
	 * @param ctx	parser objects
	 * @param terminal	String containing constant value
	 */
	public BooleanOperator(EvaluationContext ctx, String terminal, boolean bIsConstant) {
		super(ctx, terminal, bIsConstant);
	}

	/**
	 * Constructor for boolean operators
	 *
	 * @param ctx	parser objects
	 * @param oper	the actual operator symbol
	 */
	public BooleanOperator(EvaluationContext ctx, Token.TYPE oper) {
		super(ctx, oper);
		//NullsOrderFirst	this boolean specifies the behavior of relationsl operator >,<,>=,<= with NULL operand
		bNullsOrderFirst = ((EvaluationContextImpl)ctx).isNullsOrderFirst();
	}

	/**
	 * ABSTRACT Methods from parent; 
	 *  overriden with proper behaviors
	 */
	
	public void printToken(){
	}

	@Override
	public Boolean evaluateWith(Object leftOperand) throws FormulaException {

		// leftOperand and rightOperand may have same value;
		Object rightOperand = null;
		// The right operand is evaluated only for binary operators that actually have a second
		// child; otherwise it stays null.
		boolean binary = Token.BINARYOPERATORMAP.contains(mTokenType);
		if(binary && mExprs.size() > 1) {
			mExpr2 = mExprs.get(1);
			mExpr2.evaluate();
			rightOperand = mExpr2.getValue();
		}

		// A date field's value is kept as its xsd text; against a date it is read as a date.
		if(leftOperand instanceof String && !((String)leftOperand).isEmpty() && rightOperand instanceof Date)
			leftOperand = mEvalContext.xsdDateStringToDate((String)leftOperand);
		if(rightOperand instanceof String && !((String)rightOperand).isEmpty() && leftOperand instanceof Date)
			rightOperand = mEvalContext.xsdDateStringToDate((String)rightOperand);

		// The operand type is inferred from the left value, or from the right when the left is
		// null. It is fixed on first use, so later calls reuse this type even if the values
		// change, except that a text type is inferred again when a non-text value appears.
		Object operandToCheckType = leftOperand == null ? rightOperand : leftOperand;

		if(mOperandType == null || (mOperandType == ExpressionContext.DATA_TYPE.TEXT
				&& operandToCheckType != null && !(operandToCheckType instanceof String))) {
			if(operandToCheckType instanceof Number) {
				mOperandType = ExpressionContext.DATA_TYPE.NUMBER;
			} else if(operandToCheckType instanceof java.util.Date) {
				mOperandType = ExpressionContext.DATA_TYPE.DATE;
			} else if(operandToCheckType instanceof String) {
				mOperandType = ExpressionContext.DATA_TYPE.TEXT;
			} else if(operandToCheckType instanceof Boolean) {
				mOperandType = ExpressionContext.DATA_TYPE.BOOLEAN;
			} else {
				// Unrecognised types, including the case where both operands are null, are
				// compared as text.
				mOperandType = ExpressionContext.DATA_TYPE.TEXT;
			}
		}

		// conditional format evaluation, OR, AND operators
		switch(mTokenType) {
		case _NOT_:
			mValue = !((Boolean)leftOperand) ? Boolean.TRUE : Boolean.FALSE;
			break;

		case EQ:
			mValue = isEqual(leftOperand, rightOperand) ? Boolean.TRUE : Boolean.FALSE;

			// A multivalued right side matches if any one of its values equals the left operand.
			if(!(Boolean)mValue && mExpr2.isMultivalued()) {
				List<Object> vals = mExpr2.getValues();
				for(Object o : vals) {
					mValue = isEqual(leftOperand,o) ? Boolean.TRUE : Boolean.FALSE;
					if((Boolean)mValue) {
						break;
					}
				}
			}
			break;

		case NE:
			mValue = !isEqual(leftOperand, rightOperand) ? Boolean.TRUE : Boolean.FALSE;
			break;

		case GT:
			mValue = greaterThan(leftOperand, rightOperand) ? Boolean.TRUE : Boolean.FALSE;
			break;

		case LT:
			mValue = lessThan(leftOperand, rightOperand) ? Boolean.TRUE : Boolean.FALSE;
			break;

		case GE:
			// GE is computed as "not less than" and LE as "not greater than", so they follow the
			// same null ordering as GT and LT.
			mValue = lessThan(leftOperand, rightOperand) ? Boolean.FALSE : Boolean.TRUE;
			break;

		case LE:
			mValue = greaterThan(leftOperand, rightOperand) ? Boolean.FALSE : Boolean.TRUE;
			break;

		case _AND_:
			mValue = ((Boolean)leftOperand) && ((Boolean)rightOperand);
			break;

		case _OR_:
			mValue = ((Boolean)leftOperand) || ((Boolean)rightOperand);
			break;

		case IN:
			boolean b = false;
			// The list of candidate values starts at child 1; child 0 is the tested operand.
			for (int i = 1; i < mExprs.size(); i++) {
				Expression expr = mExprs.get(i);
				expr.evaluate();

				Object  val = expr.getValue();

				if (isEqual(leftOperand, val)) {
					b = true;
					break;
				}
			}
			mValue = b;
			break;

		case NOT_IN:
			boolean notIn = true;
			for (int i = 1; i < mExprs.size(); i++) {
				Expression expr = mExprs.get(i);
				expr.evaluate();

				Object  val = expr.getValue();

				if (isEqual( leftOperand, val)) {
					notIn = false;
					break;
				}
			}
			mValue = notIn;
			break;

			default:
			throw new EvaluationException(MessageUtil.format("EVAL_ERROR", mTokenType.name(), mExpr1.getEvaluationContext().getExpressionText()));
		}

		return (Boolean)mValue;
	}

	/**
	 * Evaluates the operator node with the value of its first child,
	 *  or resolves a bind variable for a terminal boolean node
	 */
	public void evaluate() throws FormulaException {

		if(!isTerminal()) {

			// AND node with an analytic child: evaluate only the other child
			if (mTokenType == Token.TYPE._AND_ && ( mExprs.get(0).isAnalytic() || mExprs.get(1).isAnalytic())) {
				Expression expr = mExprs.get(0).isAnalytic() ? mExprs.get(1) : mExprs.get(0);
				if (expr != null) {
					expr.evaluate();
					mValue = expr.getValue();
				}

			} else {
				if (mExpr1 == null) {
					mExpr1 = mExprs.get(0);
				}
				mExpr1.evaluate();
				Object leftOperand = mExpr1.getValue();
				mValue = evaluateWith(leftOperand);
			}
		}
		
		// A terminal :B node whose text is wrapped in square brackets takes its value from the
		// parameter of that name.
		if(isTerminal() && !isConstant() 
				&& getTokenType() == Token.TYPE._B)  {
			// This is bindvar :B node in conditional format
			String bindVarName = getTerminalValue();
			if(bindVarName.startsWith("[") && bindVarName.endsWith("]")) {
				bindVarName = bindVarName.substring(1, bindVarName.length()-1);
				mValue = mEvalContext.getParameterValue(bindVarName);				
			}
		}
		
	}

	private static String textTrim(Object o){
		// A null text operand compares as an empty string, any other value as its text, and
		// surrounding whitespace is ignored.
		return o == null ? "" : o.toString().trim();
	}

	// compare two objects
	boolean isEqual(Object left, Object right) {
		// Each comparison helper also overwrites mValue as a side effect.
		switch (mOperandType) {
		case TEXT:

			mValue =  textTrim(left).compareTo(textTrim(right)) == 0 ? Boolean.TRUE : Boolean.FALSE;
			break;
		case NUMBER:
			mValue =  doubleValue(left) == doubleValue(right) ? Boolean.TRUE : Boolean.FALSE; 
			break;
		case DATE: 
			mValue =  dateTime(left) == dateTime(right) ? Boolean.TRUE : Boolean.FALSE; 
			break;
		case BOOLEAN:
			// For BOOLEAN, a null operand throws when it is unboxed.
			mValue =  ((Boolean)left).booleanValue() == ((Boolean)right).booleanValue() ? Boolean.TRUE : Boolean.FALSE;
			break;
		default:
			mValue = Boolean.FALSE;
			break;  
		}
		
		return (Boolean)mValue;	
	}

	boolean greaterThan(Object left, Object right) {

		switch (mOperandType) {
		case TEXT:
			mValue = textTrim(left).compareTo(textTrim(right)) > 0 ? Boolean.TRUE : Boolean.FALSE;
			break;
		case NUMBER:
			mValue = doubleValue(left) > doubleValue(right) ? Boolean.TRUE : Boolean.FALSE;
			break;
		case DATE:
			mValue = dateTime(left) > dateTime(right) ? Boolean.TRUE : Boolean.FALSE;
			break;
		// For BOOLEAN and other types the switch leaves mValue unchanged, so the previous value is
		// returned.
		default:
			break;
		}

		return (Boolean)mValue;
	}

	boolean lessThan(Object left, Object right) {

		switch (mOperandType) {
		case TEXT:
			mValue = textTrim(left).compareTo(textTrim(right)) < 0 ? Boolean.TRUE : Boolean.FALSE;
			break;
		case NUMBER:
			mValue = doubleValue(left) < doubleValue(right) ? Boolean.TRUE : Boolean.FALSE;
			break;
		case DATE:
			mValue = dateTime(left) < dateTime(right) ? Boolean.TRUE : Boolean.FALSE;
			break;
		default:
			break;
		}

		return (Boolean)mValue;
	}
	
	public boolean isAggregation() {
		return false;
	}
	
	public boolean isFunctionExpression() {
		return false;
	}
	
	public boolean isOperator() {
		return true;
	}
	
	/**
	 * Get double primitive value for List comparison, provide
	 * null handling behaviors
	 * Note:
	 *       bNullsOrderFirst: this boolean specifies the behavior of relations operators >,<,>=,<= with NULL operand
	 *                         true: NULL is the small(or bottom), NULL is less than any other value
	 *                         false: NULL is the big(or top),  any value(except NULL itself) is less than NULL
	 * @param val
	 * @return
	 */
	double doubleValue(Object val) {
		double v = 0;
			
		// Null Handling for relation operators.
		if (val == null) {
			// Example: with nulls ordered first, null becomes -Double.MAX_VALUE, so null < 5 is
			// true; otherwise it becomes Double.MAX_VALUE, so null > 5 is true. A non-number
			// becomes 0.
			v = bNullsOrderFirst ? -Double.MAX_VALUE : Double.MAX_VALUE;
			
		} else if (val instanceof Number) {
			v = ((Number) val).doubleValue();
		}
		return v;
	}

	/**
	 * Get time stamp value for List comparison;
	 * null or non-date values map to the epoch
	 * @param val
	 * @return
	 */
	long dateTime(Object val) {
		if (val == null || !(val instanceof Date)) {
			return new Date(0).getTime();
		}
		return ((Date)val).getTime();
	}
}
