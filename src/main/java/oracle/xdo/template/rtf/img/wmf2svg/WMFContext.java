package oracle.xdo.template.rtf.img.wmf2svg;

import oracle.xdo.common.image.ImageFilter;

/**
 * The device context of a metafile being drawn: window and viewport mapping to points, current
 * pen, brush, font and clip objects, colors and modes. Saved and restored as a whole (clone).
 */
public class WMFContext implements Cloneable {
  private static final int PS_SOLID = 0;
  private static final int ABSOLUTE = 1;
  private static final int OPAQUE = 2;
  /**
   * A pen or brush with this color draws no stroke or no fill (see createStyleString).
   */
  private static final int COLOR_TRANSPARENT = -0x2;
  private static final String OPENSTYLE = "<g style=\"";

  private float mDevOrgX = 0;
  private float mDevOrgY = 0;
  private float mDevExtX;
  private float mDevExtY;
  private float mDy = 1;
  private float mDx = 1;

  public static final float TWIPS_PER_PIXEL = 20f;

  private int mForeColor = 0x000000;
  private int mBackColor = 0x00FFFFFF;
  private int mTextColor = 0x000000;

  private float mWinOrgX = 0;
  private float mWinOrgY = 0;
  private float mWinExtX = 0;
  private float mWinExtY = 0;

  private float mShapeOffsetX;
  private float mShapeOffsetY;
  private float mShapeScaleX;
  private float mShapeScaleY;

  private float mViewportOrgX = 0;
  private float mViewportOrgY = 0;
  private float mViewportExtX = 0;
  private float mViewportExtY = 0;

  private String mForeColorString = "#000000";
  private String mBackColorString = "#ffffff";
  private String mTextColorString = "#000000";

  private WMFObject mDecPen;
  private WMFObject mDecBrush;
  private WMFObject mDecPal;
  private WMFObject mDecBmp;
  private WMFObject mDecClip;
  private WMFObject mDecFont;

  private int mTextAlign = 0; // default value.
  private int mBackMode = OPAQUE;
  private int mStretchBltMode = 0;
  private int mPolyFillMode = 0;
  private int mMapMode = 0;
  private int mSavedLevel = 0;

  private int mRelAbs = ABSOLUTE;

  private int mOp2 = -1;

  private ImageFilter[] mColorFilters;

  /**
   * Constructor.
   * @param width width.
   * @param height height.
  */
  public WMFContext(float width,
           float height) {
    this(0f, 0f, width, height,
         0f, 0f, 1f, 1f,
         null);
  }

  /**
   * Constructor.
   * @param x original x.
   * @param y original y.
   * @param width width.
   * @param height height.
   * @param offsetX x offset for shape.
   * @param offsetY y offset for shape.
   * @param scaleX x scale for shape.
   * @param scaleY y scale for shape.
   * @param filters color filter.
  */
  public WMFContext(float x,
                 float y,
                 float width,
                 float height,
                 float offsetX,
                 float offsetY,
                 float scaleX,
                 float scaleY,
                 ImageFilter[] filters) {
    // The device and window rectangles start out equal; mDx and mDy stay 1 until a window extent
    // is set.
    mDevOrgX = x;
    mWinOrgX = x;
    mDevOrgY = y;
    mWinOrgY = y;

    mDevExtX = width;
    mWinExtX = width;
    mDevExtY = height;
    mWinExtY = height;

    mShapeOffsetX = offsetX;
    mShapeOffsetY = offsetY;
    mShapeScaleX = scaleX;
    mShapeScaleY = scaleY;

    mColorFilters = filters;
    // The default objects are built from the window fields, so this call must come after they are
    // set.
    initWMFObjectects();

  }

  /**
   * Init dec objects.
  */
  protected void initWMFObjectects() {
    // The default clip is the whole window.
    mDecClip = new WMFObject(mWinOrgX,
                          mWinOrgY,
                          mWinExtX,
                          mWinExtY,
                          WMFObject.M_CLIP);
    mDecPen = new WMFObject(PS_SOLID,
                         0x00,
                         WMFObject.M_PEN);
    mDecBrush = new WMFObject(0x00FFFFFF,
                           WMFObject.M_BRUSH);
    mDecPal = new WMFObject(0x00FFFFFF,
                         WMFObject.M_PALETTE);
    mDecBmp = new WMFObject(0x00FFFFFF,
                         WMFObject.M_BITMAP);
    mDecFont = new WMFObject(new WMFFont("Courier", WMFFont.STYLE_NORMAL, 12), 0, 0);

  }

  /**
   * Set an object.
   * @param obj a decobj.
  */
  public void setObject(WMFObject obj) {
    // Objects of any other kind are ignored.
    switch (obj.getMagic()) {
    case WMFObject.M_PEN:
      mDecPen = obj;
      break;
    case WMFObject.M_BRUSH:
      mDecBrush = obj;
      break;
    case WMFObject.M_FONT:
      mDecFont = obj;
      break;
    case WMFObject.M_PALETTE:
      mDecPal = obj;
      break;
    case WMFObject.M_BITMAP:
      mDecBmp = obj;
      break;
    case WMFObject.M_CLIP:
      mDecClip = obj;
      break;
    }
  }

