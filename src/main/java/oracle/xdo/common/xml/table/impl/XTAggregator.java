package oracle.xdo.common.xml.table.impl;

import java.math.BigDecimal;
import java.math.MathContext;

import oracle.xdo.common.xml.table.XTConstants.Aggregation;
import oracle.xdo.common.xml.table.XTConstants.DTYPE;

/**
 * Aggregates numbers put one by one; null values are skipped. The result has the given type
 * (INT and LONG averages drop the fraction) and is null while no value was put, except for COUNT.
 */
public class XTAggregator
{
  private final DTYPE mType;
  private final Aggregation mAggr;
  private BigDecimal mValue; // sum, min or max so far
  private int mCount = 0;

  public XTAggregator(DTYPE type, Aggregation aggr)
  {
    mType = type;
    mAggr = aggr;
  }

  public void put(Number n)
  {
    if (n == null)
      return;
    // Doubles go through their decimal string, so 0.1 stays 0.1. Types other than BigDecimal,
    // Double and Float are read with longValue, which drops any fraction.
    BigDecimal v = (n instanceof BigDecimal) ? (BigDecimal) n
                   : (n instanceof Double || n instanceof Float) ? BigDecimal.valueOf(n.doubleValue())
                   : BigDecimal.valueOf(n.longValue());
    mCount++;
    // The first value starts min, max and sum alike; SUM, AVG and COUNT all keep the sum.
    if (mValue == null)
      mValue = v;
    else if (mAggr == Aggregation.MIN)
      mValue = mValue.min(v);
    else if (mAggr == Aggregation.MAX)
      mValue = mValue.max(v);
    else
      mValue = mValue.add(v);
  }

  public Number getResult()
  {
    BigDecimal result;
    // COUNT counts only non-null values. AVG divides to 34 significant digits (DECIMAL128), so 1/3
    // does not throw.
    if (mAggr == Aggregation.COUNT)
      result = BigDecimal.valueOf(mCount);
    else if (mValue == null)
      return null;
    else if (mAggr == Aggregation.AVG)
      result = mValue.divide(BigDecimal.valueOf(mCount), MathContext.DECIMAL128);
    else
      result = mValue;
    switch (mType)
    {
      // intValue drops the fraction and keeps only the low 32 bits of larger values.
      case INT: return Integer.valueOf(result.intValue());
      case LONG: return Long.valueOf(result.longValue());
      case DOUBLE: return Double.valueOf(result.doubleValue());
      // Other types, such as BIGDECIMAL, get the BigDecimal itself.
      default: return result;
    }
  }
}
