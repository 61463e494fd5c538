package oracle.xdo.generator;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

import oracle.xdo.common.font.Font;
import oracle.xdo.common.log.Logger;
import oracle.xdo.template.rtf.img.dvt.DVTAbstract;

/**
 * Output device of the layout engine. The layout areas draw themselves through these calls;
 * each output format (PDF, flow formats, no output at all) implements them.
 * Coordinates are in points, with the origin given by setCoordinateSystem.
 */
public abstract class Generator
{
  /** Origin at the upper left corner of the page, y grows downwards (layout areas use this). */
  public static final int COORDINATE_UPPER_LEFT = 0;
  /** Origin at the lower left corner of the page, y grows upwards (native PDF). */
  public static final int COORDINATE_LOWER_LEFT = 1;

  /**
   * Kind of layout area that begins or ends; a tagging generator maps it to a structure
   * element type.
   */
  public enum LayoutArea
  {
    PAGE, REGION, BLOCK, BLOCK_CONTAINER, INLINE, LINE, GLYPH, BASIC_LINK, LEADER,
    INSTREAM_FOREIGN_OBJECT, EXTERNAL_GRAPHIC, LIST_BLOCK, LIST_ITEM, LIST_ITEM_BODY,
    LIST_ITEM_LABEL, TABLE, TABLE_HEADER, TABLE_FOOTER, TABLE_BODY, TABLE_ROW, TABLE_CELL,
    MAIN_REFERENCE, NORMAL_FLOW_REFERENCE, SPAN_REFERENCE, PAGE_NUMBER, FOOTNOTE, OTHER
  }

  /** Keys of the attribute table handed over with beginLayoutArea. */
  public enum LayoutAttributes
  {
    /** alternative text (String) */
    ALT,
    /** bounding box {llx, lly, urx, ury} (float[]) in points */
    BBOX,
    /** kind of foreign object (LA_ISFOType) */
    ISFOTYPE
  }

  /** Kind of content of an instream-foreign-object or external-graphic area. */
  public enum LA_ISFOType
  {
    /**
     * DVTXML is chart XML, drawn by drawChart.
     */
    Image, SVG, Flash, DVTXML
  }

  // fonts
  public abstract void registerTrueTypeFont(String family, int style, String fontpath, int idx);
  /**
   * The style holds the bold (1) and italic (2) bits, as PDFGenerator reads them.
   */
  public abstract void registerType1Font(String family, int style, String fontpath);
  public abstract boolean isRegistered(String family, int style);
  /**
   * PDFGenerator returns null when neither the family nor its fallback loads, so callers must
   * allow for null.
   */
  public abstract Font getFont(String family, int style, float size);

  // coordinates and text
  public abstract void setCoordinateSystem(int coordinateSystem);
  /**
   * The position of the next drawText, and the line start that newLine returns to.
   */
  public abstract void setTextPosition(float x, float y);
  public abstract void setFont(Font font);
  public abstract void drawText(String str);
  public abstract void setTextLineHeight(float lineheight);
  /**
   * Goes back to the x of the last setTextPosition, one setTextLineHeight further down the page.
   */
  public abstract void newLine();

  // pages
  public abstract void newPage(float width, float height);
  /**
   * A page of the same size as the one before.
   */
  public abstract void newPage();

  // graphics
  public abstract void drawSVG(float x, float y, float width, float height, String svg);
  public abstract void drawLine(float x0, float y0, float x1, float y1);
  public abstract void drawRect(float x, float y, float width, float height);
  public abstract void fillRect(float x, float y, float width, float height);
  /**
   * Uses the first numPoints entries of x and y; both arrays must hold at least that many.
   */
  public abstract void drawPath(float[] x, float[] y, int numPoints);
  public abstract void fillPath(float[] x, float[] y, int numPoints);
  /**
   * Fills with the even-odd rule, so overlapping parts of the path can leave holes.
   */
  public abstract void fillPathEO(float[] x, float[] y, int numPoints);
  public abstract void setGray(float level);
  /**
   * Components from 0 to 1; the int form takes 0 to 255.
   */
  public abstract void setColor(float r, float g, float b);
  public abstract void setColor(int r, int g, int b);
  public abstract void setLineWidth(float width);
  /**
   * Lengths of dashes and gaps in points, repeating from phase. An empty or null array gives a
   * solid line in PDFGenerator.
   */
  public abstract void setDashPattern(int[] dashpat, int phase);
  /**
   * Each startClip needs its endClip and each startRotation its endRotation, nested like brackets;
   * the ends undo the state the starts saved.
   */
  public abstract void startClip(float llx, float lly, float width, float height);
  public abstract void endClip();
  public abstract void startRotation(float angle, float centerX, float centerY,
                                     float moveX, float moveY);
  public abstract void endRotation();

  // document
  public abstract void open(String filepath) throws IOException;
  public abstract void open(OutputStream out);
  /**
   * Ends the last page and writes what is still pending.
   */
  public abstract void close();

  // images and embedded objects
  public abstract Image getImage(String uri);
  /**
   * An image from its encoded bytes rather than from a URI.
   */
  public abstract Image getImage(byte[] buffer);
  public abstract void drawImage(float x, float y, float width, float height, Image image);
  public abstract void drawFlash(float x, float y, float width, float height, byte[] flash);

  /**
   * Draws a chart given as chart XML: the chart renderer draws it as SVG (a gauge when its
   * root is a Gauge), which goes to drawSVG.
   */
  public void drawChart(float x, float y, float width, float height, String dvtXml)
  {
    try
    {
      // Any "<Gauge" in the XML selects the gauge renderer; everything else is drawn as a graph.
      DVTAbstract chart = DVTAbstract.create(dvtXml.indexOf("<Gauge") >= 0 ? "gauge" : "graph");
      // The chart renderer takes whole sizes. For example, a width of 100.6 becomes 101, while the
      // SVG is still scaled into the exact box.
      drawSVG(x, y, width, height, chart.draw(dvtXml, Math.round(width), Math.round(height),
                                              false, "svg", "pdf", getProperties(),
                                              Locale.getDefault()));
    }
    catch (Exception e)
    {
      // A failing chart is logged and left out, so the rest of the page is still laid out.
      Logger.log(e);
    }
  }

  // links and outlines
  public abstract void setLinkSrc(String linkID, float x, float y, float width, float height,
                                  int usePdfNamedDest);
  /**
   * The destination that setLinkSrc and newOutline refer to by linkID.
   */
  public abstract void setLinkDest(String linkID, float x, float y, int usePdfNamedDest);
  public abstract void setLinkURI(float x, float y, float width, float height, String uri);
  public abstract void newOutline(String thisID, String parentID, String text, int style,
                                  int color, String internalDest, String uriDest, int open,
                                  int usePdfNamedDest);

  // properties
  public abstract void initProperties();
  public abstract void setProperties(Properties props);
  public abstract Properties getProperties();
  public abstract void setLocale(String locale);

  /**
   * Tells that a layout area begins; attrs holds LayoutAttributes keys. Only generators that
   * tag their output use it.
   */
  public void beginLayoutArea(LayoutArea area, Properties attrs)
  {
  }

  /** Tells that the layout area last begun ends. */
  public void endLayoutArea(LayoutArea area)
  {
  }
}
