/*
 * Renders gauges through a CommonGauge instance. The constructor registers this object as the
 * draw() delegate and attaches a DVTErrorHandler. Setters either forward straight to CommonGauge
 * or store state read during export: the XML, properties, default size and the compact and scale
 * flags. Each export writes into the caller's buffer. SWF and PNG are returned as Base64 text of
 * the bytes, and SVG is post-processed text. setDefaultImageSize must come before a non-compact
 * SVG export or a scaled PNG export, since both read mDefaultDim.
 */
package oracle.xdo.template.rtf.img.dvt;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Properties;

import oracle.dss.gauge.CommonGauge;
import oracle.xdo.common.encoding.Base64Util;
import oracle.xdo.common.image.ImageScaler;
import oracle.xdo.common.lang.LocaleUtil;
import oracle.xdo.common.log.Logger;

public class DVTGauge extends DVTAbstract{

    /**
     * This library object receives the chart XML and sizes and does the actual rendering.
     */
    private CommonGauge mCG = null;
    /**
     * Kept only so debug logs can store the input next to the exported image.
     */
    private String mXmlInput = null;
    private Properties mXdoProps=null;
    /**
     * Holds the requested size, which CommonGauge never sees. It is read for the SVG viewBox and
     * PNG rescaling and is null until set.
     */
    private Dimension mDefaultDim=null;
    private boolean mBoolCompactSVG;
    private boolean mIsScaleImage;


    /* (non-Javadoc)
     * @see oracle.xdo.template.rtf.img.dvt.DVTChartAPI#setScaleImage(boolean)
     */
    public void setScaleImage(boolean isScaleImage) {
        this.mIsScaleImage=isScaleImage;
    }

    public DVTGauge() {
        setDVTChartInstance(this);
        // Registering this object first lets the inherited draw() route its calls here.
        mCG = new CommonGauge(); 
        if (Logger.isDebugMode())
            Logger.log("DVT Gauge library version: "+mCG.getVersion(),Logger.STATEMENT);
        mCG.addErrorHandler(new DVTErrorHandler());
    }
    
    /* (non-Javadoc)
     * @see oracle.xdo.template.rtf.img.dvt.DVTChartAPI#setXML(java.lang.String, int)
     */
    public void setXML(String xml, int visualEffect) throws Exception {
        this.mXmlInput = xml;
        mCG.setXML(xml, visualEffect);
    }
    
    /* (non-Javadoc)
     * @see oracle.xdo.template.rtf.img.dvt.DVTChartAPI#setLocale(java.util.Locale)
     */
    public void setLocale(Locale locale) {
        // A null locale falls back to the locale named by LocaleUtil's default locale string.
        mCG.setLocale(((locale!=null)?locale:LocaleUtil.getLocale(LocaleUtil.getDefaultLocaleString())));
    }
    
    /* (non-Javadoc)
     * @see oracle.xdo.template.rtf.img.dvt.DVTChartAPI#setDefaultImageSize(java.awt.Dimension)
     */
    public void setDefaultImageSize(Dimension dim) {
        this.mDefaultDim = dim;        
    }
    
    /* (non-Javadoc)
     * @see oracle.xdo.template.rtf.img.dvt.DVTChartAPI#setImageSize(java.awt.Dimension)
     */
    public void setImageSize(Dimension dim) {
      // Receives the enlarged render size, unlike setDefaultImageSize.
      mCG.setImageSize(dim);        
    }
    
    /* (non-Javadoc)
     * @see oracle.xdo.template.rtf.img.dvt.DVTChartAPI#setVisualEffects(int)
     */
    public void setVisualEffects(int visualEffect) {
        mCG.setVisualEffects(visualEffect); 
    }
    
    /* (non-Javadoc)
     * @see oracle.xdo.template.rtf.img.dvt.DVTChartAPI#setXdoProperties(java.util.Properties)
     */
    public void setXdoProperties(Properties props) {
        this.mXdoProps = props;
    }
    
