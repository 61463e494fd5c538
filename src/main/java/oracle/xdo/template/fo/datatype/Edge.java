package oracle.xdo.template.fo.datatype;

/**
 * Maps the writing-mode relative edges (before, after, start, end) to the page edges
 * (top, bottom, left, right). mEdge holds the writing mode.
 */
public class Edge
{
  public static final byte LR_TB = 0;
  public static final byte RL_TB = 1;
  public static final byte TB_RL = 2;

  public static final byte TOP = 0;
  public static final byte BOTTOM = 1;
  public static final byte LEFT = 2;
  public static final byte RIGHT = 3;

  public byte mEdge;

  public Edge(byte writingMode)
  {
    mEdge = writingMode;
  }

  /** Writing mode from the writing-mode property, or from direction="rtl". */
  public Edge(FOProperties prop)
  {
    String wm = prop.getProperty(AttrKey.FO_WRITING_MODE);
    String dir = prop.getProperty(AttrKey.FO_DIRECTION);
    // writing-mode wins: direction="rtl" is used only when writing-mode is unset or starts with
    // neither "rl" nor "tb", so "lr-tb" with direction="rtl" still gives RL_TB.
    if (wm != null && (wm.startsWith("rl") || wm.equals("rtl")))
      mEdge = RL_TB;
    else if (wm != null && wm.startsWith("tb"))
      mEdge = TB_RL;
    else if (dir != null && dir.equals("rtl"))
      mEdge = RL_TB;
    else
      mEdge = LR_TB;
  }

  /** Page edge of the start edge. */
  public byte getStart()
  {
    switch (mEdge)
    {
      case RL_TB: return RIGHT;
      case TB_RL: return TOP;
      default: return LEFT;
    }
  }

  /** Page edge of the end edge. */
  public byte getEnd()
  {
    switch (mEdge)
    {
      case RL_TB: return LEFT;
      case TB_RL: return BOTTOM;
      default: return RIGHT;
    }
  }

  /** Page edge of the before edge. */
  public byte getBefore()
  {
    // Only TB_RL turns before and after sideways: its lines stack from right to left, so the
    // before edge is the right page edge.
    return mEdge == TB_RL ? RIGHT : TOP;
  }

  /** Page edge of the after edge. */
  public byte getAfter()
  {
    return mEdge == TB_RL ? LEFT : BOTTOM;
  }

  /** Name ("top", "bottom", "left", "right") of a page edge. */
  public static String name(byte edge)
  {
    switch (edge)
    {
      case TOP: return "top";
      case BOTTOM: return "bottom";
      case LEFT: return "left";
      // Any value other than TOP, BOTTOM or LEFT is named "right".
      default: return "right";
    }
  }
}
