/*
 * Declares the state a formula is evaluated against. It holds field variables bound per record,
 * the formula text, its tokens and the fields it uses, and aggregate values keyed by ID. It also
 * holds data fields by name, group indices, parameters, and the locale and time zone used to
 * convert xsd date strings.
 */
package oracle.xdo.template.mobile.dms.formula;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TimeZone;

public interface EvaluationContext {

    /**
     * Takes the same kind of record index that DataField getters take.
     */
    void bindFieldVariablesAt(int recordIndex);

    ExpressionContext.DATA_TYPE getVariableDataType(String fieldName);
    SortedMap<String, ExpressionContext.DATA_TYPE> getVariableDataTypeMap();
    void registerVariable(String varId);

    String getFormulaExpression();
    String getNormalizedFormulaExpression() throws FormulaException;
    Token.TYPE getFunctionToken(String fnName);
    boolean isFunctionName(String fnName);
    List<Token> getTokens() throws FormulaException;
    Set<String> getUsedFields();
    String getPreprocessedFormulaExpression();
    Number getAggregateValue(String key);
    /**
     * Sits beside getAggregateValue under the same string key; both draw their keys from
     * getAggregateIDs.
     */
    Number getCachedAggregateValue(String key);
    Set<String> getAggregateIDs();

    DataField getDataField(String fieldName);

	Map<String, DataField> getDataFieldMap();

    /**
     * Can fail with FormulaException, as can initializeOver and calculateSimpleAggregations, which
     * work on a list of record indices.
     */
    void setData(List<DataField> dataFields) throws FormulaException;
    void initializeOver(List<Integer> indices) throws FormulaException;
    Map<String, Number> calculateSimpleAggregations(List<Integer> indices,
                                                    Map<String, Number> aggregations) throws FormulaException;

    Token.TYPE functorToTokenType(String functor);

    String tokenTypeToFunctorName(Token.TYPE operatorType);

    Locale getLocale();
    TimeZone getTimeZone();
	void setGroupIndices(List<Integer> indices);
	List<Integer> getGroupIndices();
	Map<String, String> getTemplateMap();
    int getDataSetSize();
    void setDataSetSize(int size);
    void addFieldVariable(Expression fld);
	/**
	 * Takes a DataField, the type that Expression.setDataField attaches to a node.
	 */
	void bindDataField(DataField dataField);
    String dateToXsdDateString(Date ts);
	Date xsdDateStringToDate(String dateString);

    ExpressionContext.DATA_TYPE getParameterDataType(String paramName);
    Object getParameterValue(String paramName);

    void printVariables();
    String getExpressionText();

}
