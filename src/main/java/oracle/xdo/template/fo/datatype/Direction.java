/*
 * Holds an area's inline and block progression directions as byte codes. They are given directly
 * or derived from an Edge writing mode: RL_TB gives RL inline with TB blocks, TB_RL gives TB
 * inline with RL blocks.
 */
package oracle.xdo.template.fo.datatype;

/**
 * Inline and block progression directions of an area.
 */
public class Direction
{
  public static final byte LR = 0;
  public static final byte RL = 1;
  public static final byte BT = 2;
  public static final byte TB = 3;

  private byte mInline;
  private byte mBlock;

  public Direction(byte inlineDir, byte blockDir)
  {
    mInline = inlineDir;
    mBlock = blockDir;
  }

  public Direction(Edge edge)
  {
    switch (edge.mEdge)
    {
      case Edge.RL_TB: mInline = RL; mBlock = TB; break;
      case Edge.TB_RL: mInline = TB; mBlock = RL; break;
      // Any other writing mode, LR_TB included, falls back to left-to-right lines stacked top to
      // bottom.
      default: mInline = LR; mBlock = TB;
    }
  }

  public byte getInlineDir()
  {
    return mInline;
  }

  public byte getBlockDir()
  {
    return mBlock;
  }
}
