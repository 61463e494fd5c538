/*
 * Checked exception for formula failures, with constructors for a message, a cause, both or
 * neither; ExpressionField.getLOVsSubIndicesMap wraps any grouping failure in one.
 */
package oracle.xdo.template.mobile.dms.formula;

public class FormulaException extends Exception {

    private static final long serialVersionUID = 1L;

    public FormulaException() {
        super();
    }

    public FormulaException(String message) {
        super(message);
    }

    public FormulaException(Throwable cause) {
        super(cause);
    }

    public FormulaException(String message, Throwable cause) {
        super(message, cause);
    }

}
