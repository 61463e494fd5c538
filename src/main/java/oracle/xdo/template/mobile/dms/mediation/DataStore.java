/*
 * Gives row-and-column access to one View of the data set and fills that view with the columns a
 * data query needs. populateFieldView works in three steps. It adds a plain column for each used
 * field with a known type, lets the filter expression collect its fields, then adds a formula
 * column for each non-terminal group-select expression. Each new column's index is stored in its
 * ExpressionField and reported to the presenter, and the typed getters later read cells by those
 * indices.
 */
package oracle.xdo.template.mobile.dms.mediation;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import oracle.xdo.template.mobile.dms.api.IDataStore;
import oracle.xdo.template.mobile.dms.api.internal.DataQueryTemplate;
import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xdo.template.mobile.dms.common.DMSLoggerManager;
import oracle.xdo.template.mobile.dms.common.IData;
import oracle.xdo.template.mobile.dms.dataquery.ComponentModel;
import oracle.xdo.template.mobile.dms.dataquery.ComponentPresenter;
import oracle.xdo.template.mobile.dms.dataset.View;
import oracle.xdo.template.mobile.dms.formula.DataField;
import oracle.xdo.template.mobile.dms.formula.ExpressionContext;
import oracle.xdo.template.mobile.dms.formula.ExpressionField;
import oracle.xdo.template.mobile.dms.formula.ExpressionHandler;
import oracle.xdo.template.mobile.dms.util.DMSDataUtil;

public class DataStore implements IDataStore {
    protected static Logger sLog =
        DMSLoggerManager.getLogger("oracle.xdo.template.mobile.dms.service.mediation");

    /**
     * Every getter and every added column works on this view.
     */
    View mView = null;
    BusinessContext mBusinessContext = null;
    
    public DataStore(View view, BusinessContext businessContext) {
        mView = view;
        mBusinessContext = businessContext;
    }
    public int getRecordCount() {
        return mView.getRowCount();
    }

    /**
     * Does nothing when the request reports no used fields, because the filter and group-select
     * steps sit inside the same null check.
     */
    public void populateFieldView(DataQueryTemplate dataRequest, ComponentPresenter presenter) {
        Set<String> fieldsUsed = dataRequest.getUsedDataFields();
        BusinessContext businessContext = dataRequest.getBusinessContext();

        if (fieldsUsed != null) {
            for (String fld : fieldsUsed) {
                // Null and empty names are skipped. The type is looked up in the request's
                // business context, not the one given to this store, and an unknown type only
                // produces a warning.
                if (fld != null && !fld.isEmpty()) {
                    IData.TYPE ty = businessContext.getFieldType(fld);
                    if (ty != null) {
                        // A failing field, such as one absent from the loaded data, is logged and
                        // skipped so the remaining fields are still added. For used fields A and B
                        // where only A has a type, A gets a new column whose index goes to the
                        // presenter and B is warned about.
                        try {
                            ExpressionField df = new ExpressionField(fld, this);
                            int idx = mView.addColumn(fld, false);
                            df.setFieldIndex(idx);
                            presenter.setDataFieldInfo(fld, idx, df);
                        }
                        catch (Exception e) {
                            String errLog = e.getMessage();
                            errLog += "\nTried to add an invalid column " + fld + ". \nThe loaded data set doesn't contain this field.\n";
                            sLog.severe(errLog);
                        }
                    } 
                    else {
                        sLog.warning("Invalid Field path used: " + fld);
                    }
                }
            }
            
            ComponentModel model = presenter.getComponentModel();
            ExpressionHandler fe = model.getFilterExpression();
            Map<String, ExpressionField> expressionFieldMap = presenter.getExpressionFieldMap();
            
            // The filter resolves its fields through this store and the presenter's expression
            // field map.
            if (fe != null) {
                DMSDataUtil.populateFilterExpressionFields(fe, this, expressionFieldMap);
            }
            
            List<ExpressionHandler> ehs = model.getGroupSelectExpressions();
            
            // Terminal expressions get no column. Each other expression is bound in the presenter,
            // filled with values and added as a formula column, and a failure is logged for that
            // expression alone.
            for (ExpressionHandler eh : ehs) {
                if (eh.isTerminalExpression() == false) {
                    String expID = eh.getExpressionID();
                    try {
                        ExpressionField df = new ExpressionField(expID, this);
                        
                        presenter.bindExpressionField(eh);

                        df.fillValues(eh);
                        int idx = mView.addFormulaColumn(expID, df);
                        df.setFieldIndex(idx);
                        presenter.setDataFieldInfo(expID, idx, df);
                    }
                    catch (Exception e) {
                        String errLog = e.getMessage();
                        errLog += "\nTried to add an invalid column " + expID + ". \nThe loaded data set doesn't contain this field.\n";
                        sLog.severe(errLog);
                    }
                }
            }            
        }        
    }
    
    /**
     * The typed getters take a row and a column index as returned by addColumn or addFormulaColumn
     * on the view.
     */
    public double getDoubleValue(int row, int col) {
        return mView.getDoubleValue(row, col);
    }

    public int getIntValue(int row, int col) {
        return mView.getIntValue(row, col);
    }

    public long getLongValue(int row, int col) {
        return mView.getLongValue(row, col);
    }

    public Object getValue(int row, int col) {
        return mView.getValue(row, col);
    }

    public boolean isEmptyOrNull(int row, int col) {
        return mView.isEmptyOrNull(row, col);
    }

    public String getString(int row, int col) {
        return mView.getString(row, col);
    }

    public Date getDate(int row, int col) {
        return mView.getDate(row, col);
    }

    /**
     * Field types here come from the business context given to this store.
     */
    public ExpressionContext.DATA_TYPE getDataFieldType(String fieldID) {
        return mBusinessContext.getDataFieldType(fieldID);
    }

    public int addFormulaColumn(String formulaName, DataField exprColumn) {
        return mView.addFormulaColumn(formulaName, exprColumn);
    }
}
