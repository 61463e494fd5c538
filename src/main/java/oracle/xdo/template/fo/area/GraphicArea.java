/*
 * Lays out a graphic: the constructor reads the bytes at src, turns them into an image through the
 * area tree, and fixes the content size once, so later size updates leave it alone. Sizing follows
 * content-width/-height and the image's resolution, or, when the fo-image-sizing-50 setting is
 * true, the width/height properties with pixels taken as points. Either way the result may be
 * scaled down by shrinkToFit to the room offered. The bottom of the graphic sits on the baseline.
 * doOutput draws background, borders and the image at its content box; flow output passes only the
 * size and alt text.
 */
package oracle.xdo.template.fo.area;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import oracle.xdo.common.log.Logger;
import oracle.xdo.common.net.URLFactory;
import oracle.xdo.generator.Generator;
import oracle.xdo.generator.Image;
import oracle.xdo.generator.pseudo.FlowLayoutGenerator;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.FOProperties;
import oracle.xdo.template.fo.util.Convert;

/**
 * Area of a graphic (fo:external-graphic; instream-foreign-object extends it). The constructor
 * loads the graphic and sizes the area through the init hook, or init50 (the older sizing rules)
 * when the property fo-image-sizing-50 is true.
 */
public class GraphicArea extends AreaObject
{
  /**
   * Only rect(...) values are kept; auto and any other value leave this null.
   */
  public String mClipStr;
  public String mContentType;
  public String mAltText;
  /**
   * The loaded image; when it is null but mImgURI is set, doOutput asks the generator for it by
   * URI.
   */
  public Image mImg;
  public String mImgURI;
  public String mSVGData;
  /**
   * Size from content-width/-height in millipoints, or -1 when auto or not given.
   */
  public int mSpecifiedWidth;
  public int mSpecifiedHeight;

  public GraphicArea(AreaTree aTree, AreaInfo aInfo, FOProperties prop)
  {
    super(aTree, aInfo, prop);
    mClipStr = prop.getProperty(AttrKey.FO_CLIP);
    if (mClipStr != null && (mClipStr.equals("auto") || !mClipStr.startsWith("rect")))
      mClipStr = null;
    mCombinedRect.setContentWidth(0);
    mCombinedRect.setContentHeight(0);
    // Both sizings start from an empty content box; if the graphic cannot be read it stays 0 by 0.
    if ("true".equalsIgnoreCase(aTree.getConfig("fo-image-sizing-50", "false")))
      init50(aTree, aInfo, prop);
    else
      init(aTree, aInfo, prop);
    mPredefinedWidth = -1;
    mPredefinedHeight = -1;
  }

  /** The bytes at src (url(...) or a plain URI / file path), or null. */
  protected static byte[] readSource(String src)
  {
    if (src == null)
      return null;
    String uri = src.trim();
    // The text between url( and the last ")" is kept, then all quotes are dropped.
    if (uri.startsWith("url("))
      uri = uri.substring(4, uri.lastIndexOf(')') < 0 ? uri.length() : uri.lastIndexOf(')'));
    uri = uri.replace("'", "").replace("\"", "").trim();
    try
    {
      // data: URIs go through URLFactory, and a ":/" after the second character marks a URL.
      // "C:/x.png" has ":/" at index 1, so it is opened as a file path.
      InputStream in = uri.startsWith("data:") ? URLFactory.createURL(uri).openStream()
                     : uri.indexOf(":/") > 1 ? new URL(uri).openStream()
                                            : new java.io.FileInputStream(uri);
      try
      {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Reads the whole stream into memory; the stream is closed even when reading fails.
        for (int n; (n = in.read(buf)) > 0;)
          out.write(buf, 0, n);
        return out.toByteArray();
      }
      finally
      {
        in.close();
      }
    }
    catch (Exception e)
    {
      // Any failure is logged and gives null, and the area then stays empty.
      Logger.log("Graphic " + uri + " cannot be read: " + e, Logger.ERROR);
      return null;
    }
  }

  protected Image loadImage(AreaTree aTree, byte[] imgData)
  {
    return aTree.getImage(imgData);
  }

  /** Loads the src image and takes content-width/-height (or the intrinsic size at its resolution). */
  protected void init(AreaTree aTree, AreaInfo aInfo, FOProperties prop)
  {
    mContentType = prop.getProperty(AttrKey.FO_CONTENT_TYPE, "");
    mAltText = prop.getProperty(AttrKey.FO_XDOFO_ALT);
    byte[] data = readSource(prop.getProperty(AttrKey.FO_SRC));
    if (data == null || (mImg = loadImage(aTree, data)) == null)
      return;
    mImgURI = mImg.getURI();
    float xres = mImg.getXResolution() > 0 ? mImg.getXResolution() : 96;
    float yres = mImg.getYResolution() > 0 ? mImg.getYResolution() : 96;
    // Intrinsic size in millipoints from pixels and dots per inch, 96 when the image gives none:
    // 96 pixels at 96 dpi give 72000, one inch.
    int iw = (int) (mImg.getWidth() * 72000 / xres);
    int ih = (int) (mImg.getHeight() * 72000 / yres);
    mSpecifiedWidth = size(prop.getProperty(AttrKey.FO_CONTENT_WIDTH), iw, aInfo.mRectangle.width);
    mSpecifiedHeight = size(prop.getProperty(AttrKey.FO_CONTENT_HEIGHT), ih, aInfo.mRectangle.height);
    int w = mSpecifiedWidth, h = mSpecifiedHeight;
    // With one side given, the other keeps the image's aspect ratio. Width 144000 for a 96x48
    // pixel image gives height 144000 * 36000 / 72000 = 72000; the long product avoids int
    // overflow.
    if (w < 0 && h < 0) { w = iw; h = ih; }
    else if (w < 0) w = ih == 0 ? iw : (int) ((long) h * iw / ih);
    else if (h < 0) h = iw == 0 ? ih : (int) ((long) w * ih / iw);
    mCombinedRect.setContentWidth(w);
    mCombinedRect.setContentHeight(h);
    // The height shrinks only when page breaks are softened.
    shrinkToFit(aInfo.mRectangle.width, aInfo.mRectangle.height, aTree.getSoftenPageBreak());
    // The baseline at the content bottom puts the graphic's lower edge on the line's baseline.
    mBaselinePos = mCombinedRect.getContentHeight();
  }

