package oracle.xdo.template.mobile.dms.formula.impl;

import java.util.Date;

import oracle.xdo.template.mobile.dms.formula.EvaluationContext;
import oracle.xdo.template.mobile.dms.formula.ExpressionContext;
import oracle.xdo.template.mobile.dms.formula.ExpressionField;
import oracle.xdo.template.mobile.dms.formula.Token;

/**
 *  Expression class to implement date operators
 */
public class DateOperator extends DateExpression {
	
	/**
	 *   Constructor for Date Expression Operator
	 *   
	 *   The operand can be nodes of
	 *   	- Date/Datetime Constant			- DateTable, DateTime
	 *   	- Date/Datetime Input Parameter		- DateTime
	 *   	- Date/Datetime Field 				- DateTime
	 *   	- Date Function						- DateTime
	 */
	public DateOperator(EvaluationContext ctx, String terminalValue, boolean isConstant) {
		super(ctx, terminalValue, isConstant);
		
		if (bIsConstant) {
			// This replaces the Date built by the superclass with the raw literal text.
			mValue = terminalValue;
		}
	}

	public void setSimpleDateFormat(String formatString)
	{
		((ExpressionField) mDataField).setSimpleDateFormat(formatString);
	}
	
	/**
	 * Set the value into the Object based on its Type
	 *   when it is terminal, Value of DateVal, DateField (terminal)
	 *   
	 *   Note: Only DateField contains nonstatic value, 
	 *         so basically it is reading from the DataGrid
	 * 
	 * @param value input value in its corresponding XSDDateString or Long
	 */
	public void setValue(Object value) throws RuntimeException {

		mValue = value;

		if (mValue instanceof String) {
			String dateStr = (String)mValue;
			// An empty string maps to the DATE_NULL marker rather than being parsed.
			if(dateStr.isEmpty()) {
				mValue = ExpressionContext.DATE_NULL;
			} else {
				try {
					if(mDataField != null 
							&& mDataField instanceof ExpressionField) {
						// A field's own date format takes priority; otherwise the text is parsed
						// as an XSD date string.
						mValue = ((ExpressionField)mDataField).parseDate(dateStr);					
					} else {
						// could be DMS' format
						mValue = mEvalContext.xsdDateStringToDate(dateStr);
					}					
				} catch (IllegalArgumentException ex) {
					throw new RuntimeException("Illegal date string: " + value, ex);
				}
			}
		}
	}

	public void evaluate() throws RuntimeException{

		// Only Terminal Nodes, or if it is a FieldRef expression
		if(isTerminal()) {
			if((mValue != null) && (mValue instanceof Date)) {
				mValue = mEvalContext.dateToXsdDateString((Date)mValue);
			}
		} else {
			if(mValue != null && mValue instanceof String) {
				mValue = mEvalContext.xsdDateStringToDate((String)mValue);
			}
		}
		
		// A bracketed :D bind variable is replaced by its parameter value after the conversion, so
		// that value is not converted.
		if(isTerminal() && !isConstant() 
				&& getTokenType() == Token.TYPE._D)  {
			// This is bindvar :D node in conditional format
			String bindVarName = getTerminalValue();
			if(bindVarName.startsWith("[") && bindVarName.endsWith("]")) {
				bindVarName = bindVarName.substring(1, bindVarName.length()-1);
				mValue = mEvalContext.getParameterValue(bindVarName);					
			}
		}
	}

	public boolean isFunctionExpression(){
		return false;
	}
	
	public boolean isOperator() {
		return true;
	}
}
