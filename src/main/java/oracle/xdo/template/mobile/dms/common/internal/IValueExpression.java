package oracle.xdo.template.mobile.dms.common.internal;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;

import oracle.xdo.template.mobile.dms.common.IData;

/**
 * Properties of the nodes in a value expression tree.
 */

public interface IValueExpression extends IData
{
    // orders expressions by their unary aggregation ID
    public final static Comparator<IValueExpression> compareAggregationID = new Comparator<IValueExpression>()
    {
        @Override
        public int compare( IValueExpression o1, IValueExpression o2)
        {
            String id1 = o1.getUnaryAggregationID();
            String id2 = o2.getUnaryAggregationID();

            // Plain string order, so expressions with the same ID compare as equal.
            return id1.compareTo(id2);
        }
    };

    // test the NaN data property
    boolean isNaN();

    // test and set null operands
    void setNullOperand();
    boolean hasNullOperand();

    // Functorial interfaces
    TYPE getResultType();
    FUNC_TYPE getFunctorType();
    Object getValue();
    boolean isExpressionValue();
    void setValue( Object svalue);

    boolean isUnaryFunctor();
    boolean isUnaryAggregation();
    String getUnaryAggregationID();

    // Evaluation interface
    IValueExpression evaluate( Map<String, Object> environment);
    /**
     * Evaluates against the field values at a single view index.
     */
    IValueExpression evaluate( Map<String, IDataFieldView> fieldViews, int viewIndex);
    /**
     * The flag controls whether child expressions are evaluated as well.
     */
    IValueExpression evaluate( Map<String, IDataFieldView> fieldViews, int viewIndex, boolean evaluateChildren);

    // Helpers
    Set<IValueExpression> getSubAggregations();
    boolean isPositional();
}
