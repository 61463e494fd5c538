package oracle.xdo.template.rtf.img;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

import oracle.xdo.common.encoding.Base64Util;
import oracle.xdo.common.image.ImageFilter;
import oracle.xdo.common.log.Logger;
import oracle.xdo.template.rtf.FOTemplate;
import oracle.xdo.template.rtf.FOTransformable;
import oracle.xdo.template.rtf.RTFProperty;
import oracle.xdo.template.rtf.group.RTFColor;
import oracle.xdo.template.rtf.group.RTFGroupProvider;
import oracle.xdo.template.rtf.io.HexInputStream;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A picture of the template ({\pict ...}): its format (\pngblip, \jpegblip, \wmetafile, \emfblip),
 * sizes (\picw \pich, \picwgoal \pichgoal in twips, \picscalex \picscaley in percent), border
 * (\brdrt \brdrl \brdrb \brdrr \box with \brdrs.. \brdrw \brdrcf), the shape properties of its
 * {\*\picprop {\sp{\sn name}{\sv value}}} group and the picture data as hex text.
 * PNG and JPEG become an fo:external-graphic with the data in a data: URI, a metafile becomes SVG
 * in an fo:instream-foreign-object; an EMF picture is not shown.
 * A \nonshppict picture is the replacement of the \shppict picture before it: it is shown only
 * when that picture was not.
 */
public class RTFImage extends RTFProperty implements FOTransformable
{
  private static final int UNKNOWN = 0;
  private static final int PNG = 1;
  private static final int JPEG = 2;
  private static final int WMF = 3;
  private static final int EMF = 4;

  /** Runtime object set while a \shppict picture was shown and its replacement not yet read. */
  private static final String SHPPICT_SHOWN = "shppict";

  protected int mType = UNKNOWN;
  protected boolean mNonshppict = false;
  protected boolean mShppict = false;
  protected boolean mShown = false;

  protected int mPicw = 0;
  protected int mPich = 0;
  protected int mPicwgoal = 0;
  protected int mPichgoal = 0;
  protected int mPicscalex = 100;
  protected int mPicscaley = 100;

  protected StringBuffer mHex = new StringBuffer(4096);
  protected Hashtable mProps = new Hashtable(10);
  protected RTFGroupProvider mProvider;
  protected Vector mColors;

  /** Border: sides being set (t l b r), and per side style, width (twips), color index. */
  private String mBorderSides = "";
  private final Hashtable mBorderStyle = new Hashtable(4);
  private final Hashtable mBorderWidth = new Hashtable(4);
  private final Hashtable mBorderColor = new Hashtable(4);

  /** Group depth of an ignored destination ({\*\blipuid ..}), of {\*\picprop ..}; -1 if none. */
  private int mSkipLevel = -1;
  private int mPropLevel = -1;
  /** In picprop: the depth of the current {\sp ..}, the part (n = name, v = value) being read. */
  private int mSpLevel = -1;
  private char mSpPart = ' ';
  private StringBuffer mSpName = new StringBuffer();
  private StringBuffer mSpValue = new StringBuffer();

  public void setNonshppict()
  {
    mNonshppict = true;
  }

  public void setShppictEX()
  {
    mShppict = true;
  }

  public void setPngblip()
  {
    mType = PNG;
  }

  public void setJpegblip()
  {
    mType = JPEG;
  }

  public void setWmetafile(int mapMode)
  {
    mType = WMF;
  }

  public void setEmfblip()
  {
    mType = EMF;
  }

  public void setPicw(int value)
  {
    mPicw = value;
  }

  public void setPich(int value)
  {
    mPich = value;
  }

  public void setPicwgoal(int value)
  {
    mPicwgoal = value;
  }

  public void setPichgoal(int value)
  {
    mPichgoal = value;
  }

  public void setPicscalex(int value)
  {
    mPicscalex = value;
  }

  public void setPicscaley(int value)
  {
    mPicscaley = value;
  }

  public void setPicpropEX()
  {
    // Depth of {\*\picprop}. Text read until that group closes feeds shape properties, not picture
    // data.
    mPropLevel = mLevel;
  }

  public void setSp()
  {
    mSpLevel = mLevel;
    mSpName.setLength(0);
    mSpValue.setLength(0);
  }

  public void setSn()
  {
    mSpPart = 'n';
  }

  public void setSv()
  {
    mSpPart = 'v';
  }

  public void setBrdrt()
  {
    // Each side keyword replaces the sides rather than adding to them. The style, width and color
    // keywords that follow apply to these sides only. Example: \brdrt\brdrs\brdrw20 gives a solid
    // top border of 20 twips, 1pt.
    mBorderSides = "t";
  }

