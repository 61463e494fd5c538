/*
 * Value node of an expression that evaluates against a map of values or against field views at a
 * view index, with or without a filter, and reports its result type, functor kind, null operands
 * and sub-aggregations.
 */
package oracle.xdo.template.online.dms.common.internal;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;

import oracle.xdo.template.online.dms.common.IData;

/**
 * Internal representation of a value element in the DMS document.
 */
public interface IValueExpression extends IData {

    /**
     * Orders expressions by their unary aggregation ID text; both IDs must be non-null, since a
     * null one makes the String comparison throw NullPointerException.
     */
    public static Comparator<IValueExpression> compareAggregationID = new Comparator<IValueExpression>() {

        public int compare(IValueExpression o1, IValueExpression o2) {
            String id1 = o1.getUnaryAggregationID();
            String id2 = o2.getUnaryAggregationID();
            return id1.compareTo(id2);
        }
    };

    boolean isNaN();

    void setNullOperand();

    boolean hasNullOperand();

    TYPE getResultType();

    FUNC_TYPE getFunctorType();

    Object getValue();

    boolean isExpressionValue();

    void setValue(Object value);

    boolean isUnaryFunctor();

    boolean isUnaryAggregation();

    String getUnaryAggregationID();

    IValueExpression evaluate(Map<String, Object> values);

    IValueExpression evaluate(Map<String, IDataFieldView> views, int viewIndex);

    IValueExpression evaluate(Map<String, IDataFieldView> views, int viewIndex,
                              boolean applyFilter);

    Set<IValueExpression> getSubAggregations();

    boolean isPositional();
}