  /**
   * Set foreground color.
   * @param color color value.
   * @return the color string.
  */
  public String setForeColor(int color) {
    mForeColor = color;
    mForeColorString = getColorAsString(color);
    return mForeColorString;
  }

  public String setTextColor(int color) {
    mTextColor = color;
    mTextColorString = getColorAsString(color);
    return mTextColorString;
  }

  public String setBackColor(int color) {
    mBackColor = color;
    mBackColorString = getColorAsString(color);
    return mBackColorString;
  }

  /**
   * Get foreground color.
   * @return the color value.
  */
  public int getForeColor() { return mForeColor; }

  /**
   * Get back color.
   * @return the color value.
  */
  public int getBackColor() { return mBackColor; }

  /**
   * Get text color.
   * @return the color value.
  */
  public int getTextColor() { return mTextColor; }

  /**
   * Get back color string.
   * @return the color string.
  */
  public String getBackColorString() { return mBackColorString;  }

  /**
   * Swap the color to rgb order and apply the color filters.
   * @param color the original color integer.
   * @return the filtered value.
  */
  protected int applyFilter(int color) {
    // Swaps the low and high color bytes and drops the top byte: 0x00336699 becomes 0x00996633.
    int c = (((color>>16)&0xff)|(color&0xff00)|((color&0xff)<<16));

    if (mColorFilters != null) {
      // Filters work in place on a one-element array, in order; null entries are skipped.
      int[] ac = {c};
      for (int i=0; i<mColorFilters.length; i++) {
        if (mColorFilters[i] == null) {
          continue;
        }
        mColorFilters[i].applyFilter(ac, ac);
      }
      c = ac[0];
    }
    return c;
  }

  /**
   * Get color as string, already add '#' header.
   * @param color an integer value.
   * @return the string.
  */
  public final String getColorAsString(int color) {
    String s = Integer.toHexString(applyFilter(color));
    StringBuffer sb = new StringBuffer(7);
    // Pads the hex digits with zeros to six: 0xFF gives "#0000FF".
    sb.append('#').append("000000".substring(0, 6-s.length())).append(s.toUpperCase());
    return sb.toString();
  }

  /**
   * Setting windows org x.
   * @param x x coordinate of widows org.
  */
  public void setWindowOrgX(float x) { mWinOrgX = x; }

  /**
   * Setting windows org y.
   * @param y y coordinate of widows org.
  */
  public void setWindowOrgY(float y) { mWinOrgY = y; }

  public void setWindowExtX(float x) {
    mWinExtX = x;
    // The scale is the device extent over the window extent: 400 over 800 gives 0.5. This is float
    // division, so a zero extent gives an infinite scale, not an exception.
    mDx = mDevExtX / mWinExtX;
  }

  public void setWindowExtY(float y) {
    mWinExtY = y;
    mDy = mDevExtY / mWinExtY;
  }

  public void setViewportOrgX(float x) { mViewportOrgX = x; }

  public void setViewportOrgY(float y) { mViewportOrgY = y; }

  public void setViewportExtX(float x) { mViewportExtX = x; }

  public void setViewportExtY(float y) { mViewportExtY = y; }

  /**
   * Get x, y coordinate string.
   * @param x x coordinate.
   * @param y y coordinate.
   * @return the coordinate string.
  */
  public String xyToString(float x, float y) {
    StringBuffer sb = new StringBuffer(20);
    sb.append(xToString(x)).append(',').append(yToString(y));
    return sb.toString();
  }

  /**
   * Convert x to the output unit.
   * @param x x value.
   * @return x value.
  */
  public float x(float x) {
    // Example: window origin 100, mDx 0.5, shape offset 10, shape scale 2; x = 300 gives 10 + 200
    // * 0.5 * 2 = 210.
    return mShapeOffsetX + (x-mWinOrgX)*mDx*mShapeScaleX;
  }

  /**
   * Convert y to the output unit.
   * @param y y value.
   * @return y value.
  */
  public float y(float y) {
    return mShapeOffsetY + (y-mWinOrgY)*mDy*mShapeScaleY;
  }

  /**
   * Convert w to the output unit.
   * @param w w value.
   * @return w value.
  */
  public float w(float w) {
    // Sizes are scaled but not shifted by the origins.
    return w * mDx * mShapeScaleX;
  }

  /**
   * Convert h to the output unit.
   * @param h h value.
   * @return h value.
  */
  public float h(float h) {
    return h * mDy * mShapeScaleY;
  }

  /**
   * Convert x to the output unit and return it as string.
   * @param x x value.
   * @return x value.
  */
  public String xToString(float x) {
    return String.valueOf(x(x));
  }