  public void setBrdrl()
  {
    mBorderSides = "l";
  }

  public void setBrdrb()
  {
    mBorderSides = "b";
  }

  public void setBrdrr()
  {
    mBorderSides = "r";
  }

  public void setBox()
  {
    mBorderSides = "tlbr";
  }

  public void setBrdrs()
  {
    setBorder(mBorderStyle, "solid");
  }

  public void setBrdrth()
  {
    // Thick is written as solid; the width comes from \brdrw.
    setBorder(mBorderStyle, "solid");
  }

  public void setBrdrdb()
  {
    setBorder(mBorderStyle, "double");
  }

  public void setBrdrdot()
  {
    setBorder(mBorderStyle, "dotted");
  }

  public void setBrdrdash()
  {
    setBorder(mBorderStyle, "dashed");
  }

  public void setBrdrnone()
  {
    setBorder(mBorderStyle, "none");
  }

  public void setBrdrw(int twips)
  {
    setBorder(mBorderWidth, Integer.valueOf(twips));
  }

  public void setBrdrcf(int color)
  {
    setBorder(mBorderColor, Integer.valueOf(color));
  }

  private void setBorder(Hashtable table, Object value)
  {
    for (int i = 0; i < mBorderSides.length(); i++)
    {
      table.put(mBorderSides.substring(i, i + 1), value);
    }
  }

  /**
   * Other ignorable destinations ({\*\blipuid ..}, {\*\bliptag ..}) inside the picture: their
   * text is not picture data.
   */
  public boolean parseDefaultKeyword(String keyword)
  {
    // Only the first such keyword marks the depth, so a nested one inside a skipped group does not
    // move the end of the skip.
    if (keyword.endsWith("EX") && mSkipLevel < 0)
    {
      mSkipLevel = mLevel;
    }
    return true;
  }

  public boolean parseDefaultKeyword(String keyword, int parameter)
  {
    return true;
  }

  public boolean parseText(String text)
  {
    // Skipped groups come first, then picprop text; only what is left is hex picture data.
    if (mSkipLevel >= 0)
    {
      return true;
    }
    if (mPropLevel >= 0)
    {
      if (mSpPart == 'n')
        mSpName.append(text);
      else if (mSpPart == 'v')
        mSpValue.append(text);
      return true;
    }
    mHex.append(text);
    return true;
  }

  public void begingroup()
  {
    super.begingroup();
    // Cleared at each group border, so text between {\sn ..} and {\sv ..} enters neither buffer.
    mSpPart = ' ';
  }

  public void endgroup()
  {
    super.endgroup();
    mSpPart = ' ';
    // A marker set at depth d ends once mLevel falls below d, that is, when the group that set it
    // has closed.
    if (mSkipLevel >= 0 && mLevel < mSkipLevel)
    {
      mSkipLevel = -1;
    }
    if (mSpLevel >= 0 && mLevel < mSpLevel)
    {
      mSpLevel = -1;
      // A property is stored when its {\sp} group closes, and only if it has a name. A repeated
      // name replaces the earlier value.
      if (mSpName.length() > 0)
      {
        mProps.put(mSpName.toString().trim(), mSpValue.toString().trim());
      }
    }
    if (mPropLevel >= 0 && mLevel < mPropLevel)
    {
      mPropLevel = -1;
    }
  }

  public void setProvider(RTFGroupProvider provider)
  {
    mProvider = provider;
  }

  /**
   * The color table, for the border color (\brdrcf1 is the first entry).
   */
  public void setColors(Vector colors)
  {
    mColors = colors;
  }

  /**
   * Whether the last getTransformedFO wrote the picture.
   */
  public boolean shown()
  {
    return mShown;
  }

  /**
   * The width the picture is meant to have, in twips: \picwgoal, else from \picw (pixels at
   * 96 dpi for a bitmap, 0.01 mm for a metafile).
   */
  public int getPicwgoal()
  {
    if (mPicwgoal > 0)
      return mPicwgoal;
    // For a metafile \picw is in 0.01 mm, so 2540 (one inch) gives 1440 twips. For a bitmap there
    // are 15 twips per pixel at 96 dpi, so 100 px gives 1500 twips, 75pt.
    return (mType == WMF || mType == EMF) ? Math.round(mPicw * 1440f / 2540f) : mPicw * 15;
  }

  public int getPichgoal()
  {
    if (mPichgoal > 0)
      return mPichgoal;
    return (mType == WMF || mType == EMF) ? Math.round(mPich * 1440f / 2540f) : mPich * 15;
  }

  public int getPicscalex()
  {
    return mPicscalex;
  }

