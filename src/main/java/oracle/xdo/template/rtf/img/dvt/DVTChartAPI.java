/*
 * Defines the contract a chart renderer fulfils: take chart XML, a locale, properties, sizes and
 * effect settings, then export the chart as SWF, SVG or PNG text.
 */
package oracle.xdo.template.rtf.img.dvt;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Properties;

public interface DVTChartAPI {

    /**
     * setXML must be called before any export, because the exports render the chart loaded here.
     */
    public void setXML(String xml, int visualEffect) throws Exception;

    public String exportToSWF(ByteArrayOutputStream baos, String encoding) throws Exception;

    public String exportToSVG(ByteArrayOutputStream baos, String encoding) throws Exception;

    public String exportToPNG(ByteArrayOutputStream baos, String encoding) throws Exception;

    public void setScaleImage(boolean bool);

    public void setVisualEffects(int visualEffect);

    public void setSeriesEffect(int noEffect);

    public void setLocale(Locale locale);

    public void setImageSize(Dimension dim);

    public void setDefaultImageSize(Dimension dim);

    public void setCompactSVG(boolean isCompact);

    public void setXdoProperties(Properties properties);
}
