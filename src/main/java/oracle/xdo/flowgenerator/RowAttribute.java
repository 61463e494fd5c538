package oracle.xdo.flowgenerator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.xdo.common.io.tree.LeafDataFactory;

/**
 * Attributes of one table row: its height in points (0 = as high as its content).
 */
public class RowAttribute {

  private float mRowHeight;

  public RowAttribute() {
  }

  public RowAttribute(float rowHeight) {
    mRowHeight = rowHeight;
  }

  public float getRowHeight() {
    return mRowHeight;
  }

  /**
   * The record is a single float, the height; readData and writeData must keep this same layout.
   */
  public void readData(DataInput in, LeafDataFactory ldFac) throws IOException {
    mRowHeight = in.readFloat();
  }

  public void writeData(DataOutput out, LeafDataFactory ldFac) throws IOException {
    out.writeFloat(mRowHeight);
  }
}
