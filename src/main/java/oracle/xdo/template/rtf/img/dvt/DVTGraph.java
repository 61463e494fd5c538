package oracle.xdo.template.rtf.img.dvt;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Properties;

import oracle.dss.graph.CommonGraph;
import oracle.xdo.common.encoding.Base64Util;
import oracle.xdo.common.image.ImageScaler;
import oracle.xdo.common.lang.LocaleUtil;
import oracle.xdo.common.log.Logger;
import oracle.xdo.template.rtf.img.dvt.format.XDOFilters;

/**
 * A graph (bar, line, pie... chart) drawn by the chart renderer's CommonGraph, as DVTGauge draws
 * a gauge. The chart XML's xdo-filter attribute installs date/time label formats on the graph.
 */
public class DVTGraph extends DVTAbstract
{
  private CommonGraph mCG = null;
  private String mXmlInput = null;
  private Properties mXdoProps = null;
  private Dimension mDefaultDim = null;
  private boolean mBoolCompactSVG;
  private boolean mIsScaleImage;

  /**
   * Registers itself as the delegate, so draw() drives this graph directly.
   */
  public DVTGraph()
  {
    setDVTChartInstance(this);
    mCG = new CommonGraph();
    if (Logger.isDebugMode())
      Logger.log("DVT Graph library version: " + mCG.getVersion(), Logger.STATEMENT);
    // The error handler is attached before any XML is set.
    mCG.addErrorHandler(new DVTErrorHandler());
  }

  public void setScaleImage(boolean isScaleImage)
  {
    mIsScaleImage = isScaleImage;
  }

  /**
   * Installs the xdo-filter label formats on the graph and gives it the XML without that
   * attribute.
   */
  public void setXML(String xml, int visualEffect) throws Exception
  {
    // The XML as given, still with xdo-filter, is kept for the debug logs.
    mXmlInput = xml;
    // processFilter is the argument, so it runs first and the label formats are on the graph
    // before it reads the XML.
    mCG.setXML(new XDOFilters().processFilter(xml, mCG), visualEffect);
  }

  public void setLocale(Locale locale)
  {
    // A null locale falls back to the configured default locale.
    mCG.setLocale((locale != null) ? locale : LocaleUtil.getLocale(LocaleUtil.getDefaultLocaleString()));
  }

  public void setDefaultImageSize(Dimension dim)
  {
    mDefaultDim = dim;
  }

  public void setImageSize(Dimension dim)
  {
    mCG.setImageSize(dim);
  }

  public void setVisualEffects(int visualEffect)
  {
    mCG.setVisualEffects(visualEffect);
  }

  /**
   * The renderer takes the series effects with the visual effects of the graph.
   */
  public void setSeriesEffect(int noEffect)
  {
    mCG.setVisualEffects(noEffect);
  }

  public void setXdoProperties(Properties props)
  {
    mXdoProps = props;
  }

  public void setCompactSVG(boolean b)
  {
    mBoolCompactSVG = b;
  }

  public String exportToSWF(ByteArrayOutputStream baos, String encoding) throws Exception
  {
    return Base64Util.encode(exportToSWFByteArray(baos, encoding));
  }

  public byte[] exportToSWFByteArray(ByteArrayOutputStream baos, String encoding) throws Exception
  {
    mCG.exportToSWFWithException(baos, 0, encoding);
    // Everything already in baos becomes part of the result, so pass it empty.
    byte[] img = baos.toByteArray();
    if (Logger.isDebugMode())
      DVTUtil.generateDebugLog(mXmlInput, img, "DVTGraph_SWF", "swf");
    return img;
  }

  /**
   * The SVG without prolog and scripts; compact: without the svg element, else with the view
   * box that shows it at the default size.
   */
  public String exportToSVG(ByteArrayOutputStream baos, String encoding) throws Exception
  {
    // Needs setDefaultImageSize unless compact SVG is on.
    mCG.exportToSVG(baos, 1, encoding);
    String s = new String(baos.toByteArray(), encoding);
    // DOCTYPE and scripts are removed before glyphs are attached; the svg element or view box is
    // handled last.
    s = DVTUtil.attachGlyph(removeTag_SCRIPT(removeTag_DOCTYPE(s)), mXdoProps);
    if (mBoolCompactSVG)
      s = removeTag_SVG(s);
    else
      s = DVTUtil.addViewBox(s, (int)mDefaultDim.getWidth(), (int)mDefaultDim.getHeight());
    if (Logger.isDebugMode())
      DVTUtil.generateDebugLog(mXmlInput, s.getBytes(encoding), "DVTGraph_SVG", "svg");
    return s;
  }

  public String exportToPNG(ByteArrayOutputStream baos, String encoding) throws Exception
  {
    return Base64Util.encode(exportToPNGByteArray(baos, encoding));
  }

  public byte[] exportToPNGByteArray(ByteArrayOutputStream baos, String encoding) throws Exception
  {
    mCG.exportToPNG(baos);
    byte[] img = baos.toByteArray();
    // Needs setDefaultImageSize. Example: 300 x 225 pt gives 400 x 300 px.
    if (mIsScaleImage)
    {
      // points to pixels at 96 dpi
      img = ImageScaler.scalePNGImage(img, Math.round(mDefaultDim.width * 4f / 3f),
                                      Math.round(mDefaultDim.height * 4f / 3f));
    }
    if (Logger.isDebugMode())
      DVTUtil.generateDebugLog(mXmlInput, img, "DVTGraph_PNG", "png");
    return img;
  }
}
