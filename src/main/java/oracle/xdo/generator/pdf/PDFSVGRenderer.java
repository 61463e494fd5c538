/*
 * One instance is created per PDFGenerator. render parses the SVG, builds Type 3 fonts from its
 * font elements, sets up the clip and the viewBox-to-box matrix, and then walks the element tree.
 * element dispatches on the local name and carries a Style that is copied and overridden at each
 * level. Each shape goes through paint, which either hands url() fills to shade or emits colour,
 * graphics state and painting operators. All operators accumulate in mOut, and byId searches the
 * document that render stored in mDoc. The generator supplies fonts, images, colour operators,
 * graphics states, shadings and object numbers.
 */
package oracle.xdo.generator.pdf;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.xdo.common.font.BaseFont;
import oracle.xdo.common.font.Font;
import oracle.xdo.common.font.Type3Font;
import oracle.xdo.common.log.Logger;
import oracle.xdo.svg.PDFType3SVGFont;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Turns an SVG document into PDF content operators for PDFGenerator.drawSVG: shapes, paths,
 * text, groups and transforms, solid colours with opacity, strokes with width, dashes, caps
 * and joins, linear and radial gradients as shadings (in their first stop's colour with
 * pdf-dvt-no-opacity-no-gradient-shading). Text in a font the document defines (SVG font) uses
 * a Type 3 font made from it; images (data URIs or URIs) are drawn stretched to their box.
 * Filters, masks and clip paths are left out.
 */
class PDFSVGRenderer
{
  /**
   * Named colours accepted by color, stored as a lower-case name mapped to six hex digits without
   * the '#'. Names not in this table fall through to the hex and rgb() parsing.
   */
  private static final HashMap<String, String> COLORS = new HashMap<String, String>();
  static {
    // The array holds pairs of a name followed by its hex value. The loop below steps by two, so
    // the array must keep an even length.
    String[] c = {"black", "000000", "white", "ffffff", "red", "ff0000", "green", "008000",
      "blue", "0000ff", "yellow", "ffff00", "gray", "808080", "grey", "808080", "silver", "c0c0c0",
      "maroon", "800000", "purple", "800080", "fuchsia", "ff00ff", "lime", "00ff00", "olive", "808000",
      "navy", "000080", "teal", "008080", "aqua", "00ffff", "orange", "ffa500",
      "lightgray", "d3d3d3", "lightgrey", "d3d3d3", "darkgray", "a9a9a9", "darkgrey", "a9a9a9"};
    for (int i = 0; i < c.length; i += 2)
      COLORS.put(c[i], c[i + 1]);
  }

  private PDFGenerator mGen;
  /**
   * The document being rendered; render sets it and byId searches it.
   */
  private Document mDoc;
  /**
   * Collects every content operator; render returns its text.
   */
  private StringBuffer mOut = new StringBuffer(4096);
  /** Type 3 fonts made from the SVG fonts of the document, by family name */
  private HashMap<String, Type3Font> mSVGFonts = new HashMap<String, Type3Font>();

  /** The painting properties an element inherits. */
  private static class Style implements Cloneable
  {
    /**
     * These are the defaults the root starts from: black fill, no stroke, width 1, full opacity,
     * and 16-unit Helvetica.
     */
    String fill = "black";
    String stroke = "none";
    float strokeWidth = 1f;
    /**
     * opacity already holds the product of all ancestors' opacity values (see style), while
     * fillOpacity and strokeOpacity are the element's own.
     */
    float opacity = 1f;
    float fillOpacity = 1f;
    float strokeOpacity = 1f;
    String fillRule = "nonzero";
    float fontSize = 16f;
    String fontFamily = "Helvetica";
    boolean bold;
    boolean italic;
    String textAnchor = "start";
    String dashArray = "none";
    String lineCap = "butt";
    String lineJoin = "miter";

