package oracle.xdo.template.fo.datatype;

/**
 * The boxes of an area: the area rectangle (outer edge of the margins) and, inset from it by
 * margin, border and padding, the content rectangle. All values in millipoints.
 */
public class CombinedRectangle
{
  /**
   * Only the outer rectangle is stored. The content box is derived from the insets on every call,
   * so moving or resizing the area moves the content with it.
   */
  private AreaRectangle mArea;
  private int mLeftInset;
  private int mRightInset;
  private int mTopInset;
  private int mBottomInset;
  private int mRefOrientation;

  public CombinedRectangle(CombinedRectangle src)
  {
    // The rectangle is copied, so moving the copy does not move the source.
    mArea = new AreaRectangle(src.mArea);
    mLeftInset = src.mLeftInset;
    mRightInset = src.mRightInset;
    mTopInset = src.mTopInset;
    mBottomInset = src.mBottomInset;
    mRefOrientation = src.mRefOrientation;
  }

  /**
   * rect is the rectangle the area is given; padding, border and margin (each may be null) are
   * taken off it to give the content rectangle.
   */
  public CombinedRectangle(AreaRectangle rect, Padding padding, BorderContainer border,
                           Margin margin, int refOrientation)
  {
    mArea = new AreaRectangle(rect);
    // The reference orientation is only stored and returned; nothing here applies it to the
    // rectangles.
    mRefOrientation = refOrientation;
    // Insets add up per side from padding, border width and margin. For example, left padding
    // 2000, border 1000 and margin 5000 put the content 8000 in from the area's left edge.
    if (padding != null)
    {
      mLeftInset += padding.mLeft;
      mRightInset += padding.mRight;
      mTopInset += padding.mTop;
      mBottomInset += padding.mBottom;
    }
    if (border != null)
    {
      mLeftInset += border.getWidth(Edge.LEFT);
      mRightInset += border.getWidth(Edge.RIGHT);
      mTopInset += border.getWidth(Edge.TOP);
      mBottomInset += border.getWidth(Edge.BOTTOM);
    }
    if (margin != null)
    {
      mLeftInset += Margin.value(margin.mMarginLeft);
      mRightInset += Margin.value(margin.mMarginRight);
      mTopInset += Margin.value(margin.mMarginTop);
      mBottomInset += Margin.value(margin.mMarginBottom);
    }
  }

  public int getReferenceOrientation()
  {
    return mRefOrientation;
  }

  /** A copy of the content rectangle. */
  public AreaRectangle getContentRect()
  {
    return new AreaRectangle(getContentX(), getContentY(), getContentWidth(), getContentHeight());
  }

  public int getContentX()
  {
    return mArea.x + mLeftInset;
  }

  public int getContentY()
  {
    return mArea.y + mTopInset;
  }

  public int getContentWidth()
  {
    // The result is negative when the insets exceed the area width.
    return mArea.width - mLeftInset - mRightInset;
  }

  public int getContentHeight()
  {
    return mArea.height - mTopInset - mBottomInset;
  }

  public int getAreaX()
  {
    return mArea.x;
  }

  public int getAreaY()
  {
    return mArea.y;
  }

  public int getAreaWidth()
  {
    return mArea.width;
  }

  public int getAreaHeight()
  {
    return mArea.height;
  }

  public void setContentWidth(int w)
  {
    // The area grows by the insets; content height 20000 with top and bottom insets of 3000 each
    // gives area height 26000.
    mArea.width = w + mLeftInset + mRightInset;
  }

  public void setContentHeight(int h)
  {
    mArea.height = h + mTopInset + mBottomInset;
  }

  public void setAreaWidth(int w)
  {
    mArea.width = w;
  }

  public void setAreaHeight(int h)
  {
    // The insets stay, so the content box changes by the same amount.
    mArea.height = h;
  }

  /** Moves the area so that the content starts at x. */
  public void setContentX(int x)
  {
    // The area starts the left inset before x.
    mArea.x = x - mLeftInset;
  }

  public void setAreaLocation(int x, int y)
  {
    mArea.x = x;
    mArea.y = y;
  }

  public void moveLocation(int dx, int dy)
  {
    mArea.x += dx;
    mArea.y += dy;
  }

  public void changeX(int dx)
  {
    mArea.x += dx;
  }

  public int getTopInset()
  {
    return mTopInset;
  }

  public int getBottomInset()
  {
    return mBottomInset;
  }

  public String toString()
  {
    return "area " + mArea + " content " + getContentRect();
  }
}
