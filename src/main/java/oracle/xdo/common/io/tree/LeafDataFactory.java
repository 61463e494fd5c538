package oracle.xdo.common.io.tree;

/**
 * Makes the empty LeafData instances a NavigableTree fills when it reloads nodes.
 */
public interface LeafDataFactory {

  /**
   * @param dataType a value of LeafData.getDataType()
   * @return a new instance for readData, or null to fall back on the saved class
   */
  public LeafData createLeafData(int dataType);
}