    /* (non-Javadoc)
     * @see oracle.xdo.template.rtf.img.dvt.DVTChartAPI#setCompactSVG(boolean)
     */
    public void setCompactSVG(boolean b) {
        mBoolCompactSVG = b;
    }


    /* (non-Javadoc)
     * @see oracle.xdo.template.rtf.img.dvt.DVTChartAPI#exportToSWF(java.io.ByteArrayOutputStream, java.lang.String)
     */
    public String exportToSWF(ByteArrayOutputStream baos, String encoding) throws Exception {        
        byte[] img = exportToSWFByteArray(baos, encoding);
        // The SWF bytes become Base64 text so they can travel as a String.
        return Base64Util.encode(img);
    }

    public byte[] exportToSWFByteArray(ByteArrayOutputStream baos, String encoding) throws Exception {
        mCG.exportToSWFWithException(baos,0,encoding);
        // Returns every byte in baos, so the buffer is expected to start empty.
        byte[] img = baos.toByteArray();
        
        if (Logger.isDebugMode()) {
            DVTUtil.generateDebugLog(mXmlInput,img,"DVTGauge_SWF","swf");
        }
        return img;
    }
    
    /* (non-Javadoc)
     * @see oracle.xdo.template.rtf.img.dvt.DVTChartAPI#exportToSVG(java.io.ByteArrayOutputStream, java.lang.String)
     */
    public String exportToSVG(ByteArrayOutputStream baos, String encoding) throws Exception
    {
        mCG.exportToSVG(baos, 1,encoding);
        // The bytes are decoded with the same encoding they were exported with.
        String s = new String(baos.toByteArray(),encoding);
        s = DVTUtil.attachGlyph(removeTag_DOCTYPE(s),mXdoProps);
        // Compact mode strips the svg tag and DOCTYPE again after glyph attachment. Otherwise a
        // viewBox from the default size is added, for example 400x300.
        if (mBoolCompactSVG) {
            s = removeTag_SVG(s);
            s = removeTag_DOCTYPE(s);
        } else {
            s = DVTUtil.addViewBox(s, (int) mDefaultDim.getWidth(), (int) mDefaultDim.getHeight());
        }
                
        // Gradient IDs are rewritten after the tag removal or viewBox step, on the final SVG text.
        s = DVTUtil.changeBIGaugeGradientID(s);
       
        if (Logger.isDebugMode()) {
            DVTUtil.generateDebugLog(mXmlInput,s.getBytes(),"DVTGauge_SVG","svg");
        }
        return s;
    }
    
    /* (non-Javadoc)
     * @see oracle.xdo.template.rtf.img.dvt.DVTChartAPI#exportToPNG(java.io.ByteArrayOutputStream, java.lang.String)
     */
    public String exportToPNG(ByteArrayOutputStream baos, String encoding) throws Exception {
             byte[] img = exportToPNGByteArray(baos,encoding);
        return Base64Util.encode(img);
    }

    public byte[] exportToPNGByteArray(ByteArrayOutputStream baos, String encoding) throws Exception {
             mCG.exportToPNG(baos);  

        byte[] img = baos.toByteArray();
        
        if (mIsScaleImage) {
            // Scaling multiplies the default size by 1.3333333f and truncates. 300x225 becomes
            // 399x299, because the float products fall just below 400 and 300.
            img =
                    ImageScaler.scalePNGImage(img, (int)(mDefaultDim.getWidth() *
                                              1.3333333f), (int)(mDefaultDim.getHeight() *
                                              1.3333333f));
        }
        
        if (Logger.isDebugMode()) {
            DVTUtil.generateDebugLog(mXmlInput,img,"DVTGauge_PNG","png");
        }        
        return img;
    }

    /* (non-Javadoc)
     * @see oracle.xdo.template.rtf.img.dvt.DVTChartAPI#setSeriesEffect(int)
     */
    public void setSeriesEffect(int noEffect) {
        /* not supported by gauge. */
    }

}
