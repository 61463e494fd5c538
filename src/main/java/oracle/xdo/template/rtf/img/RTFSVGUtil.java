/*
 * Converts a hex-encoded WMF picture into SVG markup and inserts it into an XSL-FO DOM under a
 * given context element. The public entry delegates to the WMF2SVGConverter routine. That routine
 * decodes the hex text through a HexInputStream and configures the converter with the parser's
 * property provider, location, scale, word-art flag and color filters built from the shape
 * properties. It writes SVG into a StringWriter. createSVGCall then parses that text under the
 * context, wrapped in an instream-foreign-object when a header is wanted. Conversion exceptions
 * are only logged, so whatever SVG text was written, even none, is still parsed.
 */
package oracle.xdo.template.rtf.img;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import oracle.xdo.common.image.ImageFilter;
import oracle.xdo.common.log.Logger;
import oracle.xdo.template.rtf.FOTemplate;
import oracle.xdo.template.rtf.PDFPropertyProvider;
import oracle.xdo.template.rtf.RTFProperty;
import oracle.xdo.template.rtf.RTFXMLParser;
import oracle.xdo.template.rtf.XSLFOConstants;
import oracle.xdo.template.rtf.img.wmf2svg.WMF2SVGConverter;
import oracle.xdo.template.rtf.io.HexInputStream;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

/**
 * Utility methods to generate svg, various converters...
 * 
 */
public class RTFSVGUtil extends RTFChartUtil implements XSLFOConstants {

  /**
   * Create a WMF to SVG transform element
   */
  protected static Element createWMFToSVGCall(XMLDocument doc,
                                              Element ctx,
                                              StringBuffer imageHex,
                                              float width, float height,
                                              boolean renderHeader, float sx,
                                              float sy, float rx, float ry,
                                              Hashtable props) {
    // Passes every argument unchanged to the WMF2SVGConverter-based routine and returns the
    // element it produces.
    return createWMFToSVGCall_Version2(doc, ctx, imageHex, width, height,
                                       renderHeader, sx, sy, rx, ry, props);
  }

  /*
   * Create a WMF to SVG transform element
   */
  private static Element createWMFToSVGCall_Version1(XMLDocument doc,
                                                    Element ctx,
                                                    StringBuffer imageHex,
                                                    float width, float height,
                                                    boolean renderHeader,
                                                    float sx, float sy,
                                                    float rx, float ry,
                                                    Hashtable props) {
    
    // Collects the SVG text that the transcoder writes; it is read only after parsing finishes or
    // fails.
    StringWriter swout = new StringWriter();
    
    HexInputStream his = null;
    try {
      // ISO-8859-1 maps each char to one byte, so the hex characters reach HexInputStream
      // unchanged.
      his =
new HexInputStream(new ByteArrayInputStream(imageHex.toString().getBytes("ISO-8859-1")));
    } catch (UnsupportedEncodingException e1) {
      // Every Java platform must support ISO-8859-1, so this handler is not expected to run.
      Logger.log(e1);
    }
    WMF2SVGTranscoder transcoder = null;
    String result = "";
    try {
      PDFPropertyProvider provider =
        (PDFPropertyProvider)RTFProperty.getRuntimeObj(doc, "parser");
      
      transcoder =
new WMF2SVGTranscoder(his, swout, width, height, provider,
renderHeader, sx, sy, rx, ry);
      
      // Word-art drawing is enabled only when the shapeType property equals the string "136"; a
      // missing property leaves it off.
      transcoder.setWordArt("136".equals(props.get("shapeType")));
      transcoder.setColorFilters(RTFImage.createFilters(props));
    
      // Conversion runs here; an exception is logged and the partial output in swout is still used
      // below.
      transcoder.parseWMF();
    } catch (Exception e) {
      Logger.log(e, Logger.ERROR);
    }

    // Ensure renderHeader is passed down
    Element e =
      createSVGCall(doc, ctx, swout.toString(), width, height, renderHeader);
    // The transcoder is non-null once construction succeeded, even if parsing later failed. The
    // context offsets are scaled by 1.125, so a DX of 8 is written as "9.0".
    if (transcoder != null) {
      e.setAttribute("xdofo:pat-dx",
                     String.valueOf(transcoder.getContextDX() * 1.125f));
      e.setAttribute("xdofo:pat-dy",
                     String.valueOf(transcoder.getContextDY() * 1.125f));
    }
    return e;
  }