    /**
     * A field-by-field copy. All fields are primitives or immutable strings, so changes to the
     * copy never reach the parent.
     */
    Style copy()
    {
      try {
        return (Style) clone();
      } catch (CloneNotSupportedException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  PDFSVGRenderer(PDFGenerator gen)
  {
    mGen = gen;
  }

  /**
   * The content operators that draw the SVG into the box with PDF lower left corner llx, lly,
   * scaled to fit (keeping its aspect ratio, centred) and clipped to the box.
   */
  String render(String svg, float llx, float lly, float width, float height) throws Exception
  {
    // The parser is namespace aware so that getLocalName works for prefixed SVG. The three
    // features stop it from loading an external DTD or reading external entities.
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    f.setFeature("http://xml.org/sax/features/external-general-entities", false);
    f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    DocumentBuilder b = f.newDocumentBuilder();
    mDoc = b.parse(new ByteArrayInputStream(svg.getBytes("UTF-8")));
    Element root = mDoc.getDocumentElement();
    // Every font element anywhere in the document becomes a Type 3 font, keyed by its font name,
    // before any drawing happens. Text can therefore use a font defined after it, and a later font
    // with the same name replaces an earlier one.
    NodeList fonts = mDoc.getElementsByTagNameNS("*", "font");
    for (int i = 0; i < fonts.getLength(); i++) {
      PDFType3SVGFont metrics = new PDFType3SVGFont((Element) fonts.item(i));
      try {
        mSVGFonts.put(metrics.getFontName(), new Type3Font(metrics));
      } catch (java.io.IOException e) {
        // more glyphs than one Type 3 font holds: the text falls back to a regular font
        Logger.log(e);
      }
    }

    // Without a four-number viewBox, the width and height attributes are used instead. Each falls
    // back to the box size when it is missing, a percentage, or unparseable.
    float[] vb = numbers(root.getAttribute("viewBox"));
    if (vb.length != 4) {
      float w = length(root.getAttribute("width"), width);
      float h = length(root.getAttribute("height"), height);
      vb = new float[] {0, 0, w, h};
    }
    // Example: a viewBox of 0 0 200 100 in a 100 by 100 box gives scale 0.5, tx 0 and ty 25. The
    // matrix below is then 0.5 0 0 -0.5 llx lly+75, so SVG y 0 lands at lly+75 and y 100 at
    // lly+25.
    float scale = Math.min(width / vb[2], height / vb[3]);
    float tx = (width - vb[2] * scale) / 2, ty = (height - vb[3] * scale) / 2;
    // The clip rectangle is set before the scaling matrix, so it is in page units and cuts off
    // whatever part of the drawing falls outside the box.
    mOut.append("q ").append(f(llx)).append(' ').append(f(lly)).append(' ').append(f(width))
      .append(' ').append(f(height)).append(" re W n\n");
    // SVG user space has y downwards from the top of the box
    mOut.append(f(scale)).append(" 0 0 ").append(f(-scale)).append(' ')
      .append(f(llx + tx - scale * vb[0])).append(' ')
      .append(f(lly + height - ty + scale * vb[1])).append(" cm\n");
    // The root's own attributes are applied to the defaults here, and children then walks the
    // root's element children. The root itself goes through style but not through element.
    children(root, style(root, new Style()));
    // Balances the q opened together with the clip.
    mOut.append("Q");
    return mOut.toString();
  }

  private void children(Element e, Style style) throws Exception
  {
    // Only element children are drawn, in document order, so later siblings paint over earlier
    // ones. Text and comments directly inside a container are skipped.
    NodeList nl = e.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++) {
      if (nl.item(i) instanceof Element)
        element((Element) nl.item(i), style);
    }
  }

  private void element(Element e, Style parent) throws Exception
  {
    // Uses the local name when the parser supplies one, otherwise the full node name.
    String name = e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
    // Definition-only elements draw nothing here. Gradients are read through byId by paint and
    // color, and fonts were already collected by render.
    if (name.equals("defs") || name.equals("font") || name.equals("title") || name.equals("desc") || name.equals("metadata")
        || name.endsWith("Gradient") || name.equals("clipPath") || name.equals("style"))
      return;
    // The style is computed before the display check. However, display and visibility are read
    // from this element alone through attr, so they are not inherited through Style.
    Style s = style(e, parent);
    if ("none".equals(attr(e, "display")) || "hidden".equals(attr(e, "visibility")))
      return;
    String transform = e.getAttribute("transform");
    // A q/Q pair is needed when this element changes the matrix, so the change ends with the
    // element and does not reach its siblings. svg and use always translate by their x and y.
    boolean saved = transform.length() > 0 || name.equals("svg") || name.equals("use");
    if (saved) {
      mOut.append("q\n");
      if (transform.length() > 0)
        transform(transform);
    }
    if (name.equals("g")) {
      children(e, s);
    } else if (name.equals("svg")) {
      // A nested svg is only shifted by its x and y; its own viewBox and size are not applied.
      mOut.append("1 0 0 1 ").append(f(num(e, "x"))).append(' ').append(f(num(e, "y"))).append(" cm\n");
      children(e, s);
    } else if (name.equals("use")) {
      // The href in the xlink namespace is tried first, then a plain href attribute.
      String href = e.getAttributeNS("http://www.w3.org/1999/xlink", "href");
      if (href.length() == 0)
        href = e.getAttribute("href");
      // Only local references of the form #id are followed. The referenced element is drawn after
      // the x, y shift, with the use element's style as its parent.
      Element ref = href.startsWith("#") ? byId(href.substring(1)) : null;
      mOut.append("1 0 0 1 ").append(f(num(e, "x"))).append(' ').append(f(num(e, "y"))).append(" cm\n");
      if (ref != null)
        element(ref, s);
    } else if (name.equals("rect")) {
      float x = num(e, "x"), y = num(e, "y"), w = num(e, "width"), h = num(e, "height");
      // A zero or negative width or height draws nothing. The rx and ry corner radii are not read.
      if (w > 0 && h > 0)
        paint(f(x) + " " + f(y) + " " + f(w) + " " + f(h) + " re\n", s);
    } else if (name.equals("circle")) {
      float r = num(e, "r");
      if (r > 0)
        paint(ellipse(num(e, "cx"), num(e, "cy"), r, r), s);
    } else if (name.equals("ellipse")) {
      float rx = num(e, "rx"), ry = num(e, "ry");
      if (rx > 0 && ry > 0)
        paint(ellipse(num(e, "cx"), num(e, "cy"), rx, ry), s);
    } else if (name.equals("line")) {
      // A line has no area, so its fill is forced to none on a copy and only the stroke is
      // painted. With stroke none, paint emits nothing.
      Style ls = s.copy();
      ls.fill = "none";
      paint(f(num(e, "x1")) + " " + f(num(e, "y1")) + " m " + f(num(e, "x2")) + " "
            + f(num(e, "y2")) + " l\n", ls);
    } else if (name.equals("polyline") || name.equals("polygon")) {
      float[] p = numbers(e.getAttribute("points"));
      // At least two points are needed. The first pair starts with m and the rest continue with l,
      // and an odd trailing number is dropped by the i + 1 test. Example: 0,0 10,0 10,10 gives 0 0
      // m, 10 0 l, 10 10 l.
      if (p.length >= 4) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i + 1 < p.length; i += 2)
          sb.append(f(p[i])).append(' ').append(f(p[i + 1])).append(i == 0 ? " m\n" : " l\n");
        // Only polygon closes the subpath, so its stroke joins back to the first point.
        if (name.equals("polygon"))
          sb.append("h\n");
        paint(sb.toString(), s);
      }
    } else if (name.equals("path")) {
      String d = e.getAttribute("d");
      // The path data is turned into PDF path operators by PDFType3SVGFont.pathToPDF.
      if (d.length() > 0)
        paint(PDFType3SVGFont.pathToPDF(d), s);
    } else if (name.equals("text")) {
      text(e, s);
    } else if (name.equals("image")) {
      image(e);
    }
    // Closes the q opened above, after the children are drawn, so the transform applies to the
    // whole subtree.
    if (saved)
      mOut.append("Q\n");
  }

