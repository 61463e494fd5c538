package oracle.xdo.template.mobile.dms.common;

import java.util.Date;
import java.util.Map;

import oracle.xdo.template.mobile.dms.formula.DataField;

/**
 * A filter condition on one data field: an operator and one or two comparison values, tested
 * against typed values or against a record of bound data fields.
 */
public interface IPredicate
{
  /**
   * The layout's operator names; contains/begins/ends and the null tests work on text.
   */
  public static enum OPERATOR
  {
    EQUAL, NOT_EQUAL, LESS, GREATER, LESS_OR_EQUAL, GREATER_OR_EQUAL, BETWEEN, NOT_BETWEEN,
    CONTAINS, NOT_CONTAINS, BEGINS_WITH, ENDS_WITH, IS_NULL, IS_NOT_NULL
  };

  String getValue();

  /**
   * Used by operators that take two values, such as BETWEEN and NOT_BETWEEN.
   */
  String getSecondValue();

  IData.TYPE getType();

  OPERATOR getOperator();

  char[] getValueInCharArray();

  char[] getValueInLowerCaseCharArray();

  boolean isValueEmpty();

  String getFieldID();

  String getSecondFieldID();

  boolean isPositional();

  String getPositionalContext();

  boolean evaluate(String v);

  boolean evaluate(double v);

  boolean evaluate(int v);

  boolean evaluate(long v);

  boolean evaluate(short v);

  boolean evaluate(Date v);

  /**
   * Tests the row at index, reading the field values from the given data fields.
   */
  boolean evaluate(int index, Map<String, ? extends DataField> dataFields);

  boolean evaluateAt(int rowIndex);

  void setDataFieldView(DataField dataField);

  void set2ndDataFieldView(DataField dataField);

  int getViewFieldIndex();

  void setViewFieldIndex(int viewFieldIndex);
}
