/*
 * Plain stand-in for the outside chart renderer (oracle.dss), written from its callers in
 * template.rtf.img.dvt and template.mobile.dms.dvt. It draws nothing: the image exports give a
 * blank picture of the requested size, the XML export gives back the XML that was set.
 */
package oracle.dss.dataView;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import oracle.dss.util.ErrorHandler;
import oracle.dss.util.xml.BIIOException;
import oracle.dss.util.xml.BIParseException;
import oracle.dss.util.xml.BISAXException;

public class CommonDataview {
    private String mXml;
    private Locale mLocale = Locale.getDefault();
    private Dimension mSize = new Dimension(400, 300);
    private final List<ErrorHandler> mErrorHandlers = new ArrayList<>();

    public String getVersion() {
        return "stand-in";
    }

    public void addErrorHandler(ErrorHandler handler) {
        mErrorHandlers.add(handler);
    }

    /**
     * Keeps the XML as given without parsing it, so this stub never raises the declared parse and
     * I/O exceptions, unlike the renderer, which builds the chart from this XML.
     */
    public boolean setXML(String xml, int reset) throws BIIOException, BISAXException, BIParseException {
        mXml = xml;
        return true;
    }

    public void setLocale(Locale locale) {
        mLocale = locale;
    }

    public void setImageSize(Dimension size) {
        mSize = new Dimension(size);
    }

    /**
     * Ignored in this stub, as are the next two setters; the renderer applies these settings to
     * the chart it draws.
     */
    public void setVisualEffects(int visualEffects) {
    }

    public void setSVGWriterProvider(SVGWriterProvider provider) {
    }

    public void setDrillingEnabled(boolean enabled) {
    }

    public void exportToSVG(OutputStream out, int mode, String charEnc) {
        String svg = "<?xml version=\"1.0\" encoding=\"" + charEnc + "\"?>\n"
            + "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + mSize.width + "\" height=\""
            + mSize.height + "\"></svg>\n";
        write(out, svg.getBytes(Charset.forName(charEnc)));
    }

    public void exportToPNG(OutputStream out) {
        exportImage(out, "png");
    }

    public void exportToSWFWithException(OutputStream out, int mode, String charEnc) throws Exception {
        throw new UnsupportedOperationException("SWF output is not available");
    }

    public void exportToFlash(OutputStream out, boolean renderDynamic, boolean showDrawing) {
        throw new UnsupportedOperationException("Flash output is not available");
    }

    public void exportToXMLWithException(OutputStream out, int mode, String charEnc) throws IOException, Exception {
        if (mXml != null)
            out.write(mXml.getBytes(charEnc));
    }

    protected void exportImage(OutputStream out, String format) {
        BufferedImage img = new BufferedImage(Math.max(1, mSize.width), Math.max(1, mSize.height),
                                              BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        try {
            ImageIO.write(img, format, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void write(OutputStream out, byte[] b) {
        try {
            out.write(b);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