  // an image given as a data URI or by URI, scaled into its box
  private void image(Element e)
  {
    String href = e.getAttributeNS("http://www.w3.org/1999/xlink", "href");
    if (href.length() == 0)
      href = e.getAttribute("href");
    float w = num(e, "width"), h = num(e, "height");
    // Images with no reference or without a positive size are skipped.
    if (href.length() == 0 || w <= 0 || h <= 0)
      return;
    oracle.xdo.generator.Image img;
    if (href.startsWith("data:")) {
      int comma = href.indexOf(',');
      // Only base64 data URIs are read: the part before the comma must end with ;base64. The rest
      // is decoded by the MIME decoder, which ignores line breaks inside the data.
      if (comma < 0 || !href.substring(0, comma).endsWith(";base64"))
        return;
      img = mGen.getImage(java.util.Base64.getMimeDecoder().decode(href.substring(comma + 1)));
    } else {
      img = mGen.getImage(href);
    }
    // Anything getImage returns that is not an ImageReference, including null, draws nothing.
    if (!(img instanceof ImageReference))
      return;
    // Example: x 5, y 10, width 20 and height 30 give the matrix 20 0 0 -30 5 40, which puts the
    // image's top row at y 10 and its bottom at y 40.
    ImageReference ref = (ImageReference) img;
    // The image is registered with the generator before its name is used with Do.
    mGen.addImageResource(ref);
    // image space has y upwards; the user space here has it downwards
    mOut.append("q ").append(f(w)).append(" 0 0 ").append(f(-h)).append(' ').append(f(num(e, "x")))
      .append(' ').append(f(num(e, "y") + h)).append(" cm ").append(ref.getName()).append(" Do Q\n");
  }

  private Element byId(String id)
  {
    // A linear scan of every element in document order. The first element with the id wins, and
    // each call scans the document again.
    NodeList nl = mDoc.getElementsByTagNameNS("*", "*");
    for (int i = 0; i < nl.getLength(); i++) {
      Element el = (Element) nl.item(i);
      if (id.equals(el.getAttribute("id")))
        return el;
    }
    return null;
  }

