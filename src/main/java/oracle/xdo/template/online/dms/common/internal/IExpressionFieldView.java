package oracle.xdo.template.online.dms.common.internal;

/**
 * Represents a formula field or a binding field - basically any field that
 * results in a value that is computed from other fields present in the same context
 * for a specific "View index".
 *
 */
public interface IExpressionFieldView extends IFieldView {

    /**
     * The type of the computed value, which can differ from the input fields' types.
     */
    TYPE getResultType();

    FUNC_TYPE getFunctorType();

    boolean isPositional();

}
