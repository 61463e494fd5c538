/*
 * Checked exception thrown by the formula code, for example when a field's values cannot be
 * grouped or a label path does not parse.
 */
package oracle.xdo.template.online.dms.formula;

public class FormulaException extends Exception {
    private static final long serialVersionUID = 1L;
    
    public FormulaException() {
    }

    public FormulaException(String s) {
        super(s);
    }

    public FormulaException(Throwable cause) {
        super(cause);
    }

    public FormulaException(String message, Throwable cause) {
        super(message, cause);
    }
}