  /*
   * Create a WMF to SVG transform element
   */
  private static Element createWMFToSVGCall_Version2(XMLDocument doc,
                                                    Element ctx,
                                                    StringBuffer imageHex,
                                                    float width, float height,
                                                    boolean renderHeader,
                                                    float sx, float sy,
                                                    float rx, float ry,
                                                    Hashtable props) {
    
    HexInputStream his = null;
    try {
      his =
new HexInputStream(new ByteArrayInputStream(imageHex.toString().getBytes("ISO-8859-1")));
    } catch (UnsupportedEncodingException e1) {
      Logger.log(e1);
    }
    WMF2SVGConverter transcoder = null;
    StringWriter out = new StringWriter();      
      
    try {
      // A shapeType of "136" switches on word-art handling; any other value or no value leaves it
      // off.
      boolean bWordart = "136".equals(props.get("shapeType"));
      ImageFilter[] filters = RTFImage.createFilters(props);

      PDFPropertyProvider provider =
        (PDFPropertyProvider)RTFProperty.getRuntimeObj(doc, "parser");
      
      // The converter must be configured through these setters before process() is called.
      transcoder = new WMF2SVGConverter(his, out, width, height);
      
      transcoder.setPDFPropertyProvider(provider);
      transcoder.setRenderHeader(renderHeader);
      transcoder.setLocation(sx, sy);
      transcoder.setScale(rx, ry);
      transcoder.setWordArt(bWordart);
      transcoder.setColorFilters(filters);
      
      // Errors from configuration or conversion are logged only, and the partially written SVG is
      // still inserted.
      transcoder.process();
    } catch (Exception e) {
      Logger.log(e, Logger.ERROR);
    }

    // Ensure renderHeader is passed down
    Element e =
      createSVGCall(doc, ctx, out.toString(), width, height, renderHeader);

    // In the no-header case createSVGCall returns ctx itself, so these pattern offsets are set on
    // the context element. For example, a DY of 16 becomes "18.0".
    if (transcoder != null) {
      e.setAttribute("xdofo:pat-dx",
                     String.valueOf(transcoder.getContextDX() * 1.125f));
      e.setAttribute("xdofo:pat-dy",
                     String.valueOf(transcoder.getContextDY() * 1.125f));
    }

    return (e);
  }

  /**
   * Parses the SVG text as child nodes of either a new fo:instream-foreign-object appended to ctx
   * or ctx itself, and returns whichever element received them.
   */
  public static final Element createSVGCall(XMLDocument doc, 
                                            Element ctx,
                                            String xml,
                                            float width, float height,
                                            boolean renderHeader) {
      
    if (renderHeader) {
      // Header is needed, so surround the output in an
      // instream-foreign-object
      String sw = String.valueOf(width);
      String sh = String.valueOf(height);
        
      Element image = FOTemplate.createFOElement(doc, 
                                                 "instream-foreign-object");
      
      // The wrapper is attached before parsing, so the parsed SVG lands inside the tree under ctx.
      ctx.appendChild(image);
      RTFXMLParser parser = new RTFXMLParser(image);
      parser.parse(xml);
          
      image.setAttribute("content-type", "image/svg+xml");
      // Sizes are written in points, so a width of 72.5 gives "72.5pt".
      image.setAttribute("width", sw + "pt");        
      image.setAttribute("height", sh + "pt");
      image.setAttribute("xdofo:alt", "A SVG Image");
      return image;
    } else {
      // Header is not needed, so don't surround the output in an
      // instream-foreign-object
      RTFXMLParser parser = new RTFXMLParser(ctx);
      parser.parse(xml);
      // Without a header the caller gets ctx back, not a dedicated image element.
      return ctx;
    }
  }
}
