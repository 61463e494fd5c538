package oracle.xdo.template.rtf.shape;

import oracle.xdo.template.rtf.FOTemplate;
import oracle.xdo.template.rtf.FOTransformable;
import oracle.xdo.template.rtf.RTFProperty;
import oracle.xdo.template.rtf.RTFTextTokenTypes;
import oracle.xdo.template.rtf.group.RTFGroupProvider;
import oracle.xdo.template.rtf.img.RTFImage;
import oracle.xdo.template.rtf.util.ContextPool;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A drawing shape (\shp): its anchor (\shpleft \shptop \shpright \shpbottom, twips, relative to
 * the page, margin, column or paragraph), its properties ({\sp{\sn name}{\sv value}}, set by
 * name through the setters of RTFShapeProperties, the others kept as text), the text of a text
 * box (\shptxt, read by an RTFShapeParagraph) and the picture of a picture frame (\sn pib).
 * <p>
 * It is written as an fo:block-container of its size: a text box (or a rectangle holding text)
 * with its line as border, its fill as background and its text as blocks; any other shape as
 * SVG (one path per shape type, filled, stroked, dashed, shaded, with arrowheads and shadow as
 * its properties say) in an fo:instream-foreign-object; a picture frame as its picture. A
 * shape anchored to the page is placed absolutely; an inline shape (fPseudoInline) is written
 * inline in the paragraph's block.
 */
public class RTFShape extends RTFShapeProperties implements FOTransformable
{
  /**
   * Twips per point: the anchor (twips) to the drawing (points); also the shape ratios
   * (contexts 61/62) when the template has set none.
   */
  protected static final Float TWIPS_PER_POINT = Float.valueOf(20f);

  protected RTFGroupProvider mProvider;
  protected boolean mIntbl = false;
  protected float mLineHeight = 0f;

  /**
   * The anchor as read, in twips. These fields are only used by toString.
   */
  protected int mShpLeft, mShpTop, mShpRight, mShpBottom;
  /**
   * mHPage and mVPage are set by \shpbxpage and \shpbypage. A later margin, column or paragraph
   * keyword clears them, so the last keyword wins. Only both true together (outside a table) place
   * the shape absolutely.
   */
  protected boolean mHPage = false, mVPage = false, mVLine = false;

  /** The object keywords and text go to (in-shape text, picture, child shape), and its depth */
  protected RTFProperty mChild;
  protected int mChildLevel = -1;

  /** Reading of {\sp{\sn}{\sv}}: depth of the groups, and the text read */
  protected int mSpLevel = -1, mSnLevel = -1, mSvLevel = -1;
  protected StringBuffer mSn = new StringBuffer(), mSv = new StringBuffer();

  /** Depth of a group that is skipped (\shprslt), or -1 */
  protected int mSkipLevel = -1;

  /** Picture of a picture frame (\sn pib) */
  protected RTFImage mPicture;

  public void setIntbl(boolean intbl)
  {
    mIntbl = intbl;
  }

  public void setProvider(RTFGroupProvider provider)
  {
    mProvider = provider;
  }

  /**
   * Height of the line the shape is anchored in, points.
   */
  public void setLineHeight(float height)
  {
    mLineHeight = height;
  }

  public void setShpleft(int v)
  {
    mShpLeft = v;
    setRelLeft(v);
  }

  public void setShptop(int v)
  {
    mShpTop = v;
    setRelTop(v);
  }

  public void setShpright(int v)
  {
    mShpRight = v;
    setRelRight(v);
  }

  public void setShpbottom(int v)
  {
    mShpBottom = v;
    setRelBottom(v);
  }

  public void setShpbxpage()
  {
    mHPage = true;
  }

  public void setShpbypage()
  {
    mVPage = true;
  }

  // ---- reading -------------------------------------------------------------------------

  public boolean parseKeyword(String keyword)
  {
    // A skipped group (\shprslt) swallows everything, before the child sees it.
    if (mSkipLevel >= 0)
    {
      return true;
    }
    // While a child is open, keywords go to it, not to the shape's setters.
    if (mChild != null)
    {
      return mChild.parseKeyword(keyword);
    }
    return super.parseKeyword(keyword);
  }

  public boolean parseKeyword(String keyword, int parameter)
  {
    if (mSkipLevel >= 0)
    {
      return true;
    }
    if (mChild != null)
    {
      return mChild.parseKeyword(keyword, parameter);
    }
    return super.parseKeyword(keyword, parameter);
  }