  public int getPicscaley()
  {
    return mPicscaley;
  }

  /**
   * Appends the picture to currentNode and returns currentNode.
   */
  public Node getTransformedFO(XMLDocument document, Node startNode, Node currentNode)
  {
    // Reset first so that shown() is also false after the early return below.
    mShown = false;
    if (mNonshppict)
    {
      // the replacement of a shown \shppict picture is left out
      if (getRuntimeObj(document, SHPPICT_SHOWN) != null)
      {
        // The marker covers one replacement only. A later \nonshppict picture is shown unless a
        // new \shppict picture sets the marker again.
        setRuntimeObj(document, SHPPICT_SHOWN, null);
        return currentNode;
      }
    }
    // Twips times the percent scale, converted to points. Example: \picwgoal2880 with \picscalex50
    // gives 2880 * 50 / 100 / 20 = 72pt.
    float width = getPicwgoal() * mPicscalex / 100f / 20f;
    float height = getPichgoal() * mPicscaley / 100f / 20f;
    Element image = null;
    try
    {
      switch (mType)
      {
        case PNG:
        case JPEG:
          image = createGraphic(document, width, height);
          currentNode.appendChild(image);
          break;
        case WMF:
          // The element is not appended here; the call is given currentNode itself.
          image = RTFSVGUtil.createWMFToSVGCall(document, (Element)currentNode, mHex, width, height, true,
                                                0f, 0f, 1f, 1f, mProps);
          break;
        // EMF and unknown formats leave image null, so the marker is not set and a following
        // \nonshppict replacement is shown.
        default:
          Logger.log(this, "Picture format not supported, picture left out", Logger.EVENT);
      }
    }
    catch (IOException e)
    {
      // A failed read also leaves image null, with the same effect on the replacement.
      Logger.log(this, "Picture data cannot be read: " + e, Logger.ERROR);
    }
    if (image != null)
    {
      setBorderAttributes(image);
      Object alt = mProps.get("wzDescription");
      if (alt != null && alt.toString().length() > 0)
      {
        image.setAttribute("xdofo:alt", alt.toString());
      }
      mShown = true;
      // The marker is set only for a \shppict picture that was actually written.
      if (mShppict)
      {
        setRuntimeObj(document, SHPPICT_SHOWN, Boolean.TRUE);
      }
    }
    return currentNode;
  }

