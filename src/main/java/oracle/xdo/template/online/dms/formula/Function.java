package oracle.xdo.template.online.dms.formula;

/**
 * A named formula function with a fixed result type and category.
 */
public interface Function {

    public enum CATEGORY {
       TEXT,
       DATE,
       MATH,
       STATISTICAL, 
       AGGREGATION, 
       ANALYTIC, 
       INFORMATION, 
       LOGICAL
    };
    public String getName ();
    public Token.TYPE getTokenType ();
    /**
     * True for functions that reduce many rows to one value and do not map row by row.
     */
    public boolean isAggregation ();
    public ExpressionContext.DATA_TYPE getResultType ();
    /**
     * Groups functions by kind for display and lookup.
     */
    public CATEGORY getCategory ();
    /*
     * Evaluate returns a static value.  
     * Used in context where the function is not evaluated against dynamic raw data (parameter as column name).
     * Such as: 
     * 1. a function get a constant field or value as input;
     * 2. evaluate expression with a null datagrid object;
     * 3. process values that do not depend on data
     */
    public Object evaluate () throws FormulaException;
}