  // fills and strokes a path as the style says
  private void paint(String path, Style s)
  {
    // A url() fill goes to shade only when the generator allows gradient shading. The text inside
    // the parentheses is trimmed and a leading # is removed.
    if (s.fill.startsWith("url(") && !mGen.noGradientShading()) {
      Element grad = byId(s.fill.substring(4, s.fill.indexOf(')')).trim().replaceFirst("^#", ""));
      // When the shading is drawn, the fill is done, and the recursion with fill none adds only
      // the stroke on top. If the gradient is missing or has no stops, color below turns the url()
      // into the first stop's colour or the fallback paint.
      if (grad != null && shade(path, grad, s)) {
        Style rest = s.copy();
        rest.fill = "none";
        paint(path, rest);
        return;
      }
    }
    float[] fill = color(s.fill);
    // A zero or negative stroke width means no stroke, whatever the stroke paint is.
    float[] stroke = s.strokeWidth > 0 ? color(s.stroke) : null;
    if (fill == null && stroke == null)
      return;
    mOut.append("q\n");
    // Element opacity multiplies the fill and stroke opacities separately, and a graphics state is
    // created only when either result is below 1. Example: opacity 0.5 with fill-opacity 0.5 gives
    // fill alpha 0.25 and stroke alpha 0.5.
    float fo = s.opacity * s.fillOpacity, so = s.opacity * s.strokeOpacity;
    if (fo < 1f || so < 1f)
      mOut.append('/').append(mGen.createGraphState(so, fo)).append(" gs\n");
    if (fill != null)
      mOut.append(mGen.colorOps(fill[0], fill[1], fill[2], true)).append('\n');
    if (stroke != null) {
      // Sets stroke colour, width, cap and join. round maps to 1, square or bevel to 2, and any
      // other name to 0, which is butt or miter.
      mOut.append(mGen.colorOps(stroke[0], stroke[1], stroke[2], false))
        .append(' ').append(f(s.strokeWidth)).append(" w ")
        .append(s.lineCap.equals("round") ? 1 : s.lineCap.equals("square") ? 2 : 0).append(" J ")
        .append(s.lineJoin.equals("round") ? 1 : s.lineJoin.equals("bevel") ? 2 : 0).append(" j\n");
      // A dashArray of none or empty gives no numbers and so no d operator; otherwise the dash
      // starts at phase 0.
      float[] dash = numbers(s.dashArray);
      if (dash.length > 0) {
        mOut.append('[');
        for (int i = 0; i < dash.length; i++)
          mOut.append(i > 0 ? " " : "").append(f(dash[i]));
        mOut.append("] 0 d\n");
      }
    }
    mOut.append(path);
    // Emits one painting operator: B fills and strokes, f fills and S strokes, with the starred
    // forms for the even-odd rule. S is reached only with fill null, since the case where both are
    // null returned earlier.
    boolean eo = s.fillRule.equals("evenodd");
    if (fill != null && stroke != null)
      mOut.append(eo ? "B*" : "B");
    else if (fill != null)
      mOut.append(eo ? "f*" : "f");
    else
      mOut.append("S");
    // Q restores colour, width, dash and graphics state, so none of them leak to the next shape.
    mOut.append("\nQ\n");
  }

