/*
 * Forms the base for DVT chart renderers and the shared drawing routine. The static factory picks
 * DVTGraph or DVTGauge from a case-insensitive type name and returns null for anything else.
 * draw() configures the delegate registered through setDVTChartInstance with XML, locale,
 * properties, sizes and effects, then picks SWF, SVG or PNG export from uiFlag and outputType. The
 * delegate must be registered before draw() runs; DVTGauge does this in its constructor. The
 * remaining abstract methods restate the DVTChartAPI contract, and the tag-removal helpers forward
 * to DVTSVGReFormatter.
 */
package oracle.xdo.template.rtf.img.dvt;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Properties;

public abstract class DVTAbstract implements DVTChartAPI{

    // Sets the chart instance that draw() delegates to.
    protected void setDVTChartInstance(DVTChartAPI chartInstance)
    {
        // Subclasses register themselves here. Until then the field is null and draw() throws a
        // NullPointerException on its first use.
        m_dvtChartAPIInstance = chartInstance;
    }
    
    protected DVTChartAPI m_dvtChartAPIInstance = null;

    /**
     * For example, "Gauge" yields a DVTGauge and "pie" yields null, so callers must check the
     * result.
     */
    public static DVTAbstract create(String graphType) {
        if("graph".equalsIgnoreCase(graphType))
            return new DVTGraph();
        else if("gauge".equalsIgnoreCase(graphType))
            return new DVTGauge();
        else
            return null;
    }

    public String draw(String xml, int width, int height, boolean inShape, String uiFlag, String outputType,
                     Properties props, Locale locale) throws Exception {   
        // When "dvt" occurs in uiFlag at an index above zero, the chart XML is returned as is and
        // nothing is rendered.
        if (uiFlag.indexOf("dvt") > 0) return xml;        // BI char object
        
        // The rendered size is the requested size times this ratio, truncated to int. A 400x300
        // request with a ratio of 1.5 renders at 600x450.
        float ratio =DVTUtil.getActualChartingRatio(width,height);
        // XML is loaded with visual effect 1 before the locale and properties are set, and the
        // effect is later overridden to 0.
        m_dvtChartAPIInstance
           .setXML(xml,1);
            m_dvtChartAPIInstance.setLocale(locale);
            m_dvtChartAPIInstance.setXdoProperties(props);

        
        // Keeps the requested size apart from the enlarged render size; DVTGauge uses it for the
        // SVG viewBox and PNG rescaling.
        m_dvtChartAPIInstance.setDefaultImageSize(new Dimension(width, height));
         // set the real width and height to handle saturated chart image.
         m_dvtChartAPIInstance.setImageSize(new Dimension( (int)(width * ratio),
            (int)(height * ratio)));
        
        m_dvtChartAPIInstance.setVisualEffects(0);
        
        // Series effects are turned off only when this property is "true" in any letter case; a
        // null props skips the check.
        if (props!= null && "true".equalsIgnoreCase(props.getProperty("pdf-dvt-no-opacity-no-gradient-shading")))
            m_dvtChartAPIInstance.setSeriesEffect(0);


        // One buffer with a 10240-byte initial capacity is handed to whichever export runs below.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(10240); 
        // Output SWF format
        if (uiFlag.indexOf("flash") >= 0 && (outputType.toLowerCase().indexOf("html") >= 0 
                || outputType.toLowerCase().indexOf("pdf") >= 0) )
        {
       
            // SWF is chosen only when uiFlag contains "flash" and outputType contains "html" or
            // "pdf". Flash with other output types falls through to the SVG test and then to PNG.
            return m_dvtChartAPIInstance.exportToSWF(baos, "ISO-8859-1");
        }
        
        // Output SVG format
        else if (uiFlag.indexOf("svg") >= 0 )  {
            return m_dvtChartAPIInstance.exportToSVG(baos, "utf-8");
        }
        
        // Output PNG format
        else {
            // A resolution multiplier from the XML replaces the earlier size. A ratio of 1.5 and a
            // multiplier of 2 turn 400x300 into 1200x900.
            final Float rm = DVTUtil.getXdoResMult(xml);
            if (rm != null) {
                float rr = ratio * rm.floatValue();
                m_dvtChartAPIInstance.setImageSize(new Dimension((int)(width * rr),
                    (int)(height * rr)));
            }
            
            // Only HTML output asks for the PNG to be scaled back using the default size.
            if (outputType.toLowerCase().indexOf("html")>=0) {
                // scale the PNG image for HTML output
                m_dvtChartAPIInstance.setScaleImage(true);
            }
            
            // DVTGauge's PNG export ignores the encoding argument.
            return m_dvtChartAPIInstance.exportToPNG(baos, "NOT_USED");
        }
    }
    
