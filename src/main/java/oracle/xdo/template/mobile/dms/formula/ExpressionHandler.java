/*
 * Wraps a parsed formula Expression for use against data: it binds a DataField or BaseDataGrid,
 * evaluates per row through getValue, evaluateAt and filterAt or over a list of rows through
 * evaluateOver, reports the variables used, and writes the formula to a stream.
 * ExpressionField.fillValues reads getValue for each non-blank row and copies isNullsOrderFirst.
 */
package oracle.xdo.template.mobile.dms.formula;

import java.io.OutputStream;
import java.util.List;
import java.util.Set;

public interface ExpressionHandler {

    void toXptFormula(OutputStream os) throws FormulaException;

    Set<String> getUsedVariables();

    ExpressionHandler bindDataField(DataField dataField) throws FormulaException;

    String getExpressionText();

    String getExpressionLabel();

    Object evaluateOver(List<Integer> list) throws FormulaException;

    String evaluateAt(int rowIndex) throws FormulaException;

    Object getValue(int rowIndex) throws FormulaException;

    boolean filterAt(int rowIndex) throws FormulaException;

    Expression getExpression();

    ExpressionHandler bindDataGrid(BaseDataGrid dataGrid, int index) throws FormulaException;

    boolean isTerminalExpression();

    String getExpressionID();

    void setExpressionID(String id);

    void setNullsOrderFirst(boolean bNullsOrderFirst);

    boolean isNullsOrderFirst();

    void setMultivalued(boolean mv);

    boolean isMultivalued();

    boolean isRunningAggregate();

    boolean isTOPN();

    boolean isBOTTOMN();

    int getDataSetSize();

    List<Integer> filterData(List<Integer> subIndices);
	
}
