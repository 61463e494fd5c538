package oracle.xdo.template.mobile.dms.formula.function;

import java.util.List;

import oracle.xdo.template.mobile.dms.formula.BaseDataGrid;
import oracle.xdo.template.mobile.dms.formula.EvaluationContext;
import oracle.xdo.template.mobile.dms.formula.Expression;
import oracle.xdo.template.mobile.dms.formula.ExpressionContext.DATA_TYPE;
import oracle.xdo.template.mobile.dms.formula.ExpressionField;
import oracle.xdo.template.mobile.dms.formula.FormulaException;
import oracle.xdo.template.mobile.dms.formula.Function.CATEGORY;
import oracle.xdo.template.mobile.dms.formula.TableDataGrid;
import oracle.xdo.template.mobile.dms.formula.Token.TYPE;

/**
 * Collective base class of simple statistical function, analytical function and OLAP function.
 */
public abstract class StatisticalFunction extends BaseFunction {

	/**
	 * Constructor.
	 *
	 * @param type Expression token type
	 * @param subExpressions Sub expressions
	 * @param ctx Expression evaluation context
	 */
	protected StatisticalFunction(TYPE type, List<Expression> subExpressions,
			EvaluationContext ctx) {
		super(type, subExpressions, ctx);		
	}
	
	BaseDataGrid mBaseDataGrid = null;
    /**
     * -1 marks that no data grid column has been bound yet.
     */
    int mDatumIndex = -1;
    protected TableDataGrid.DataBuffer mDataBuffer = null;
    
    /**
     * Subclass hook for preparing per-function state.
     */
    abstract void initialize();
    
    /**
     * Check if the result type is integral.
     
	 * @return true for integral
	 */
	public abstract boolean isIntergral();

	@Override
	public CATEGORY getCategory() {
		return CATEGORY.STATISTICAL;
	}	
	
	@Override
	public DATA_TYPE getResultType() {
		return mResultType;
	}
	
	/**
	 * Bind an expression field associated data grid the this statistical function.
	 
	 * @param ef Expression field instance related with the data grid
	 * @param datumIndex Datum column index of the data grid
	 */
	public void bindDataGrid(ExpressionField ef, int datumIndex) {
		bindDataGrid(ef.getTableGrid(), datumIndex);
	}
	
	/**
	 * Bind an expression field associated data grid the this statistical function.
	 
	 * @param dg Data grid to be bound with this function
	 * @param datumIndex Datum column index of the data grid
	 */
	public void bindDataGrid(BaseDataGrid dg, int datumIndex) {
		mBaseDataGrid = dg;
		mDatumIndex = datumIndex;
		// Bucket and NTILE results are computed at bind time through AnalyticFunction, so these
		// types must be AnalyticFunction subclasses. Failures are only printed, leaving the
		// function bound without results.
		if ( this.mType == TYPE.BUCKET || this.mType == TYPE.WIDTH_BUCKET ) {
			try {
				((AnalyticFunction)this).evaluateBUCKET();
			} catch (FormulaException e) {
				e.printStackTrace();
			}
		} else {
			if ( this.mType == TYPE.NTILE ) {
				try {
					((AnalyticFunction)this).evaluateNTILE();
				} catch (FormulaException e) {
					e.printStackTrace();
				}
			} else {
				// TOPN and BOTTOMN keep no data buffer here, so mDataBuffer stays null for them.
				if ( this.mType == TYPE.TOPN || this.mType == TYPE.BOTTOMN ) {
					; // NOP 
				} else {
					((TableDataGrid) mBaseDataGrid).initlializeDataBuffer(Integer.MAX_VALUE);
					mDataBuffer = ((TableDataGrid) mBaseDataGrid).getDataBuffer();
				}
			}
		}
	}
	
	/**
	 * Bind an expression field associated data grid the this statistical function.
	 
	 * @param dg Data grid to be bound with this function
	 * @param datumIndex Datum column index of the data grid
	 * @param sizeLimit The max size of data buffer
	 */
	public void bindDataGrid(BaseDataGrid dg, int datumIndex, int sizeLimit) {
		mBaseDataGrid = dg;
		mDatumIndex = datumIndex;
		((TableDataGrid) mBaseDataGrid).initlializeDataBuffer(sizeLimit);
		mDataBuffer = ((TableDataGrid) mBaseDataGrid).getDataBuffer();
	}

}
