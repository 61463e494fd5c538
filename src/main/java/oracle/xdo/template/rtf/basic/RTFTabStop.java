package oracle.xdo.template.rtf.basic;

/**
 * One tab stop of a paragraph (\tx, with the kind and leader given before it).
 */
public class RTFTabStop
{
  /** Kinds of stop, as the paragraph sets them (\tqr 1, \tqc 2, \tqdec 3) */
  public static final int TYPE_LEFT = 0;
  public static final int TYPE_RIGHT = 1;
  public static final int TYPE_CENTER = 2;
  public static final int TYPE_DECIMAL = 3;

  protected int mType;
  /**
   * Twips from the left margin, compared against the tab's layout length.
   */
  protected int mTx;
  protected String mStyle;

  public RTFTabStop(int type, int tx)
  {
    this(type, tx, "space");
  }

  /**
   * @param type kind of stop
   * @param tx position from the left margin, twips
   * @param leader "space", "dots", "middle-dots", "hyphen" or "rule"
   */
  public RTFTabStop(int type, int tx, String leader)
  {
    mType = type;
    mTx = tx;
    // A null leader becomes "space", which getTransformedFO writes as the leader-pattern.
    mStyle = (leader == null) ? "space" : leader;
  }

  public int getTx()
  {
    return mTx;
  }

  public int getType()
  {
    return mType;
  }

  public String getStyle()
  {
    return mStyle;
  }

  public String toString()
  {
    return "tab:" + mType + ":" + mTx + ":" + mStyle;
  }
}
