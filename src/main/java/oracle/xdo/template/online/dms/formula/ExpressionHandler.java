package oracle.xdo.template.online.dms.formula;

import java.io.OutputStream;
import java.util.List;
import java.util.Set;

//Used to evaluate expression without knowing data
public interface ExpressionHandler {

    // get the tree stuff for better xpt generation
    void toXptFormula(OutputStream res) throws FormulaException;
    // get the fields used by the expression for static analysis to resolve field differences
    Set<String> getUsedVariables();
    // bind the field, usually pre-bind all fields in the expression to improve efficiency
    ExpressionHandler bindDataField (DataField field) throws FormulaException;
    // evaluate the expression at the records in the passed index array
    Object evaluateOver (List<Integer> indices)throws FormulaException;
    // evaluate the expression at a specific index value
    String evaluateAt(int index) throws FormulaException;
    // get the value of the root expression at an index
    Object getValue (int index) throws FormulaException;
    // return true if this row is's to be filtered
    boolean filterAt (int index) throws FormulaException;
    // the root expression
    Expression getExpression ();
    // bind the data grid for efficiency
    ExpressionHandler bindDataGrid (BaseDataGrid accessor, int index) throws FormulaException;

    /**
     * Whether the root expression is a leaf, as opposed to an operation over sub-expressions.
     */
    boolean isTerminalExpression ();

    String getExpressionID();
 
    void setExpressionID (String id);

    /**
     * Controls whether empty values sort before or after the others when results are ordered.
     */
    void setNullsOrderFirst (boolean nullsOrderFirst);
    
    boolean isNullsOrderFirst ();
    
    void setMultivalued(boolean b);

    boolean isMultivalued();

    /**
     * These flags let callers treat running aggregates and top/bottom-N ranking separately from
     * row-wise evaluation.
     */
    boolean isRunningAggregate ();
    
    boolean isTOPN ();
    
    boolean isBOTTOMN ();

    int getDataSetSize();

    /**
     * Returns the subset of the given row indices that pass this expression's filter.
     */
    List<Integer> filterData(List<Integer> indices);
}
