package oracle.xdo.common.xml.table;

public interface XTConstants
{
  /**
   * Value types of table columns and formula results. The ordinal is stored in files
   * (util.DataIO.writeDTYPE): add new types at the end only.
   */
  public enum DTYPE
  {
    STRING, INT, LONG, DOUBLE, BIGDECIMAL, BOOLEAN, DATE
  }

  /** Aggregations over the rows of a view; null values are skipped. */
  public enum Aggregation
  {
    /**
     * XTAggregator returns a COUNT even when no value was put; the others give null.
     */
    SUM, COUNT, AVG, MIN, MAX
  }
}