    /**
     * These forward to DVTSVGReFormatter so subclasses can strip DOCTYPE, svg and script tags from
     * exported SVG.
     */
    protected static String removeTag_DOCTYPE(String s) {
        return DVTSVGReFormatter.removeTag_DOCTYPE(s);
    }
    protected static String removeTag_SVG(String s) {
        return DVTSVGReFormatter.removeTag_SVG(s);
    }
    protected static String removeTag_SCRIPT(String s) {
        return DVTSVGReFormatter.removeTag_SCRIPT(s);
    }

    /* (non-Javadoc)
     * @see oracle.xdo.template.rtf.img.dvt.DVTChartAPI#setXML(java.lang.String, int)
     */
    public abstract void setXML(String xml, int visualEffect) throws Exception;

    /* (non-Javadoc)
     * @see oracle.xdo.template.rtf.img.dvt.DVTChartAPI#exportToSWF(java.io.ByteArrayOutputStream, java.lang.String)
     */
    public abstract String exportToSWF(ByteArrayOutputStream baos, String encoding) throws Exception;

    /* (non-Javadoc)
     * @see oracle.xdo.template.rtf.img.dvt.DVTChartAPI#exportToSVG(java.io.ByteArrayOutputStream, java.lang.String)
     */
    public abstract String exportToSVG(ByteArrayOutputStream baos, String encoding) throws Exception;

    /* (non-Javadoc)
     * @see oracle.xdo.template.rtf.img.dvt.DVTChartAPI#exportToPNG(java.io.ByteArrayOutputStream, java.lang.String)
     */
    public abstract String exportToPNG(ByteArrayOutputStream baos, String encoding) throws Exception;

    /**
     * These are byte variants of the PNG and SWF exports. In DVTGauge the String exports
     * Base64-encode their result.
     */
    public abstract byte[] exportToPNGByteArray(ByteArrayOutputStream baos, String encoding) throws Exception;

    public abstract byte[] exportToSWFByteArray(ByteArrayOutputStream baos, String encoding) throws Exception;
    /* (non-Javadoc)
     * @see oracle.xdo.template.rtf.img.dvt.DVTChartAPI#setScaleImage(boolean)
     */
    public abstract void setScaleImage(boolean bool);

    /* (non-Javadoc)
     * @see oracle.xdo.template.rtf.img.dvt.DVTChartAPI#setVisualEffects(int)
     */
    public abstract void setVisualEffects(int visualEffect);

    /* (non-Javadoc)
     * @see oracle.xdo.template.rtf.img.dvt.DVTChartAPI#setSeriesEffect(int)
     */
    public abstract void setSeriesEffect(int noEffect);

    /* (non-Javadoc)
     * @see oracle.xdo.template.rtf.img.dvt.DVTChartAPI#setLocale(java.util.Locale)
     */
    public abstract void setLocale(Locale locale);

    /* (non-Javadoc)
     * @see oracle.xdo.template.rtf.img.dvt.DVTChartAPI#setImageSize(java.awt.Dimension)
     */
    public abstract void setImageSize(Dimension dim);

    /* (non-Javadoc)
     * @see oracle.xdo.template.rtf.img.dvt.DVTChartAPI#setDefaultImageSize(java.awt.Dimension)
     */
    public abstract void setDefaultImageSize(Dimension dim);

    /* (non-Javadoc)
     * @see oracle.xdo.template.rtf.img.dvt.DVTChartAPI#setCompactSVG(boolean)
     */
    public abstract void setCompactSVG(boolean isCompact);

    /* (non-Javadoc)
     * @see oracle.xdo.template.rtf.img.dvt.DVTChartAPI#setXdoProperties(java.util.Properties)
     */
    public abstract void setXdoProperties(Properties properties);
}