  /**
   * Fills a path with a linear or radial gradient: a shading clipped to the path.
   * @return false if the gradient has no stops
   */
  private boolean shade(String path, Element grad, Style s)
  {
    // The stops are all stop descendants of the gradient element; href links between gradients are
    // not followed.
    NodeList nl = grad.getElementsByTagNameNS("*", "stop");
    int n = nl.getLength();
    if (n == 0)
      return false;
    float[] offsets = new float[n];
    float[][] colors = new float[n][];
    for (int i = 0; i < n; i++) {
      Element stop = (Element) nl.item(i);
      // Offsets are capped at 1 and never fall below the previous stop's offset (or 0 for the
      // first), so they never decrease. Example: offsets 0.2, 0.1 and 1.5 become 0.2, 0.2 and 1.
      offsets[i] = Math.max(i > 0 ? offsets[i - 1] : 0f, Math.min(1f, frac(stop, "offset", 0f)));
      String c = attr(stop, "stop-color");
      // A missing stop colour is black, and a colour that gives null, such as none, becomes black
      // too.
      colors[i] = color(c == null ? "black" : c);
      if (colors[i] == null)
        colors[i] = new float[] {0, 0, 0};
    }
    // the shading runs from the first stop to the last (and keeps their colours beyond);
    // one interpolation per pair of stops, joined by a stitching function
    float lo = offsets[0], hi = Math.max(offsets[n - 1], lo + 1e-3f);
    // Every function runs over 0..1. lo and hi are kept at least 0.001 apart, so hi - lo below is
    // never zero.
    float[] domain = {0f, 1f};
    PDFFunction[] functions;
    PDFFunction func;
    // One or two stops need a single interpolation from the first to the last colour; a single
    // stop interpolates its colour to itself.
    if (n <= 2) {
      func = new PDFExpInterpolationFunction(mGen.getNewObjNo(), 0, domain, null, colors[0],
                                             colors[n - 1], 1f);
      functions = new PDFFunction[] {func};
    } else {
      // With n stops, functions holds n - 1 interpolations plus the stitching function in its last
      // slot, and the whole array goes to addShading. Example: stops at 0, 0.5 and 1 give two
      // interpolations, bounds {0.5} and encode {0 1 0 1}, so each piece maps its subrange back to
      // 0..1.
      functions = new PDFFunction[n];
      float[] bounds = new float[n - 2];
      float[] encode = new float[2 * (n - 1)];
      for (int i = 0; i < n - 1; i++) {
        functions[i] = new PDFExpInterpolationFunction(mGen.getNewObjNo(), 0, domain, null,
                                                       colors[i], colors[i + 1], 1f);
        // Inner stops become the stitching bounds, rescaled from lo..hi to 0..1. For example, lo
        // 0.2, hi 1 and a stop at 0.6 give a bound of 0.5.
        if (i > 0)
          bounds[i - 1] = (offsets[i] - lo) / (hi - lo);
        encode[2 * i + 1] = 1f;
      }
      // The stitching function takes only the n - 1 interpolations, not itself.
      PDFObject[] parts = new PDFObject[n - 1];
      System.arraycopy(functions, 0, parts, 0, n - 1);
      func = new PDFStitchingFunction(mGen.getNewObjNo(), 0, domain, null, parts, bounds, encode);
      functions[n - 1] = func;
    }

    // Any gradientUnits other than userSpaceOnUse, including none, means the coordinates are
    // fractions of the shape's bounding box.
    boolean box = !"userSpaceOnUse".equals(grad.getAttribute("gradientUnits"));
    PDFShading shading;
    if ("radialGradient".equals(grad.getLocalName())) {
      // The radial defaults are a centre and radius of 0.5, with the focus at the centre unless fx
      // or fy is given.
      float cx = frac(grad, "cx", 0.5f), cy = frac(grad, "cy", 0.5f), r = frac(grad, "r", 0.5f);
      float fx = frac(grad, "fx", cx), fy = frac(grad, "fy", cy);
      // The shading runs from the circle at fraction lo to the one at hi, along the way from the
      // focus at radius 0 to the outer circle at radius r. Example: lo 0, hi 1, cx and cy 0.5, r
      // 0.5 and no focus give 0.5 0.5 0 to 0.5 0.5 0.5.
      shading = new PDFRadialShading(mGen.getNewObjNo(), 0, func, domain,
        new float[] {fx + (cx - fx) * lo, fy + (cy - fy) * lo, r * lo,
                     fx + (cx - fx) * hi, fy + (cy - fy) * hi, r * hi},
        new boolean[] {true, true});
    } else {
      // The linear defaults run from 0,0 to 1,0, across the box from left to right. The axis is
      // cut down to the lo..hi part of that line.
      float x1 = frac(grad, "x1", 0f), y1 = frac(grad, "y1", 0f);
      float x2 = frac(grad, "x2", 1f), y2 = frac(grad, "y2", 0f);
      shading = new PDFAxialShading(mGen.getNewObjNo(), 0, func, domain,
        new float[] {x1 + (x2 - x1) * lo, y1 + (y2 - y1) * lo, x1 + (x2 - x1) * hi, y1 + (y2 - y1) * hi},
        new boolean[] {true, true});
    }
    // addShading takes the shading with its functions and returns the resource name used by sh.
    String name = mGen.addShading(shading, functions);
    mOut.append("q\n");
    float fo = s.opacity * s.fillOpacity;
    // Only the fill is drawn here, so the stroke alpha stays at 1.
    if (fo < 1f)
      mOut.append('/').append(mGen.createGraphState(1f, fo)).append(" gs\n");
    // The path becomes the clip (W, or W* for evenodd) and n ends it unpainted, so sh paints only
    // inside the shape.
    mOut.append(path).append(s.fillRule.equals("evenodd") ? "W* n\n" : "W n\n");
    if (box) {
      // gradient coordinates are fractions of the shape's bounding box
      float[] b = bounds(path);
      // Maps the unit square onto the box. For example, the path 10 20 30 40 re gives bounds 10 20
      // 40 60 and the matrix 30 0 0 40 10 20.
      mOut.append(f(b[2] - b[0])).append(" 0 0 ").append(f(b[3] - b[1])).append(' ')
        .append(f(b[0])).append(' ').append(f(b[1])).append(" cm\n");
    }
    // gradientTransform is applied after the box matrix, so it acts in gradient units.
    String t = grad.getAttribute("gradientTransform");
    if (t.length() > 0)
      transform(t);
    // sh fills the whole clipped area, and Q ends both the clip and the matrices.
    mOut.append(name).append(" sh\nQ\n");
    return true;
  }

  // a gradient coordinate: a number or a percentage
  private static float frac(Element e, String name, float dflt)
  {
    // Percentages are divided by 100, with the default scaled to match; plain numbers pass through
    // length. For example, 50% gives 0.5, and 0.25 stays 0.25.
    String v = e.getAttribute(name).trim();
    if (v.endsWith("%"))
      return length(v.substring(0, v.length() - 1), dflt * 100) / 100f;
    return length(v, dflt);
  }