  public boolean parseDefaultKeyword(String keyword)
  {
    if ("sp".equals(keyword))
    {
      // Each \sp clears the name and value, so a property never carries text over from the one
      // before.
      mSpLevel = mLevel;
      mSn.setLength(0);
      mSv.setLength(0);
    }
    else if ("sn".equals(keyword))
    {
      // Depths are recorded so endgroup can tell when each of \sp, \sn and \sv closes.
      mSnLevel = mLevel;
    }
    else if ("sv".equals(keyword))
    {
      mSvLevel = mLevel;
    }
    else if ("pict".equals(keyword) && mSvLevel >= 0)
    {
      mPicture = new RTFImage();
      mPicture.setProvider(mProvider);
      startChild(mPicture, keyword);
    }
    else if ("shptxt".equals(keyword))
    {
      RTFShapeParagraph text = new RTFShapeParagraph(mProvider);
      // The table flag is passed on before any text reaches the paragraph.
      text.setIntbl(mIntbl);
      setInShapeText(text);
      startChild(text, null);
    }
    else if ("shprslt".equals(keyword) || "shprsltEX".equals(keyword))
    {
      // The whole group is skipped until the depth falls below this level.
      mSkipLevel = mLevel;
    }
    else if ("shpbxmargin".equals(keyword) || "shpbxcolumn".equals(keyword))
    {
      mHPage = false;
    }
    else if ("shpbymargin".equals(keyword) || "shpbypara".equals(keyword))
    {
      mVPage = false;
    }
    return true;
  }

  /**
   * Keywords and text go to the child until the group that opened it closes.
   */
  protected void startChild(RTFProperty child, String keyword)
  {
    mChild = child;
    mChildLevel = mLevel;
    // For \pict the opening keyword is passed on, so the picture sees its own start. The in-shape
    // text gets none.
    if (keyword != null)
    {
      child.parseKeyword(keyword);
    }
  }

  public boolean parseText(String text)
  {
    if (mSkipLevel >= 0)
    {
      return true;
    }
    if (mChild != null)
    {
      return mChild.parseText(text);
    }
    // Text outside \sn and \sv is dropped.
    if (mSvLevel >= 0)
    {
      mSv.append(text);
    }
    else if (mSnLevel >= 0)
    {
      mSn.append(text);
    }
    return true;
  }

  public void begingroup()
  {
    super.begingroup();
    // Nested groups reach the child only while nothing is being skipped.
    if (mSkipLevel < 0 && mChild != null)
    {
      mChild.begingroup();
    }
  }

  public void endgroup()
  {
    // super runs first, so mLevel is already the depth after closing when it is compared.
    super.endgroup();
    if (mSkipLevel >= 0)
    {
      if (mLevel < mSkipLevel)
      {
        mSkipLevel = -1;
      }
      return;
    }
    if (mChild != null)
    {
      // The group that opened the child has closed. The child gets endChild instead of another
      // endgroup, and later text goes to the shape again.
      if (mLevel < mChildLevel)
      {
        endChild(mChild);
        mChild = null;
        mChildLevel = -1;
      }
      else
      {
        mChild.endgroup();
      }
      return;
    }
    if (mSvLevel >= 0 && mLevel < mSvLevel)
    {
      mSvLevel = -1;
    }
    if (mSnLevel >= 0 && mLevel < mSnLevel)
    {
      mSnLevel = -1;
    }
    // The property is applied only when \sp itself closes, after its \sn and \sv groups. For
    // example, {\sp{\sn fillColor}{\sv 255}} calls setShapeProperty("fillColor", "255").
    if (mSpLevel >= 0 && mLevel < mSpLevel)
    {
      mSpLevel = -1;
      setShapeProperty(mSn.toString().trim(), mSv.toString().trim());
    }
  }

  /**
   * Called when the group of a child closes.
   */
  protected void endChild(RTFProperty child)
  {
  }

  /**
   * A property of \sp: an integer value goes to the setter of its name (e.g. fillColor to
   * setFillColor), if there is one; every value is also kept under its name.
   */
  protected void setShapeProperty(String name, String value)
  {
    // A property with no name is dropped.
    if (name.length() == 0)
    {
      return;
    }
    // An empty value is not stored, and parseInt fails on it, so it has no effect.
    if (value.length() > 0)
    {
      setProperty(name, value);
    }
    try
    {
      // Integer values also go through the keyword setters. Values such as "12.5" or "true" are
      // only stored.
      int v = Integer.parseInt(value);
      super.parseKeyword(name, v);
    }
    catch (NumberFormatException e)
    {
      // not a number: only kept
    }
  }

  /**
   * Integer values with no setter are kept as text by setShapeProperty already.
   */
  public boolean parseDefaultKeyword(String key, int parameter)
  {
    // Only shp keywords reach the superclass default; other numeric keywords with no setter are
    // dropped here.
    if (key.startsWith("shp"))
    {
      return super.parseDefaultKeyword(key, parameter);
    }
    return true;
  }

