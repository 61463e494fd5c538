package oracle.xdo.template.online.dms.formula.function;

import java.util.List;

import oracle.xdo.template.online.dms.formula.BaseDataGrid;
import oracle.xdo.template.online.dms.formula.EvaluationContext;
import oracle.xdo.template.online.dms.formula.Expression;
import oracle.xdo.template.online.dms.formula.ExpressionContext;
import oracle.xdo.template.online.dms.formula.Function;
import oracle.xdo.template.online.dms.formula.TableDataGrid;
import oracle.xdo.template.online.dms.formula.Token;

/**
 * Aggregate functions work over a TableDataGrid column selected by mDatumIndex.
 */
public abstract class StatisticalFunction extends BaseFunction
{
    BaseDataGrid mBaseDataGrid = null;

    /**
     * Stays -1 until bindDataGrid is called.
     */
    int mDatumIndex = -1;

    // Data buffer of the bound TableDataGrid.
    protected TableDataGrid.DataBuffer mDataBuffer = null;

    protected StatisticalFunction(Token.TYPE type, List<Expression> subExpressions,
                                  EvaluationContext ctx)
    {
        super(type, subExpressions, ctx);
    }

    /**
     * Some statistical functions need to do some initialization
     */
    abstract void initialize();

    /**
     * Indicates whether the result of the function is an integral number
     */
    abstract public boolean isIntergral();
    
    @Override
    public Function.CATEGORY getCategory()
    {
        return Function.CATEGORY.STATISTICAL;
    }

    @Override
    public ExpressionContext.DATA_TYPE getResultType()
    {
        return mResultType;
    }

    /**
     * Bind statistical function to a DataGrid with a datumIndex.
     */
    public void bindDataGrid(BaseDataGrid dg, int datumIndex)
    {
        mBaseDataGrid = dg;
        mDatumIndex = datumIndex;
        // Except for TOPN and BOTTOMN, use a data buffer of unlimited size.
        if (mType != Token.TYPE.TOPN && mType != Token.TYPE.BOTTOMN) {
            ((TableDataGrid)mBaseDataGrid).initlializeDataBuffer(Integer.MAX_VALUE);
            mDataBuffer = ((TableDataGrid)mBaseDataGrid).getDataBuffer();
        }
    }

    /**
     * Always creates the buffer with the given size limit, whatever the function type.
     */
    public void bindDataGrid(BaseDataGrid dg, int datumIndex, int sizeLimit)
    {
        mBaseDataGrid = dg;
        mDatumIndex = datumIndex;

        ((TableDataGrid)mBaseDataGrid).initlializeDataBuffer(sizeLimit);
        mDataBuffer = ((TableDataGrid)mBaseDataGrid).getDataBuffer();
    }
}