  // the bounding box {minx, miny, maxx, maxy} of path operators (control points included)
  private static float[] bounds(String path)
  {
    // The box starts inverted, so the first point sets every side.
    float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
    java.util.ArrayList<Float> nums = new java.util.ArrayList<Float>();
    StringTokenizer st = new StringTokenizer(path);
    while (st.hasMoreTokens()) {
      String tok = st.nextToken();
      char c = tok.charAt(0);
      // A token starting with a digit, minus sign or dot is a number. Any other token is an
      // operator that uses the numbers collected since the previous operator.
      if (Character.isDigit(c) || c == '-' || c == '.') {
        nums.add(Float.valueOf(tok));
        continue;
      }
      // re takes x, y, width and height, so its far corner is added. Every other operator's
      // numbers are read as x, y pairs, which puts curve control points in the box too.
      if (tok.equals("re") && nums.size() >= 4) {
        float x = nums.get(0), y = nums.get(1);
        include(b, x, y);
        include(b, x + nums.get(2), y + nums.get(3));
      } else {
        for (int i = 0; i + 1 < nums.size(); i += 2)
          include(b, nums.get(i), nums.get(i + 1));
      }
      nums.clear();
    }
    // If there are no coordinates at all, the unit square is returned.
    if (b[0] > b[2])
      return new float[] {0, 0, 1, 1};
    // A zero-width or zero-height box is widened by 0.001, so the box matrix in shade does not
    // collapse.
    b[2] = Math.max(b[2], b[0] + 1e-3f);
    b[3] = Math.max(b[3], b[1] + 1e-3f);
    return b;
  }

  private static void include(float[] b, float x, float y)
  {
    b[0] = Math.min(b[0], x);
    b[1] = Math.min(b[1], y);
    b[2] = Math.max(b[2], x);
    b[3] = Math.max(b[3], y);
  }