  private static int size(String v, int intrinsic, int avail)
  {
    // -1 marks a size that is not given, and init takes it from the other side or the image.
    if (v == null || v.equals("auto"))
      return -1;
    // scale-to-fit takes the whole available size on that side.
    if (v.endsWith("scale-to-fit"))
      return avail;
    // Percentages are of the intrinsic size, not of the available room.
    return v.endsWith("%") ? Convert.convertLength(v, intrinsic) : Convert.convertLength(v);
  }

  /** The older sizing: width/height or the pixel size taken as points. */
  protected void init50(AreaTree aTree, AreaInfo aInfo, FOProperties prop)
  {
    mContentType = prop.getProperty(AttrKey.FO_CONTENT_TYPE, "");
    mAltText = prop.getProperty(AttrKey.FO_XDOFO_ALT);
    byte[] data = readSource(prop.getProperty(AttrKey.FO_SRC));
    if (data == null || (mImg = loadImage(aTree, data)) == null)
      return;
    mImgURI = mImg.getURI();
    // A width or height of 0 means not given, and the image's pixel count, taken as points, is
    // used.
    int w = Convert.convertLength(prop.getProperty(AttrKey.FO_WIDTH, "0"));
    int h = Convert.convertLength(prop.getProperty(AttrKey.FO_HEIGHT, "0"));
    mCombinedRect.setContentWidth(w != 0 ? w : mImg.getWidth() * 1000);
    mCombinedRect.setContentHeight(h != 0 ? h : mImg.getHeight() * 1000);
    // Scaling down is done only when neither width nor height is given.
    if (w == 0 && h == 0)
      shrinkToFit50(aInfo.mRectangle.width, aInfo.mRectangle.height);
    mBaselinePos = mCombinedRect.getContentHeight();
  }

  /**
   * Scales the content down (keeping its aspect ratio) to the available size; the height only
   * when soften is true (otherwise a too high graphic goes to the next page).
   */
  public void shrinkToFit(int availWidth, int availHeight, boolean soften)
  {
    int w = mCombinedRect.getContentWidth(), h = mCombinedRect.getContentHeight();
    if (w <= 0 || h <= 0)
      return;
    double scale = 1;
    if (availWidth > 0 && w > availWidth)
      scale = (double) availWidth / w;
    // The height test uses the height already scaled for the width, so the smaller factor of the
    // two wins.
    if (soften && availHeight > 0 && h * scale > availHeight)
      scale = (double) availHeight / h;
    // The graphic is only ever made smaller; one that fits keeps its size.
    if (scale < 1)
    {
      // Width 200000 and height 50000 in 100000 of room give scale 0.5, so 100000 by 25000.
      mCombinedRect.setContentWidth((int) (w * scale));
      mCombinedRect.setContentHeight((int) (h * scale));
    }
  }

  public void shrinkToFit50(int availWidth, int availHeight)
  {
    // Always allows the height to shrink as well.
    shrinkToFit(availWidth, availHeight, true);
  }

  public void adjustYFromVerticalAlign(Generator gen)
  {
    // Vertical alignment is worked out from the content height.
    doAdjustYFromVerticalAlign(gen, getVerticalAlign(false), mCombinedRect.getContentHeight());
  }

  /**
   * Left empty so the size set in the constructor is not recomputed from children.
   */
  public void updateRectangle(byte stackDir)
  {
  }

  protected boolean isInlineContent()
  {
    return true;
  }

  public void doOutput(Generator gen)
  {
    beginArea(gen);
    outBackground(gen);
    // Borders go around the content box widened by its padding.
    BorderArea.outBorder(gen, mCombinedRect.getContentRect(), mPadding, mBorder, mBorderCollapse);
    if (mImg == null && mImgURI != null)
      mImg = gen.getImage(mImgURI);
    if (mImg != null)
      gen.drawImage(mCombinedRect.getContentX() / 1000f, mCombinedRect.getContentY() / 1000f,
                    mCombinedRect.getContentWidth() / 1000f, mCombinedRect.getContentHeight() / 1000f, mImg);
    endArea(gen);
  }

  public void doFlowOutput(FlowLayoutGenerator gen)
  {
    // Flow output has no position; the image goes at 0,0 with its alt text.
    if (mImg != null)
      gen.drawImage(0, 0, mCombinedRect.getContentWidth() / 1000f,
                    mCombinedRect.getContentHeight() / 1000f, mImg, mAltText);
  }

  protected Generator.LayoutArea getAreaType()
  {
    return Generator.LayoutArea.EXTERNAL_GRAPHIC;
  }
}
