/*
 * Names the message keys that MessageUtil callers and the MessageResources tables share, plus type
 * names and tokens passed as message arguments. Implementing this interface lets the bundles and
 * their test mains use the constants unqualified.
 */
package oracle.xdo.template.mobile.dms.formula.util;

public interface ResourcesKeys
{
	/**
	* The name of the bundle 
	*/
	public static final String BUNDLE_NAME =
		"oracle.xdo.template.mobile.dms.formula.util.resources.MessageResources";

	//Compiling errors
	public static final String PARSE_ERROR = "PARSE_ERROR";
	/**
	 * Each key must match a row in the MessageResources tables, or the lookup fails.
	 */
	public static final String INVALID_OPERAND = "INVALID_OPERAND";
	public static final String INVALID_ARG = "INVALID_ARG";
	public static final String ILLEGAL_ARG = "ILLEGAL_ARG";
	public static final String INVALID_VAR = "INVALID_VAR";
	public static final String UNMATCHED_PAIR = "UNMATCHED_PAIR";

	public static final String ILLEGAL_INDEX = "ILLEGAL_INDEX";

	//Evaluation error
	public static final String EVAL_ERROR = "EVAL_ERROR";
	/**
	 * A formula that could not be built: the formula and the reason.
	 */
	public static final String VALIDATION_ERROR = "VALIDATION_ERROR";

	public static final String NUMBER = "NUMBER";
	public static final String TEXT = "TEXT";
	public static final String DATE = "DATE";
	public static final String BOOLEAN = "BOOLEAN";

	/**
	 * CASE with END, and the two bracket tokens, fill UNMATCHED_PAIR's opened and expected slots,
	 * as in MessageUtil.format(UNMATCHED_PAIR, CASE, text, END).
	 */
	public static final String CASE = "CASE";
	public static final String END = "END";

	public static final String OPEN_GROUP = "(";
	public static final String CLOSE_GROUP = ")";

	public static final String MISSING =
		"is missing to join two operands";
}