  // ---- writing -------------------------------------------------------------------------

  /**
   * Shape types drawn as a box: a text box or rectangle that holds text is written as a
   * block-container with border and background.
   */
  protected boolean isBox()
  {
    return mShapeType == SHP_TEXT_BOX || mShapeType == SHP_RECTANGLE ||
           mShapeType == SHP_FLOW_CHART_PROCESS || mShapeType == SHP_HOST_CONTROL ||
           mShapeType == SHP_TEXT_SIMPLE;
  }

  protected boolean isLine()
  {
    return mShapeType == SHP_LINE || mShapeType == SHP_ARC ||
           (mShapeType >= SHP_CONNECTOR_STRAIGHT && mShapeType <= SHP_CONNECTOR_CURVE_LINE);
  }

  protected boolean hasLine()
  {
    // An explicit fLine wins: 0 means no line, above 0 means a line. When it is unset (negative),
    // only picture frames and plain text have no line.
    if (mFLine >= 0)
    {
      return mFLine > 0;
    }
    return mShapeType != SHP_PICTURE_FRAME && mShapeType != SHP_TEXT_PLAIN_TEXT;
  }

  protected boolean hasFill()
  {
    // Lines and picture frames are never filled, whatever fFilled says.
    if (isLine() || mShapeType == SHP_PICTURE_FRAME)
    {
      return false;
    }
    return mFFilled != 0;
  }

  protected static void setRatios(XMLDocument doc)
  {
    // Adds a ratio only if the template has not set one, so a template's own value wins.
    if (ContextPool.getContext(doc, RTFTextTokenTypes.SHAPE_RATIO_X) == null)
    {
      ContextPool.addContext(doc, RTFTextTokenTypes.SHAPE_RATIO_X, TWIPS_PER_POINT);
    }
    if (ContextPool.getContext(doc, RTFTextTokenTypes.SHAPE_RATIO_Y) == null)
    {
      ContextPool.addContext(doc, RTFTextTokenTypes.SHAPE_RATIO_Y, TWIPS_PER_POINT);
    }
  }

  public Node getTransformedFO(XMLDocument document, Node startNode, Node currentNode)
  {
    setRatios(document);
    // the anchor is in twips, the drawing in points
    calculateMetrics(document, 1f / TWIPS_PER_POINT.floatValue(), 1f / TWIPS_PER_POINT.floatValue(),
                     0f, 0f, false);
    Element block = (Element)currentNode;
    // An inline shape without text goes straight into the paragraph block with no container: a
    // picture frame as its picture, anything else as SVG.
    if (mFPseudoInline && !hasText())
    {
      if (!writePicture(document, block, block))
      {
        block.appendChild(createSVGObject(document));
      }
      return currentNode;
    }
    Element container = FOTemplate.createShapeContext(document);
    float[] box = getBounds();
    container.setAttribute("width", RTFShapeUtil.num(box[2]) + "pt");
    container.setAttribute("height", RTFShapeUtil.num(box[3]) + "pt");
    // Absolute only when anchored to the page both ways and not in a table. Otherwise the shape is
    // offset by indent and space-before in the flow.
    if (mHPage && mVPage && !mIntbl)
    {
      container.setAttribute("absolute-position", "absolute");
      container.setAttribute("left", RTFShapeUtil.num(box[0]) + "pt");
      container.setAttribute("top", RTFShapeUtil.num(box[1]) + "pt");
    }
    else
    {
      // A negative x is clamped to 0, so the shape never indents left of the block.
      container.setAttribute("start-indent", RTFShapeUtil.num(Math.max(0f, box[0])) + "pt");
      container.setAttribute("end-indent", "0pt");
      // Line-relative shapes lose the line height. For example, y 20 pt in a 12 pt line gives 8
      // pt. A top of 0 or less writes no space-before.
      float top = box[1] - ((mPosrelv == POSRELV_LINE) ? mLineHeight : 0f);
      if (top > 0)
      {
        container.setAttribute("space-before", RTFShapeUtil.num(top) + "pt");
      }
    }
    if (mFBehindDocument)
    {
      // Shapes behind the text are stacked below it.
      container.setAttribute("z-index", "-1");
    }
    writeContent(document, container);
    block.appendChild(container);
    return currentNode;
  }

  protected boolean hasText()
  {
    return mInShapeText != null && mInShapeText.hasText();
  }

