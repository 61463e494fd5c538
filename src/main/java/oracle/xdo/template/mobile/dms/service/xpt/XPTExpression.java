package oracle.xdo.template.mobile.dms.service.xpt;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.xdo.template.mobile.dms.common.IData;
import oracle.xdo.template.mobile.dms.common.internal.IDataFieldView;
import oracle.xdo.template.mobile.dms.common.internal.IValueExpression;
import oracle.xml.parser.v2.XMLElement;

/**
 * Base of the value expressions of the old formula path: a functor (an aggregation, a field, a
 * constant or an arithmetic operator) over an argument, whose result is kept in a value holder.
 */
public abstract class XPTExpression implements IValueExpression
{
  protected FUNC_TYPE mFuncType = null;
  protected TYPE mArgumentType = null;
  protected TYPE mResultType = null;
  protected String mName = null;
  /** The first (or only) operand of an operator. */
  protected IValueExpression mExpressionArgument = null;
  protected XPTValueHolder mResultExpression = null;
  /** The unary aggregations the expression is built of, once per aggregation ID. */
  protected Set<IValueExpression> mSubAggregations =
    new TreeSet<IValueExpression>(IValueExpression.compareAggregationID);
  /** The field path (or number) a unary functor works on. */
  protected String mArgument = null;
  protected boolean bIsNaN = false;
  /**
   * Cleared at the start of each evaluate call that takes considerNull, so it reports only the
   * latest evaluation.
   */
  private boolean bHasNullOperand = false;

  public XPTExpression(FUNC_TYPE funcType, TYPE argumentType, TYPE resultType)
  {
    this(funcType, argumentType, resultType, null);
  }

  public XPTExpression(FUNC_TYPE funcType, TYPE argumentType, TYPE resultType, String name)
  {
    mFuncType = funcType;
    mArgumentType = argumentType;
    mResultType = resultType;
    mName = name;
  }

  /**
   * The functor of a formula function name: the names the formula writer gives (sum, count, countd,
   * max, min, avg, plus, minus, mult, div), the enum names, and the layout's summation and average;
   * null for any other name.
   */
  public static FUNC_TYPE getFuncType(String functionName)
  {
    if (functionName == null)
      return null;
    // The English locale keeps case mapping independent of the default locale. For example, " Sum
    // " becomes "sum" and then SUM.
    String n = functionName.trim().toLowerCase(Locale.ENGLISH);
    // Layout names that differ from the enum names are mapped first.
    if (n.equals("summation"))
      return FUNC_TYPE.SUM;
    if (n.equals("average"))
      return FUNC_TYPE.AVG;
    if (n.equals("countd"))
      return FUNC_TYPE.COUNT_DISTINCT;
    try
    {
      // Other names match the enum constant names regardless of case; for example, "mult" gives
      // MULT.
      return FUNC_TYPE.valueOf(n.toUpperCase(Locale.ENGLISH));
    }
    catch (IllegalArgumentException e)
    {
      // An unknown name gives null rather than an exception.
      return null;
    }
  }

  /** The functor of a function element, by its name attribute. */
  public static FUNC_TYPE getFuncType(XMLElement function)
  {
    return getFuncType(function.getAttribute("name"));
  }

  /** Whether a function element takes one operand: every functor but the arithmetic operators. */
  public static boolean isUnary(XMLElement function)
  {
    FUNC_TYPE type = getFuncType(function);
    // An unknown name has a null functor and so counts as unary.
    return type != FUNC_TYPE.PLUS && type != FUNC_TYPE.MINUS && type != FUNC_TYPE.MULT
      && type != FUNC_TYPE.DIV;
  }

  public String getName()
  {
    return mName;
  }

  public boolean isNaN()
  {
    // When there is a result holder, its NaN flag takes precedence over bIsNaN.
    return mResultExpression != null ? mResultExpression.isNaN() : bIsNaN;
  }

  public void setNullOperand()
  {
    bHasNullOperand = true;
  }

  public boolean hasNullOperand()
  {
    return bHasNullOperand;
  }

  public TYPE getResultType()
  {
    return mResultType;
  }

  public FUNC_TYPE getFunctorType()
  {
    return mFuncType;
  }

  public Object getValue()
  {
    // Without a result holder the value is null and setValue does nothing.
    return mResultExpression != null ? mResultExpression.getValue() : null;
  }

  public void setValue(Object value)
  {
    if (mResultExpression != null)
      mResultExpression.setValue(value);
  }

  public boolean isExpressionValue()
  {
    return false;
  }

  public boolean isUnaryFunctor()
  {
    return false;
  }

  public boolean isUnaryAggregation()
  {
    return false;
  }

  public String getUnaryAggregationID()
  {
    return null;
  }

  public Set<IValueExpression> getSubAggregations()
  {
    return mSubAggregations;
  }

  /** Aggregates by row position rather than over a field. */
  public boolean isPositional()
  {
    return "position".equals(mArgument);
  }

  public IValueExpression evaluate(Map<String, IDataFieldView> fieldViews, int index, boolean considerNull)
  {
    // considerNull is not used here; the flag is only cleared before delegating.
    bHasNullOperand = false;
    return evaluate(fieldViews, index);
  }
}
