package oracle.xdo.template.fo.datatype;

/**
 * The text-align of an area; mAlign takes the flowgenerator Paragraph ALIGN_* values.
 */
public class TextAlign
{
  public static final byte START = 0;
  public static final byte END = 1;
  public static final byte CENTER = 2;
  public static final byte RIGHT = 3;
  public static final byte JUSTIFY = 4;

  public byte mAlign;
  /** text-align was "left": START, but at the left edge in right-to-left text too */
  private boolean mLeft;

  public TextAlign(FOProperties prop)
  {
    String v = prop.getProperty(AttrKey.FO_TEXT_ALIGN, "start");
    if (v.equals("center"))
      mAlign = CENTER;
    else if (v.equals("end"))
      mAlign = END;
    else if (v.equals("right"))
      mAlign = RIGHT;
    else if (v.equals("justify"))
      mAlign = JUSTIFY;
    else
    {
      mAlign = START;
      mLeft = v.equals("left");
    }
  }

  /** Whether the text goes to the right edge in a left-to-right line. */
  public boolean isRight(boolean rtl)
  {
    return mAlign == RIGHT || (mAlign == END && !rtl) || (mAlign == START && rtl && !mLeft);
  }
}