  /**
   * The shape inside its container: a box with its text, its picture, or its drawing.
   */
  protected void writeContent(XMLDocument document, Element container)
  {
    // A rotated box is not written as a text box. Its outline is drawn as SVG and its text follows
    // in its own block.
    if (hasText() && isBox() && mRotation == 0)
    {
      writeTextBox(document, container);
      return;
    }
    Element block = FOTemplate.createFOBlockElement(document);
    container.appendChild(block);
    // The SVG drawing is used only when the shape is not a picture frame that holds a picture.
    if (!writePicture(document, container, block))
    {
      block.appendChild(createSVGObject(document));
    }
    if (hasText())
    {
      writeText(document, container);
    }
  }

  /**
   * The picture of a picture frame, sized to fill the frame; returns whether there is one.
   */
  protected boolean writePicture(XMLDocument document, Element start, Element block)
  {
    if (mShapeType != SHP_PICTURE_FRAME || mPicture == null)
    {
      return false;
    }
    if (mProvider != null)
    {
      mPicture.setColors(mProvider.getColorGroup().getColors());
    }
    // The goal size is in twips: a frame 72 pt wide gives 1440. Scale 100 keeps the picture at
    // exactly that goal.
    mPicture.setPicwgoal(Math.round(wmAbs() * 20));
    mPicture.setPichgoal(Math.round(hmAbs() * 20));
    mPicture.setPicscalex(100);
    mPicture.setPicscaley(100);
    mPicture.getTransformedFO(document, start, block);
    return true;
  }

  /**
   * A text box: border from the line, background from the fill, padding from the text insets.
   */
  protected void writeTextBox(XMLDocument document, Element container)
  {
    if (hasLine())
    {
      float sw = getStrokeWidth(mLineWidth);
      container.setAttribute("border-style", "solid");
      container.setAttribute("border-width", RTFShapeUtil.num(sw) + "pt");
      container.setAttribute("border-color", RTFShapeUtil.color(mLineColor, "#000000"));
    }
    if (hasFill())
    {
      container.setAttribute("background-color", RTFShapeUtil.color(mFillColor, "#ffffff"));
    }
    // The insets are divided by POINT2EMU to give points.
    container.setAttribute("padding-left", RTFShapeUtil.num(getDxTextLeft() / POINT2EMU) + "pt");
    container.setAttribute("padding-right", RTFShapeUtil.num(getDxTextRight() / POINT2EMU) + "pt");
    container.setAttribute("padding-top", RTFShapeUtil.num(getDyTextTop() / POINT2EMU) + "pt");
    container.setAttribute("padding-bottom",
                           RTFShapeUtil.num(getDyTextBottom() / POINT2EMU) + "pt");
    writeText(document, container);
  }

  protected void writeText(XMLDocument document, Element container)
  {
    Element block = FOTemplate.createFOBlockElement(document);
    container.appendChild(block);
    mInShapeText.markFinal();
    mInShapeText.writeFO(document, container, block);
  }

  /**
   * The box the drawing covers: x, y, width, height (points), with the line, the shadow and,
   * when rotated, the rotated outline.
   */
  protected float[] getBounds()
  {
    // Each side grows by the full stroke width, so a thick line is never clipped.
    float sw = hasLine() ? getStrokeWidth(mLineWidth) : 0f;
    float w = wmAbs(), h = hmAbs();
    float cx = x(), cy = y();
    // Plain text shapes are never treated as rotated here, matching appendSVG.
    if (mRotation != 0 && mShapeType != SHP_TEXT_PLAIN_TEXT)
    {
      // mRotation is degrees in 16.16 fixed point: 0x5A0000 is 90 degrees.
      double a = ((double)mRotation / 0x10000) * D2R;
      // The box around the rotated rectangle: 100 x 50 at 90 degrees gives 50 x 100, and at 45
      // degrees about 106 x 106.
      float rw = (float)(Math.abs(w * Math.cos(a)) + Math.abs(h * Math.sin(a)));
      float rh = (float)(Math.abs(w * Math.sin(a)) + Math.abs(h * Math.cos(a)));
      w = rw;
      h = rh;
    }
    float[] box = { cx - w / 2 - sw, cy - h / 2 - sw, w + 2 * sw, h + 2 * sw };
    if (mFShadow)
    {
      // A shadow widens the box on its own side only. An offset of (3, -2) moves y up by 2 and
      // adds 3 to the width and 2 to the height.
      float dx = mShadowOffsetX / POINT2EMU, dy = mShadowOffsetY / POINT2EMU;
      box[0] += Math.min(0f, dx);
      box[1] += Math.min(0f, dy);
      box[2] += Math.abs(dx);
      box[3] += Math.abs(dy);
    }
    return box;
  }