  /**
   * Convert y to the output unit and return it as string.
   * @param y y value.
   * @return y value.
  */
  public String yToString(float y) {
    return String.valueOf(y(y));
  }

  /**
   * Convert w to the output unit and return it as string.
   * @param w w value.
   * @return w value.
  */
  public String wToString(float w) {
    return String.valueOf(w(w));
  }

  /**
   * Convert h to the output unit and return it as string.
   * @param h h value.
   * @return h value.
  */
  public String hToString(float h) {
    return String.valueOf(h(h));
  }

  /**
   * Get dx,dy scales.
   * @return the scales.
  */
  public float getDX() { return mDx; }
  public float getDY() { return mDy; }

  /**
   * A shallow copy: the pen, brush, font and clip objects and the filter array are shared with the
   * saved copy. setObject replaces references and does not change them, so a saved copy keeps its
   * objects.
   */
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      // This cannot happen, since the class is Cloneable.
      return null;
    }
  }

  public void increaseLevel() { ++ mSavedLevel; }

  public int getLevel() { return mSavedLevel; }

  public void setTextAlign(int align) { mTextAlign = align; }

  public int getTextAlign() { return mTextAlign; }

  public void setBackMode(int mode) { mBackMode = mode; }

  public void setStretchBltMode(int mode) { mStretchBltMode = mode; }

  public void setPolyFillMode(int mode) { mPolyFillMode = mode; }

  public void setMapMode(int mode) { mMapMode = mode; }

  public void setRelAbs(int mode) { mRelAbs = mode; }

  public WMFObject getFontDecObj() { return mDecFont; }

  public WMFObject getBrushDecObj() { return mDecBrush; }

  public WMFObject getPenDecObj() { return mDecPen; }

  public WMFObject getClipDecObj() { return mDecClip; }

  public void setOp2(int i) { mOp2 = i; }

  public int getOp2() { return mOp2; }

  /**
   * Create the <g> tag.
  */
  public String createG(boolean forText, boolean needFill,
                        boolean inG, boolean switchedG) {
    StringBuffer sb = new StringBuffer(100);
    // A shape keeps the open group unless the objects were switched. Text gets only the start of a
    // text element, with its attribute list left open for the caller.
    if (!forText) {
      if (inG) {
        if (switchedG) {
          sb.append("</g>\n");
          sb.append(OPENSTYLE)
            .append(createStyleString(forText, needFill)).append('\"');
        if (mOp2 >= 0) {
          sb.append(" op2=\"").append(mOp2).append("\"");
        }

        sb.append(">");
        }
      } else {
        sb.append(OPENSTYLE)
          .append(createStyleString(forText, needFill)).append('\"');
        if (mOp2 >= 0) {
          sb.append(" op2=\"").append(mOp2).append("\"");
        }
        sb.append(">");
      }
    } else {
      sb.append("<text style=\"")
        .append(createStyleString(forText, needFill)).append('\"');
    }
    return sb.toString();
  }


  /**
   * Create the style string for <g> tags and <text> tags.
  */
  public String createStyleString(boolean forText,
                                  boolean needFill) {
    StringBuffer sb = new StringBuffer(50);
    if (!forText) {
      // A transparent pen gives no stroke at all.
      if (mDecPen.getColor() != COLOR_TRANSPARENT) {
        sb.append("stroke: ").append(getColorAsString(mDecPen.getColor()));
        if (mDecPen.getStyleString().length() > 0) {
          sb.append("; stroke-dasharray: ").append(mDecPen.getStyleString());
        }
        // A pen width of zero or less is drawn as 1 logical unit, scaled like any other width.
        sb.append("; stroke-width: ").append(w(mDecPen.getWidth() > 0 ? mDecPen.getWidth() : 1f));
      } else {
        sb.append("stroke: none");
      }

      // Fill is suppressed when the caller needs none or the brush is transparent.
      if (!needFill || mDecBrush.getColor() == COLOR_TRANSPARENT) {
        sb.append("; fill: none");
      } else {
        sb.append("; fill: ");
        if (mDecBrush.isPattern()) {
          // A pattern brush refers to its pattern definition by id.
          sb.append("url(#").append(mDecBrush.getPattern()).append(")");
        } else {
          sb.append(getColorAsString(mDecBrush.getColor()));
        }
      }
      sb.append("; stroke-linecap: round");
    } else {
      final WMFFont f = mDecFont.getFont();
      // The font height is scaled like other heights. Style bit 1 sets bold and bit 2 sets italic.
      // The text color is the string stored by setTextColor, filtered when it was set.
      sb.append("font-family: ").append(f.getName())
        .append("; font-size: ").append(h(f.getHeight()))
        .append("; font-weight: ").append((f.getStyle()&0x0001) > 0 ? "bold" : "normal")
        .append("; fill: ").append(mTextColorString);
      if ((f.getStyle()&0x0002) > 0) {
        sb.append("; font-style: italic");
      }
    }
    return sb.toString();
  }
}
