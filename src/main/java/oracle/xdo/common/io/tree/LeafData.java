package oracle.xdo.common.io.tree;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The data of a NavigableTree node. The tree saves it with writeData when the node leaves its
 * memory cache and brings it back in a new instance (made by the tree's LeafDataFactory, or by
 * the class's no-argument constructor when there is no factory) filled by readData.
 */
public interface LeafData {

  /**
   * Written before the data and handed to the factory on reload to choose the instance.
   */
  public int getDataType();

  public LeafNode getNode();

  public void setNode(LeafNode node);

  /**
   * Must read exactly what writeData wrote, in the same order.
   */
  public void readData(DataInput in, LeafDataFactory ldFac) throws IOException;

  public void writeData(DataOutput out, LeafDataFactory ldFac) throws IOException;
}