  /**
   * The fo:instream-foreign-object holding the SVG of the shape.
   */
  protected Element createSVGObject(XMLDocument document)
  {
    float[] box = getBounds();
    Element ifo = FOTemplate.createFOElement(document, "instream-foreign-object");
    ifo.setAttribute("content-type", "image/svg+xml");
    ifo.setAttribute("width", RTFShapeUtil.num(box[2]) + "pt");
    ifo.setAttribute("height", RTFShapeUtil.num(box[3]) + "pt");
    // The shape type is clamped into the name table: a negative type takes entry 0, a type past
    // the end takes the last entry.
    ifo.setAttribute("xdofo:alt", RTFShapeUtil.RTF_SHAPE_TYPE[Math.max(0, Math.min(mShapeType,
                                                     RTFShapeUtil.RTF_SHAPE_TYPE.length - 1))]);
    Element svg = FOTemplate.createSVGElement(document, "svg");
    svg.setAttribute("xmlns", FOTemplate.FONSResolver.SVG_NAMESPACE);
    svg.setAttribute("width", RTFShapeUtil.num(box[2]) + "pt");
    svg.setAttribute("height", RTFShapeUtil.num(box[3]) + "pt");
    // The viewBox starts at the box's own corner, so the path coordinates are used as they are,
    // without any translate.
    svg.setAttribute("viewBox", RTFShapeUtil.num(box[0]) + " " + RTFShapeUtil.num(box[1]) + " " +
                     RTFShapeUtil.num(box[2]) + " " + RTFShapeUtil.num(box[3]));
    appendSVG(document, svg);
    ifo.appendChild(svg);
    return ifo;
  }

  /**
   * Appends the SVG elements drawing this shape (in points, in the coordinates of its
   * metrics) to the parent.
   */
  protected void appendSVG(XMLDocument document, Element parent)
  {
    Element g = FOTemplate.createSVGElement(document, "g");
    String rotate = "";
    if (mRotation != 0 && mShapeType != SHP_TEXT_PLAIN_TEXT)
    {
      // Turns about the shape's center. The same rotate string is reused for the shadow.
      rotate = "rotate(" + RTFShapeUtil.num((double)mRotation / 0x10000) + " " +
               RTFShapeUtil.num(x()) + " " + RTFShapeUtil.num(y()) + ")";
      g.setAttribute("transform", rotate);
    }
    String d = getPath();
    float sw = getStrokeWidth(mLineWidth);
    if (mFShadow)
    {
      // the shadow is offset on the page, whatever the rotation of the shape
      Element shadow = createPath(document, d);
      // translate comes before rotate in the list, so the offset is applied after rotating, along
      // the page axes. trim drops the trailing space when there is no rotation.
      shadow.setAttribute("transform", ("translate(" +
                          RTFShapeUtil.num(mShadowOffsetX / POINT2EMU) + "," +
                          RTFShapeUtil.num(mShadowOffsetY / POINT2EMU) + ") " + rotate).trim());
      String sc = RTFShapeUtil.color(mShadowColor, "#808080");
      shadow.setAttribute("fill", hasFill() ? sc : "none");
      shadow.setAttribute("stroke", hasLine() ? sc : "none");
      shadow.setAttribute("stroke-width", RTFShapeUtil.num(sw));
      parent.appendChild(shadow);
    }
    // Appended after the shadow so the shape is painted on top of it.
    parent.appendChild(g);
    Element path = createPath(document, d);
    if (hasFill())
    {
      String fill = RTFShapeUtil.color(mFillColor, "#ffffff");
      if (isShadingPattern())
      {
        // The gradient's defs are placed inside the shape's group.
        fill = "url(#" + appendGradient(document, g) + ")";
      }
      path.setAttribute("fill", fill);
      // Opacity is 16.16 fixed point: 0x8000 gives 0.5. Values outside 0..0xFFFF leave the fill
      // opaque.
      if (mFillOpacity >= 0 && mFillOpacity < 0x10000)
      {
        path.setAttribute("fill-opacity", RTFShapeUtil.num(mFillOpacity / 65536f));
      }
    }
    else
    {
      path.setAttribute("fill", "none");
    }
    if (hasLine())
    {
      String stroke = RTFShapeUtil.color(mLineColor, "#000000");
      path.setAttribute("stroke", stroke);
      path.setAttribute("stroke-width", RTFShapeUtil.num(sw));
      path.setAttribute("stroke-linejoin", mLineJoin);
      String dash = RTFShapeUtil.dashArray(mLineDashing, sw);
      if (dash != null)
      {
        path.setAttribute("stroke-dasharray", dash);
      }
      g.appendChild(path);
      if (isLine())
      {
        // Arrowheads are drawn only for lines that have a stroke.
        appendArrowHeads(document, g, stroke, sw);
      }
    }
    else
    {
      path.setAttribute("stroke", "none");
      // The path is still added with no stroke, so a fill without a line still shows.
      g.appendChild(path);
    }
  }