  private Element createGraphic(XMLDocument document, float width, float height) throws IOException
  {
    byte[] data = readData();
    String contentType = (mType == PNG) ? "image/png" : "image/jpeg";
    ImageFilter[] filters = createFilters(mProps);
    if (filters.length > 0)
    {
      // the picture drawn through its filters (gray, black and white, brightness/contrast)
      BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
      // Data that ImageIO cannot read is written as it came, without the filters.
      if (img != null)
      {
        int w = img.getWidth(), h = img.getHeight();
        int[] pixels = img.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i < filters.length; i++)
        {
          filters[i].applyFilter(pixels, pixels);
        }
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        out.setRGB(0, 0, w, h, pixels, 0, w);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Filtered output is always PNG, also for a JPEG source, so the content type changes with
        // it.
        ImageIO.write(out, "png", bos);
        data = bos.toByteArray();
        contentType = "image/png";
      }
    }
    Element image = FOTemplate.createFOElement(document, "external-graphic");
    image.setAttribute("src", "url('data:" + contentType + ";base64," + Base64Util.encode(data) + "')");
    image.setAttribute("content-type", contentType);
    // Unless both sizes are positive, the picture keeps its own size.
    if (width > 0 && height > 0)
    {
      image.setAttribute("content-width", width + "pt");
      image.setAttribute("content-height", height + "pt");
    }
    return image;
  }

  private byte[] readData() throws IOException
  {
    // ISO-8859-1 turns each hex character into one byte. Two hex digits make one output byte,
    // hence half the length as the starting size.
    InputStream in = new HexInputStream(new ByteArrayInputStream(mHex.toString().getBytes("ISO-8859-1")));
    ByteArrayOutputStream out = new ByteArrayOutputStream(mHex.length() / 2);
    byte[] buf = new byte[4096];
    // read returns -1 at the end of the data.
    for (int n; (n = in.read(buf)) > 0;)
    {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  private void setBorderAttributes(Element image)
  {
    String[] sides = { "t", "l", "b", "r" };
    String[] names = { "top", "left", "bottom", "right" };
    for (int i = 0; i < sides.length; i++)
    {
      // A side with no style gets no border at all, even if a width or color was set for it.
      String style = (String)mBorderStyle.get(sides[i]);
      if (style == null)
        continue;
      String prefix = "border-" + names[i];
      image.setAttribute(prefix + "-style", style);
      Integer w = (Integer)mBorderWidth.get(sides[i]);
      // 15 twips, 0.75pt, when no \brdrw was given.
      image.setAttribute(prefix + "-width", twipToPointString(w == null ? 15 : w.intValue()));
      Integer c = (Integer)mBorderColor.get(sides[i]);
      // \brdrcf is 1-based into the color table. A value of 0 (automatic) or an index past the end
      // of the table sets no color.
      if (c != null && mColors != null && c.intValue() > 0 && c.intValue() <= mColors.size())
      {
        image.setAttribute(prefix + "-color", ((RTFColor)mColors.elementAt(c.intValue() - 1)).toHexString());
      }
    }
  }

  /**
   * The color filters the shape properties ask for: pictureGray (gray scale), pictureBiLevel
   * (black and white), pictureBrightness (16.16 fixed, 0x8000 = +50%) and pictureContrast
   * (16.16 fixed factor, 0x10000 = unchanged). Empty when none applies.
   */
  public static ImageFilter[] createFilters(Hashtable shapeProps)
  {
    Vector filters = new Vector(3);
    if (shapeProps != null)
    {
      int brightness = intProperty(shapeProps, "pictureBrightness", 0);
      int contrast = intProperty(shapeProps, "pictureContrast", 0x10000);
      // pictureBrightness 0 and pictureContrast 0x10000 mean unchanged, so no filter is added for
      // them.
      if (brightness != 0 || contrast != 0x10000)
      {
        // Filters run in the order they are added: brightness and contrast first, then gray, then
        // black and white.
        filters.addElement(new BrightnessContrastFilter(brightness, contrast));
      }
      if (intProperty(shapeProps, "pictureGray", 0) != 0)
      {
        filters.addElement(new GrayFilter(false));
      }
      if (intProperty(shapeProps, "pictureBiLevel", 0) != 0)
      {
        filters.addElement(new GrayFilter(true));
      }
    }
    ImageFilter[] result = new ImageFilter[filters.size()];
    filters.copyInto(result);
    return result;
  }

  private static int intProperty(Hashtable props, String name, int defaultValue)
  {
    Object v = props.get(name);
    if (v == null)
      return defaultValue;
    try
    {
      // A missing or unparsable value gives the default.
      return Integer.parseInt(v.toString().trim());
    }
    catch (NumberFormatException e)
    {
      return defaultValue;
    }
  }

  private static int clamp(int v)
  {
    return v < 0 ? 0 : (v > 255 ? 255 : v);
  }

  /**
   * Gray scale by luminance; with biLevel, black below the middle gray and white above.
   */
  private static final class GrayFilter implements ImageFilter
  {
    private final boolean mBiLevel;

    GrayFilter(boolean biLevel)
    {
      mBiLevel = biLevel;
    }

    public void applyFilter(int[] src, int[] dst)
    {
      for (int i = 0; i < src.length; i++)
      {
        int p = src[i];
        // Same weights as RTFColor.intDefaultValue; they sum to 1000, so y stays in 0..255.
        int y = (299 * ((p >> 16) & 0xff) + 587 * ((p >> 8) & 0xff) + 114 * (p & 0xff)) / 1000;
        if (mBiLevel)
          y = y < 128 ? 0 : 255;
        // Alpha is kept.
        dst[i] = (p & 0xff000000) | (y << 16) | (y << 8) | y;
      }
    }
  }

  private static final class BrightnessContrastFilter implements ImageFilter
  {
    private final int mBrightness;
    private final int mContrast;

    BrightnessContrastFilter(int brightness, int contrast)
    {
      mBrightness = brightness;
      mContrast = contrast;
    }

    public void applyFilter(int[] src, int[] dst)
    {
      // long, so brightness * 255 cannot overflow int. Example: 0x8000 gives 127, about half of
      // 255.
      int shift = (int)((long)mBrightness * 255 / 0x10000);
      for (int i = 0; i < src.length; i++)
      {
        int p = src[i];
        int r = adjust((p >> 16) & 0xff, shift);
        int g = adjust((p >> 8) & 0xff, shift);
        int b = adjust(p & 0xff, shift);
        dst[i] = (p & 0xff000000) | (r << 16) | (g << 8) | b;
      }
    }

    private int adjust(int c, int shift)
    {
      // Contrast scales the distance from 128. Example: 0x20000 on 192 gives 64 * 2 + 128 = 256,
      // which is clamped to 255.
      return clamp((int)((long)(c - 128) * mContrast / 0x10000) + 128 + shift);
    }
  }
}
