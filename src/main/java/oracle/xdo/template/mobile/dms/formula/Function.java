/*
 * Describes one formula function by name, token type, category and result type, says whether it
 * aggregates, and computes its value through evaluate, which may throw FormulaException.
 */
package oracle.xdo.template.mobile.dms.formula;

import oracle.xdo.template.mobile.dms.formula.ExpressionContext.DATA_TYPE;
import oracle.xdo.template.mobile.dms.formula.Token.TYPE;

public interface Function {

    public enum CATEGORY {
        TEXT, DATE, MATH, STATISTICAL, AGGREGATION, ANALYTIC, INFORMATION, LOGICAL;
    }

    public String getName();

    public TYPE getTokenType();

    public boolean isAggregation();

    public DATA_TYPE getResultType();

    public CATEGORY getCategory();

    public Object evaluate() throws FormulaException;

}