  protected Element createPath(XMLDocument document, String d)
  {
    Element path = FOTemplate.createSVGElement(document, "path");
    path.setAttribute("d", d);
    return path;
  }

  /**
   * A linear gradient from the fill color to the fill back color at the fill angle; returns
   * its id.
   */
  protected String appendGradient(XMLDocument document, Element g)
  {
    // The id comes from this shape's identity hash, so it is the same on every call for one shape.
    String id = "shade" + Integer.toHexString(System.identityHashCode(this));
    Element defs = FOTemplate.createSVGElement(document, "defs");
    Element grad = FOTemplate.createSVGElement(document, "linearGradient");
    grad.setAttribute("id", id);
    // Angle 0 runs top to bottom (x2 0, y2 1), and 90 degrees runs left to right (x2 1, y2 0). abs
    // keeps the direction from ever reversing.
    double a = ((double)mFillAngle / 0x10000) * D2R;
    grad.setAttribute("x1", "0");
    grad.setAttribute("y1", "0");
    grad.setAttribute("x2", RTFShapeUtil.num(Math.abs(Math.sin(a))));
    grad.setAttribute("y2", RTFShapeUtil.num(Math.abs(Math.cos(a))));
    String[] colors = { RTFShapeUtil.color(mFillColor, "#ffffff"),
                        RTFShapeUtil.color(mFillBackColor, "#ffffff") };
    for (int i = 0; i < 2; i++)
    {
      Element stop = FOTemplate.createSVGElement(document, "stop");
      stop.setAttribute("offset", String.valueOf(i));
      stop.setAttribute("stop-color", colors[i]);
      grad.appendChild(stop);
    }
    defs.appendChild(grad);
    g.appendChild(defs);
    return id;
  }

  protected void appendArrowHeads(XMLDocument document, Element g, String color, float sw)
  {
    if (mLineEndArrowhead > 0)
    {
      // The end head takes the points from left-top to right-bottom; the start head takes them the
      // other way.
      Element head = createPath(document, RTFShapeUtil.arrowHeadPath(l(), t(), r(), b(), sw));
      head.setAttribute("fill", color);
      g.appendChild(head);
    }
    if (mLineStartArrowhead > 0)
    {
      Element head = createPath(document, RTFShapeUtil.arrowHeadPath(r(), b(), l(), t(), sw));
      head.setAttribute("fill", color);
      g.appendChild(head);
    }
  }

  /** x of a point at the fraction u of the width (flips included) */
  protected float px(float u)
  {
    return l() + u * w();
  }

  protected float py(float v)
  {
    return t() + v * h();
  }

  /**
   * The adjust value given at the index (1 to 4) as a fraction of 21600, or the default.
   */
  protected float adj(int index, float dflt)
  {
    // index must be 1 to 4. For example, an adjust value of 5400 gives 0.25.
    return mAdjusted[index - 1] ? mAdjustValue[index - 1] / 21600f : dflt;
  }

  /**
   * Path through the points given as fractions (u0, v0, u1, v1...) of the box.
   */
  protected String poly(float[] uv)
  {
    float[] xy = new float[uv.length];
    // With an odd number of values, the last entry stays 0.
    for (int i = 0; i + 1 < uv.length; i += 2)
    {
      xy[i] = px(uv[i]);
      xy[i + 1] = py(uv[i + 1]);
    }
    return RTFShapeUtil.polyPath(xy, true);
  }