  private void text(Element e, Style s) throws Exception
  {
    // x and y track the pen position, and each run adds its width to x so the next run follows it.
    float x = num(e, "x"), y = num(e, "y");
    NodeList nl = e.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++) {
      Node n = nl.item(i);
      if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
        x += drawString(n.getNodeValue(), x, y, s);
      } else if (n instanceof Element && "tspan".equals(((Element) n).getLocalName())) {
        Element t = (Element) n;
        Style ts = style(t, s);
        // A tspan with its own x or y jumps there, and dx and dy then shift relative to that
        // position. The text of the tspan, including any nested elements, is drawn as one run in
        // the tspan's style.
        if (t.getAttribute("x").length() > 0)
          x = num(t, "x");
        if (t.getAttribute("y").length() > 0)
          y = num(t, "y");
        x += num(t, "dx");
        y += num(t, "dy");
        x += drawString(t.getTextContent(), x, y, ts);
      }
    }
  }

  // draws a run of text with its baseline start at x, y; returns its advance
  private float drawString(String str, float x, float y, Style s)
  {
    // Whitespace runs collapse to single spaces. A run that is only whitespace returns 0 and draws
    // nothing.
    str = str.replaceAll("\\s+", " ");
    if (str.trim().length() == 0)
      return 0;
    float[] fill = color(s.fill);
    // A font defined in the SVG takes priority by family name. Otherwise the generator is asked
    // for the family, with style bit 1 for bold and 2 for italic.
    BaseFont bf = mSVGFonts.get(s.fontFamily);
    if (bf == null) {
      Font font = mGen.getFont(s.fontFamily, (s.bold ? 1 : 0) | (s.italic ? 2 : 0), s.fontSize);
      bf = font == null ? null : font.getBaseFont();
    }
    // Without a font, or with a fill of none, nothing is drawn and the pen does not move.
    if (bf == null || fill == null)
      return 0;
    // The width sets the anchor: middle moves the start back by half the width and end by all of
    // it. Example: width 40 at x 100 starts at 80 for middle and at 60 for end.
    float w = bf.getWidth(str, s.fontSize);
    if (s.textAnchor.equals("middle"))
      x -= w / 2;
    else if (s.textAnchor.equals("end"))
      x -= w;
    PDFFont pf = mGen.getPDFFont(bf);
    mOut.append("q\n");
    float fo = s.opacity * s.fillOpacity;
    // Text uses only the fill opacity; text strokes are not drawn.
    if (fo < 1f)
      mOut.append('/').append(mGen.createGraphState(1f, fo)).append(" gs\n");
    mOut.append(mGen.colorOps(fill[0], fill[1], fill[2], true)).append('\n');
    // the text matrix turns the glyphs upright again in the y-down user space
    mOut.append("BT ").append(pf.getFontDisplayName()).append(' ').append(f(s.fontSize))
      .append(" Tf 1 0 0 -1 ").append(f(x)).append(' ').append(f(y)).append(" Tm ")
      .append(mGen.encodeText(bf, str)).append(" Tj ET\nQ\n");
    return w;
  }

  // the style of an element from its presentation attributes and style attribute
  private Style style(Element e, Style parent)
  {
    // Starts from a copy of the parent, so any property the element does not set is inherited.
    Style s = parent.copy();
    String fill = attr(e, "fill");
    if (fill != null)
      s.fill = fill;
    String stroke = attr(e, "stroke");
    if (stroke != null)
      s.stroke = stroke;
    String v;
    if ((v = attr(e, "stroke-width")) != null)
      s.strokeWidth = length(v, s.strokeWidth);
    // opacity multiplies the parent's value, so nested groups compound: 0.5 inside 0.5 gives 0.25.
    // The fill and stroke opacities replace the parent's value rather than multiply it.
    if ((v = attr(e, "opacity")) != null)
      s.opacity = parent.opacity * length(v, 1f);
    if ((v = attr(e, "fill-opacity")) != null)
      s.fillOpacity = length(v, 1f);
    if ((v = attr(e, "stroke-opacity")) != null)
      s.strokeOpacity = length(v, 1f);
    if ((v = attr(e, "fill-rule")) != null)
      s.fillRule = v;
    if ((v = attr(e, "font-size")) != null)
      s.fontSize = length(v, s.fontSize);
    // Only the first family in a list is used, with quotes removed; for example, 'Arial Black',
    // sans-serif becomes Arial Black.
    if ((v = attr(e, "font-family")) != null)
      s.fontFamily = v.split(",")[0].replace("'", "").replace("\"", "").trim();
    // Bold is set for bold, bolder, or a numeric weight of 600 or more. Any other value, such as
    // normal or 400, clears it.
    if ((v = attr(e, "font-weight")) != null)
      s.bold = v.equals("bold") || v.equals("bolder") || (v.matches("\\d+") && Integer.parseInt(v) >= 600);
    if ((v = attr(e, "font-style")) != null)
      s.italic = v.equals("italic") || v.equals("oblique");
    if ((v = attr(e, "text-anchor")) != null)
      s.textAnchor = v;
    if ((v = attr(e, "stroke-dasharray")) != null)
      s.dashArray = v;
    if ((v = attr(e, "stroke-linecap")) != null)
      s.lineCap = v;
    if ((v = attr(e, "stroke-linejoin")) != null)
      s.lineJoin = v;
    return s;
  }

  // a property from the style attribute, else the presentation attribute, null if neither
  private static String attr(Element e, String name)
  {
    // A declaration in the style attribute takes priority over the attribute of the same name, and
    // the first matching declaration is used. Example: style fill:red together with fill blue
    // gives red.
    String style = e.getAttribute("style");
    if (style.length() > 0) {
      StringTokenizer st = new StringTokenizer(style, ";");
      while (st.hasMoreTokens()) {
        String decl = st.nextToken();
        int c = decl.indexOf(':');
        // c > 0 skips declarations with nothing before the colon.
        if (c > 0 && decl.substring(0, c).trim().equals(name))
          return decl.substring(c + 1).trim();
      }
    }
    return e.hasAttribute(name) ? e.getAttribute(name).trim() : null;
  }

  // r, g, b in 0..1 of a paint, null for none
  private float[] color(String paint)
  {
    // none and transparent mean no paint; callers treat null as nothing to fill or stroke.
    if (paint == null || paint.equals("none") || paint.equals("transparent"))
      return null;
    paint = paint.trim();
    if (paint.startsWith("url(")) {
      int end = paint.indexOf(')');
      String id = paint.substring(4, end).trim();
      // Outside shading, a url() paint gives the first stop's colour. If the gradient is missing
      // or has no stops, the paint after the closing parenthesis is used as a fallback, or null if
      // there is none.
      Element grad = id.startsWith("#") ? byId(id.substring(1)) : null;
      if (grad != null) {
        NodeList stops = grad.getElementsByTagNameNS("*", "stop");
        if (stops.getLength() > 0) {
          String c = attr((Element) stops.item(0), "stop-color");
          return color(c == null ? "black" : c);
        }
      }
      String fallback = paint.substring(end + 1).trim();
      return fallback.length() > 0 ? color(fallback) : null;
    }
    String p = paint.toLowerCase();
    // Named colours are rewritten as #hex before parsing. A name missing from the table matches
    // neither form below and is drawn black without a log entry.
    if (COLORS.containsKey(p))
      p = "#" + COLORS.get(p);
    try {
      if (p.startsWith("#")) {
        String hex = p.substring(1);
        // Three hex digits are doubled: #f80 becomes ff8800, which gives 1, 0.533 and 0.
        if (hex.length() == 3)
          hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
        int rgb = Integer.parseInt(hex, 16);
        return new float[] {((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f};
      }
      if (p.startsWith("rgb(")) {
        String[] parts = p.substring(4, p.indexOf(')')).split(",");
        float[] c = new float[3];
        for (int i = 0; i < 3; i++) {
          String t = parts[i].trim();
          // Each rgb() part is either a percentage divided by 100 or a number divided by 255; for
          // example, rgb(255, 50%, 0) gives 1, 0.5 and 0.
          c[i] = t.endsWith("%") ? Float.parseFloat(t.substring(0, t.length() - 1)) / 100f
            : Float.parseFloat(t) / 255f;
        }
        return c;
      }
    } catch (RuntimeException ex) {
      Logger.log("Unknown SVG colour " + paint, Logger.STATEMENT);
    }
    // Any paint that does not parse to a colour is drawn black.
    return new float[] {0, 0, 0};
  }

  private void transform(String t)
  {
    // Reads successive name(args) items. Each name is the text since the previous closing
    // parenthesis with commas dropped, so separators between items are allowed.
    int pos = 0;
    while (true) {
      int open = t.indexOf('(', pos);
      if (open < 0)
        return;
      int close = t.indexOf(')', open);
      String fn = t.substring(pos, open).replace(",", " ").trim();
      float[] a = numbers(t.substring(open + 1, close));
      pos = close + 1;
      double[] m = null;
      if (fn.equals("matrix") && a.length == 6) {
        m = new double[] {a[0], a[1], a[2], a[3], a[4], a[5]};
      } else if (fn.equals("translate") && a.length >= 1) {
        m = new double[] {1, 0, 0, 1, a[0], a.length > 1 ? a[1] : 0};
      } else if (fn.equals("scale") && a.length >= 1) {
        m = new double[] {a[0], 0, 0, a.length > 1 ? a[1] : a[0], 0, 0};
      } else if (fn.equals("rotate") && a.length >= 1) {
        double r = Math.toRadians(a[0]), c = Math.cos(r), s = Math.sin(r);
        double cx = a.length == 3 ? a[1] : 0, cy = a.length == 3 ? a[2] : 0;
        // Rotates about cx, cy by moving to the centre, rotating and moving back. Example:
        // rotate(90 10 0) gives 0 1 -1 0 10 -10, which leaves the point 10,0 in place.
        m = new double[] {c, s, -s, c, cx - c * cx + s * cy, cy - s * cx - c * cy};
      } else if (fn.equals("skewX") && a.length == 1) {
        m = new double[] {1, 0, Math.tan(Math.toRadians(a[0])), 1, 0, 0};
      } else if (fn.equals("skewY") && a.length == 1) {
        m = new double[] {1, Math.tan(Math.toRadians(a[0])), 0, 1, 0, 0};
      }
      // Each known function becomes its own cm in written order, which in PDF applies the
      // rightmost function to points first, as SVG does. Unknown names and wrong argument counts
      // are skipped.
      if (m != null) {
        for (int i = 0; i < 6; i++)
          mOut.append(f((float) m[i])).append(i < 5 ? " " : " cm\n");
      }
    }
  }

  private static String ellipse(float cx, float cy, float rx, float ry)
  {
    // 0.5523 is the usual factor for placing cubic Bézier control points so that four curves, one
    // per quadrant, approximate the ellipse. The path starts and ends at cx + rx, cy.
    float k = 0.5523f, kx = rx * k, ky = ry * k;
    return f(cx + rx) + " " + f(cy) + " m\n"
      + f(cx + rx) + " " + f(cy + ky) + " " + f(cx + kx) + " " + f(cy + ry) + " " + f(cx) + " " + f(cy + ry) + " c\n"
      + f(cx - kx) + " " + f(cy + ry) + " " + f(cx - rx) + " " + f(cy + ky) + " " + f(cx - rx) + " " + f(cy) + " c\n"
      + f(cx - rx) + " " + f(cy - ky) + " " + f(cx - kx) + " " + f(cy - ry) + " " + f(cx) + " " + f(cy - ry) + " c\n"
      + f(cx + kx) + " " + f(cy - ry) + " " + f(cx + rx) + " " + f(cy - ky) + " " + f(cx + rx) + " " + f(cy) + " c\nh\n";
  }

  private static float num(Element e, String name)
  {
    // A missing or unparseable attribute counts as 0.
    return length(e.getAttribute(name), 0f);
  }

  // a number with an optional unit (px and pt taken as user units, % of nothing as 0)
  private static float length(String v, float dflt)
  {
    if (v == null)
      return dflt;
    v = v.trim();
    if (v.length() == 0 || v.endsWith("%"))
      return dflt;
    int end = v.length();
    // Any trailing letters are dropped, so 12.5px gives 12.5 and 2em gives 2, with no scaling by
    // font size.
    while (end > 0 && Character.isLetter(v.charAt(end - 1)))
      end--;
    try {
      return Float.parseFloat(v.substring(0, end));
    } catch (NumberFormatException ex) {
      return dflt;
    }
  }

  private static float[] numbers(String list)
  {
    if (list == null || list.trim().length() == 0 || list.trim().equals("none"))
      return new float[0];
    // Splits on runs of blanks and commas; for example, 10,20 30 gives 10, 20 and 30, and an item
    // that does not parse becomes 0.
    String[] parts = list.trim().split("[\\s,]+");
    float[] r = new float[parts.length];
    for (int i = 0; i < parts.length; i++)
      r[i] = length(parts[i], 0f);
    return r;
  }

  private static String f(float v)
  {
    // Whole numbers print without a decimal point. Other values round half up to three places with
    // trailing zeros removed, so 0.1f gives 0.1 and one third gives 0.333.
    if (v == (int) v)
      return String.valueOf((int) v);
    return new java.math.BigDecimal(v).setScale(3, java.math.RoundingMode.HALF_UP)
      .stripTrailingZeros().toPlainString();
  }
}