  /**
   * SVG path data of the shape's outline.
   */
  protected String getPath()
  {
    float a;
    switch (mShapeType)
    {
      case SHP_ROUND_RECTANGLE:
      case SHP_FLOW_CHART_ALTERNATE_PROCESS:
        return RTFShapeUtil.roundRectPath(l(), t(), r(), b(),
                                          adj(1, 1 / 6f) * Math.min(wmAbs(), hmAbs()));
      case SHP_FLOW_CHART_TERMINATOR:
        // Half the shorter side rounds the short ends fully.
        return RTFShapeUtil.roundRectPath(l(), t(), r(), b(), Math.min(wmAbs(), hmAbs()) / 2);
      case SHP_ELLIPSE:
      case SHP_FLOW_CHART_CONNECTOR:
      case SHP_FLOW_CHART_OR:
      case SHP_FLOW_CHART_SUMMING_JUNCTION:
        return RTFShapeUtil.ellipsePath(x(), y(), wmAbs() / 2, hmAbs() / 2);
      case SHP_LINE:
      case SHP_CONNECTOR_STRAIGHT:
        return RTFShapeUtil.polyPath(new float[] { l(), t(), r(), b() }, false);
      case SHP_CONNECTOR_RIGHT_ANGLE:
      case SHP_CONNECTOR_RIGHT_ANGLE1:
      case SHP_CONNECTOR_RIGHT_ANGLE2:
      case SHP_CONNECTOR_RIGHT_ANGLE3:
        // The elbow sits at the adjust fraction of the width, the middle by default.
        a = px(adj(1, 0.5f));
        return RTFShapeUtil.polyPath(new float[] { l(), t(), a, t(), a, b(), r(), b() }, false);
      case SHP_CONNECTOR_CURVED:
      case SHP_CONNECTOR_CURVE_LINE:
        a = px(adj(1, 0.5f));
        return "M" + RTFShapeUtil.num(l()) + "," + RTFShapeUtil.num(t()) + " C" +
               RTFShapeUtil.num(a) + "," + RTFShapeUtil.num(t()) + " " + RTFShapeUtil.num(a) +
               "," + RTFShapeUtil.num(b()) + " " + RTFShapeUtil.num(r()) + "," +
               RTFShapeUtil.num(b());
      case SHP_ARC:
        return "M" + RTFShapeUtil.num(l()) + "," + RTFShapeUtil.num(t()) + " A" +
               RTFShapeUtil.num(wmAbs()) + "," + RTFShapeUtil.num(hmAbs()) + " 0 0," +
               ((w() * h() > 0) ? "1 " : "0 ") + RTFShapeUtil.num(r()) + "," +
               RTFShapeUtil.num(b());
      case SHP_DIAMOND:
      case SHP_FLOW_CHART_DECISION:
        return poly(new float[] { .5f, 0, 1, .5f, .5f, 1, 0, .5f });
      case SHP_ISOSCELES_TRIANGLE:
      case SHP_FLOW_CHART_EXTRACT:
        a = adj(1, .5f);
        return poly(new float[] { a, 0, 1, 1, 0, 1 });
      case SHP_FLOW_CHART_MERGE:
        return poly(new float[] { 0, 0, 1, 0, .5f, 1 });
      case SHP_RIGHT_TRIANGLE:
        return poly(new float[] { 0, 0, 1, 1, 0, 1 });
      case SHP_PARALLELOGRAM:
      case SHP_FLOW_CHART_INPUT_OUTPUT:
        a = adj(1, mShapeType == SHP_PARALLELOGRAM ? .25f : .2f);
        return poly(new float[] { a, 0, 1, 0, 1 - a, 1, 0, 1 });
      case SHP_TRAPEZOID:
      case SHP_FLOW_CHART_MANUAL_OPERATION:
        a = adj(1, mShapeType == SHP_TRAPEZOID ? .25f : .2f);
        return poly(new float[] { 0, 0, 1, 0, 1 - a, 1, a, 1 });
      case SHP_HEXAGON:
      case SHP_FLOW_CHART_PREPARATION:
        a = adj(1, mShapeType == SHP_HEXAGON ? .25f : .2f);
        return poly(new float[] { a, 0, 1 - a, 0, 1, .5f, 1 - a, 1, a, 1, 0, .5f });
      case SHP_OCTAGON:
        // 6326 / 21600 is about 0.293 of each side, cut off at every corner.
        a = adj(1, 6326 / 21600f);
        return poly(new float[] { a, 0, 1 - a, 0, 1, a, 1, 1 - a, 1 - a, 1, a, 1, 0, 1 - a, 0, a });
      case SHP_PLUS_SIGN:
        a = adj(1, .25f);
        return poly(new float[] { a, 0, 1 - a, 0, 1 - a, a, 1, a, 1, 1 - a, 1 - a, 1 - a, 1 - a, 1,
                                  a, 1, a, 1 - a, 0, 1 - a, 0, a, a, a });
      case SHP_STAR:
        return RTFShapeUtil.polyPath(RTFShapeUtil.starPoints(x(), y(), wmAbs() / 2, hmAbs() / 2,
                                                             5, .382f), true);
      case SHP_SEAL4:
      case SHP_SEAL8:
      case SHP_SEAL16:
      case SHP_SEAL24:
      case SHP_SEAL32:
        int n = (mShapeType == SHP_SEAL4) ? 4 : (mShapeType == SHP_SEAL8) ? 8 :
                (mShapeType == SHP_SEAL16) ? 16 : (mShapeType == SHP_SEAL24) ? 24 : 32;
        return RTFShapeUtil.polyPath(RTFShapeUtil.starPoints(x(), y(), wmAbs() / 2, hmAbs() / 2,
                                                             n, adj(1, .75f)), true);
      case SHP_ARROW:
      case SHP_THICK_ARROW:
        // a is where the head begins and s is the shaft's inset from the edge. The defaults give a
        // shaft half the height and a head over the last quarter.
        a = adj(1, .75f);
        float s = adj(2, .25f);
        return poly(new float[] { 0, s, a, s, a, 0, 1, .5f, a, 1, a, 1 - s, 0, 1 - s });
      case SHP_LEFT_ARROW:
        a = adj(1, .25f);
        s = adj(2, .25f);
        return poly(new float[] { 1, s, a, s, a, 0, 0, .5f, a, 1, a, 1 - s, 1, 1 - s });
      case SHP_DOWN_ARROW:
        a = adj(1, .75f);
        s = adj(2, .25f);
        return poly(new float[] { s, 0, s, a, 0, a, .5f, 1, 1, a, 1 - s, a, 1 - s, 0 });
      case SHP_UP_ARROW:
        a = adj(1, .25f);
        s = adj(2, .25f);
        return poly(new float[] { s, 1, s, a, 0, a, .5f, 0, 1, a, 1 - s, a, 1 - s, 1 });
      case SHP_LEFT_RIGHT_ARROW:
        a = adj(1, .2f);
        s = adj(2, .25f);
        return poly(new float[] { 0, .5f, a, 0, a, s, 1 - a, s, 1 - a, 0, 1, .5f, 1 - a, 1,
                                  1 - a, 1 - s, a, 1 - s, a, 1 });
      case SHP_UP_DOWN_ARROW:
        a = adj(1, .2f);
        s = adj(2, .25f);
        return poly(new float[] { .5f, 0, 1, a, 1 - s, a, 1 - s, 1 - a, 1, 1 - a, .5f, 1, 0, 1 - a,
                                  s, 1 - a, s, a, 0, a });
      case SHP_HOME_PLATE:
      case SHP_PENTAGON:
        a = adj(1, .75f);
        return poly(new float[] { 0, 0, a, 0, 1, .5f, a, 1, 0, 1 });
      case SHP_CHEVRON:
        a = adj(1, .75f);
        return poly(new float[] { 0, 0, a, 0, 1, .5f, a, 1, 0, 1, 1 - a, .5f });
      case SHP_FLOW_CHART_MANUAL_INPUT:
        return poly(new float[] { 0, .2f, 1, 0, 1, 1, 0, 1 });
      case SHP_FLOW_CHART_OFF_PAGE_CONNECTOR:
        return poly(new float[] { 0, 0, 1, 0, 1, .8f, .5f, 1, 0, .8f });
      case SHP_FLOW_CHART_PUNCHED_CARD:
        return poly(new float[] { .2f, 0, 1, 0, 1, 1, 0, 1, 0, .2f });
      case SHP_FREEFORM_OR_NON_AUTOSHAPE:
        String free = getFreeformPath();
        if (free != null)
        {
          return free;
        }
        // fall through: no vertices, drawn as its box
      default:
        return poly(new float[] { 0, 0, 1, 0, 1, 1, 0, 1 });
    }
  }

  /**
   * The outline of a freeform shape: its vertices (pVerticies) mapped from the geometry box
   * (geoLeft..geoRight, geoTop..geoBottom) to the shape's box; closed when filled.
   */
  protected String getFreeformPath()
  {
    Object v = getProperty("pVerticies");
    float[] xy = RTFShapeUtil.parseVertices((v == null) ? null : String.valueOf(v));
    if (xy == null)
    {
      return null;
    }
    // A zero-size geometry box uses 1 instead, so there is no division by zero. For example, x
    // 10800 in 0..21600 maps to 0.5 of the width.
    float gw = (mGeoRight - mGeoLeft == 0) ? 1 : (mGeoRight - mGeoLeft);
    float gh = (mGeoBottom - mGeoTop == 0) ? 1 : (mGeoBottom - mGeoTop);
    for (int i = 0; i + 1 < xy.length; i += 2)
    {
      xy[i] = px((xy[i] - mGeoLeft) / gw);
      xy[i + 1] = py((xy[i + 1] - mGeoTop) / gh);
    }
    // Closed only when filled, so an unfilled freeform stays an open line.
    return RTFShapeUtil.polyPath(xy, hasFill());
  }

  public String toString()
  {
    return super.toString() + "(" + mShpLeft + "," + mShpTop + "," + mShpRight + "," +
           mShpBottom + ")";
  }
}
