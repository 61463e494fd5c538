/*
 * Converts a Paragraph into one text:p element appended to a temporary output stream. render turns
 * alignment, direction, margins, spacing, background and page status into paragraph properties and
 * registers them with the StyleManager. It then walks the chunks in order: text goes into spans
 * with their own registered text styles, links become text:a, destinations become bookmarks and
 * images become inline frames. Images are written straight into the zip and listed in the manifest
 * as soon as they are met, and an image URI met again reuses its stored path. ListRender shares
 * this renderer for list item bodies and label images.
 */
package oracle.xdo.flowgenerator.odt;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.ZipEntry;

import oracle.xdo.common.image.ImageReader;
import oracle.xdo.common.io.TmpOutputStream;
import oracle.xdo.common.log.Logger;
import oracle.xdo.flowgenerator.Font;
import oracle.xdo.flowgenerator.Paragraph;
import oracle.xdo.flowgenerator.chunks.Chunk;
import oracle.xdo.flowgenerator.chunks.Comment;
import oracle.xdo.flowgenerator.chunks.Image;
import oracle.xdo.flowgenerator.chunks.LinkDest;
import oracle.xdo.flowgenerator.chunks.LinkSrc;
import oracle.xdo.flowgenerator.chunks.LinkURI;
import oracle.xdo.flowgenerator.chunks.PageNumber;
import oracle.xdo.flowgenerator.chunks.Text;
import oracle.xdo.flowgenerator.chunks.TotalNumberOfPages;
import oracle.xdo.generator.util.XMLEscape;
import oracle.xdo.generator.util.ZIPWriter;

/**
 * Writes paragraphs as text:p elements with automatic paragraph and text styles. Images are
 * stored in the package's Pictures folder as soon as they are met.
 */
public class ParagraphRender {

  private TmpOutputStream mOut;
  private StyleManager mStyles;
  private String mLanguage;
  private String mCountry;
  private ManifestXml mManifest;
  private ZIPWriter mZip;
  /**
   * Numbers the Pictures entries; it only grows, so every stored file gets a new name for the
   * renderer's whole life.
   */
  private int mImageCount = 0;
  /**
   * Numbers the draw:frame names the same way, independently of mImageCount, because an image
   * stored once can be shown in several frames.
   */
  private int mFrameCount = 0;
  /**
   * Maps an image URI to its path in the package, so the same URI is written to the zip only once.
   */
  private HashMap<String, String> mImagePaths = new HashMap<String, String>();

  /**
   * @param locale language and country of the text, e.g. "en-US"
   * @param manifest lists the images stored
   * @param zip the package the images are stored in
   */
  public ParagraphRender(TmpOutputStream out, StyleManager styles, String locale,
                         ManifestXml manifest, ZIPWriter zip) {
    mOut = out;
    mStyles = styles;
    mManifest = manifest;
    mZip = zip;
    // Splits the locale on '-' or '_': "en-US" gives language "en" and country "US", and "en"
    // leaves the country null. A null or empty locale leaves both null, and spans then carry no
    // language.
    if (locale != null && locale.length() > 0) {
      String[] parts = locale.split("[-_]");
      mLanguage = parts[0];
      mCountry = parts.length > 1 ? parts[1] : null;
    }
  }

  public void setOutput(TmpOutputStream out) {
    mOut = out;
  }

  public void setStyleManager(StyleManager styles) {
    mStyles = styles;
  }

  /**
   * Writes a paragraph.
   * @param ps master page or page break to start the paragraph with, or null
   */
  public void render(Paragraph para, PageStatus ps) {
    render(para, ps, false);
  }

  /**
   * @param inList true when the list style sets the indents
   */
  void render(Paragraph para, PageStatus ps, boolean inList) {
    StringBuilder props = new StringBuilder("<style:paragraph-properties");
    String align;
    // Any alignment value other than the four listed is written as "start".
    switch (para.getAlignment()) {
    case Paragraph.ALIGN_END:
      align = "end";
      break;
    case Paragraph.ALIGN_CENTER:
      align = "center";
      break;
    case Paragraph.ALIGN_RIGHT:
      align = "right";
      break;
    case Paragraph.ALIGN_JUSTIFY:
      align = "justify";
      break;
    default:
      align = "start";
    }
    props.append(" fo:text-align=\"").append(align).append('"');
    boolean rtl = para.getDirection() == Paragraph.DIRECTION_RTL;
    // An automatic direction writes no writing-mode; RTL gives rl-tb and LTR gives lr-tb.
    if (para.getDirection() != Paragraph.DIRECTION_AUTO)
      props.append(" style:writing-mode=\"").append(rtl ? "rl-tb" : "lr-tb").append('"');
    if (!inList) {
      // The start and end margins are logical, so they swap in RTL. Example: start 10 and end 20
      // in an RTL paragraph give margin-left 20pt and margin-right 10pt.
      float left = rtl ? para.getEndMargin() : para.getStartMargin();
      float right = rtl ? para.getStartMargin() : para.getEndMargin();
      props.append(" fo:margin-left=\"").append(pt(left))
        .append("\" fo:margin-right=\"").append(pt(right))
        .append("\" fo:text-indent=\"").append(pt(para.getTextIndent())).append('"');
    }
    props.append(" fo:margin-top=\"").append(pt(para.getSpaceBefore()))
      .append("\" fo:margin-bottom=\"").append(pt(para.getSpaceAfter())).append('"');
    // -1 means the paragraph has no background colour.
    if (para.getBackgroundColor() != -1)
      props.append(" fo:background-color=\"").append(color(para.getBackgroundColor())).append('"');
    // This has to run before props is closed with "/>", because a page break is appended to props
    // as a property.
    String attrs = pageStatusAttributes(ps, props, "paragraph-properties");
    props.append("/>");
    // Paragraphs with identical attributes and properties share one style name.
    String style = mStyles.addStyle("paragraph", " style:parent-style-name=\"Standard\"" + attrs,
                                    props.toString());

    StringBuilder buf = new StringBuilder();
    buf.append("<text:p text:style-name=\"").append(style).append("\">");
    // Counts open text:a elements; because a new start first closes an open link, it never exceeds
    // 1.
    int openLinks = 0;
    Vector contents = para.getContents();
    for (int i = 0; i < contents.size(); i++) {
      Chunk c = (Chunk) contents.elementAt(i);
      switch (c.getType()) {
      case Chunk.TEXT:
        Text t = (Text) c;
        span(buf, t.getFont(), text(t.getText()));
        break;
      case Chunk.PAGENUMBER:
        span(buf, ((PageNumber) c).getFont(),
             "<text:page-number text:select-page=\"current\">1</text:page-number>");
        break;
      case Chunk.TOTALNUMPAGES:
        span(buf, ((TotalNumberOfPages) c).getFont(), "<text:page-count>1</text:page-count>");
        break;
      case Chunk.TAB:
      // A leader is written the same way as a tab, as a plain text:tab.
      case Chunk.LEADER:
        buf.append("<text:tab/>");
        break;
      case Chunk.LINEBREAK:
        buf.append("<text:line-break/>");
        break;
      case Chunk.LINKSRC:
      case Chunk.LINKURI:
        // Whether the chunk starts or ends a link is read from the concrete class, LinkSrc or
        // LinkURI.
        boolean start = c.getType() == Chunk.LINKSRC ?
                        ((LinkSrc) c).getLinkType() == LinkSrc.START :
                        ((LinkURI) c).getLinkType() == LinkURI.START;
        // links do not nest: a new start ends the open one
        if (openLinks > 0) {
          buf.append("</text:a>");
          openLinks--;
        }
        // An END chunk only closes, so an END with no open link writes nothing.
        if (start) {
          // Internal links point to "#" + ID, which matches the bookmark names that LinkDest
          // chunks write; URI links use the URI as given, escaped.
          String href = c.getType() == Chunk.LINKSRC ?
                        "#" + ((LinkSrc) c).getLinkID() : ((LinkURI) c).getURI();
          buf.append("<text:a xlink:type=\"simple\" xlink:href=\"")
            .append(XMLEscape.escape(href)).append("\">");
          openLinks++;
        }
        break;
      case Chunk.LINKDEST:
        LinkDest ld = (LinkDest) c;
        // Only the START of a destination writes a point bookmark; its END writes nothing.
        if (ld.getLinkType() == LinkDest.START)
          buf.append("<text:bookmark text:name=\"").append(XMLEscape.escape(ld.getLinkID()))
            .append("\"/>");
        break;
      case Chunk.IMAGE:
        image(buf, (Image) c);
        break;
      case Chunk.COMMENT:
        Comment cm = (Comment) c;
        buf.append("<office:annotation><dc:creator>").append(XMLEscape.escape(cm.getAuthorID()))
          .append("</dc:creator><text:p>").append(text(cm.getComment()))
          .append("</text:p></office:annotation>");
        break;
      // Unsupported chunk types are logged at statement level and dropped, and the rest of the
      // paragraph is still written.
      default:
        Logger.log(this, "Chunk type " + c.getType() + " is not supported in ODT output.", Logger.STATEMENT);
      }
    }
    // A link still open at the end of the paragraph is closed so the text:p element stays well
    // formed.
    if (openLinks > 0)
      buf.append("</text:a>");
    buf.append("</text:p>");
    write(buf.toString());
  }

  /**
   * Adds the page status to a style: the master page as an attribute of style:style (returned)
   * and the page break as a property.
   */
  String pageStatusAttributes(PageStatus ps, StringBuilder props, String propsElement) {
    // A master page is returned as a style:style attribute and takes precedence: when one is set,
    // the page break flag is not checked.
    if (ps == null)
      return "";
    if (ps.getMasterPageName() != null)
      return " style:master-page-name=\"" + ps.getMasterPageName() + "\"";
    if (ps.getBreakBefore())
      props.append(" fo:break-before=\"page\"");
    return "";
  }

  /**
   * Write errors are logged rather than thrown, so rendering goes on with the next paragraph.
   */
  void write(String s) {
    try {
      mOut.print(s);
    } catch (IOException e) {
      Logger.log(this, e);
    }
  }

  /**
   * A null font writes the content without a span, so it takes the paragraph style; otherwise the
   * font becomes a text style that identical fonts share.
   */
  private void span(StringBuilder buf, Font f, String content) {
    if (f == null) {
      buf.append(content);
      return;
    }
    StringBuilder p = new StringBuilder("<style:text-properties");
    String family = f.getFamily();
    // A family name containing a space is quoted, e.g. Times New Roman becomes 'Times New Roman',
    // before the value is escaped.
    if (family != null)
      p.append(" fo:font-family=\"")
        .append(XMLEscape.escape(family.indexOf(' ') >= 0 ? "'" + family + "'" : family))
        .append('"');
    // A size of zero or less writes no font-size, so the size is inherited.
    if (f.getSize() > 0)
      p.append(" fo:font-size=\"").append(pt(f.getSize())).append('"');
    // The style is a set of bit flags, so bold, italic, underline and strike-through can be
    // combined freely.
    int style = f.getStyle();
    if ((style & Font.BOLD) != 0)
      p.append(" fo:font-weight=\"bold\"");
    if ((style & Font.ITALIC) != 0)
      p.append(" fo:font-style=\"italic\"");
    if ((style & Font.UNDERLINE) != 0)
      p.append(" style:text-underline-style=\"solid\" style:text-underline-width=\"auto\"" +
               " style:text-underline-color=\"font-color\"");
    if ((style & Font.STRIKETHROUGH) != 0)
      p.append(" style:text-line-through-style=\"solid\"");
    if (f.getColor() != -1)
      p.append(" fo:color=\"").append(color(f.getColor())).append('"');
    if (f.getBackgroundColor() != -1)
      p.append(" fo:background-color=\"").append(color(f.getBackgroundColor())).append('"');
    // Each styled span carries the renderer's language and country, so the locale also becomes
    // part of the style key.
    if (mLanguage != null) {
      p.append(" fo:language=\"").append(XMLEscape.escape(mLanguage)).append('"');
      if (mCountry != null)
        p.append(" fo:country=\"").append(XMLEscape.escape(mCountry)).append('"');
    }
    p.append("/>");
    String name = mStyles.addStyle("text", "", p.toString());
    buf.append("<text:span text:style-name=\"").append(name).append("\">").append(content)
      .append("</text:span>");
  }

  /**
   * Escapes text and keeps its white space: spaces after the first of a run, tabs and line
   * breaks become their elements.
   */
  static String text(String s) {
    // A null string writes no text.
    if (s == null)
      return "";
    StringBuilder buf = new StringBuilder(s.length() + 16);
    int spaces = 0;
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      // A space that starts the string or follows another space is counted instead of written; the
      // first space of a run inside the text is kept as a character. Example: "a   b" gives "a "
      // followed by text:s text:c="2" and then "b".
      if (ch == ' ' && (i == 0 || s.charAt(i - 1) == ' ')) {
        spaces++;
        continue;
      }
      if (spaces > 0) {
        buf.append(spaces == 1 ? "<text:s/>" : "<text:s text:c=\"" + spaces + "\"/>");
        spaces = 0;
      }
      switch (ch) {
      case '\t':
        buf.append("<text:tab/>");
        break;
      case '\n':
        buf.append("<text:line-break/>");
        break;
      // Carriage returns are dropped, so CR LF gives a single line break.
      case '\r':
        break;
      // Only &, < and > are escaped; quotes are left as they are because the text is element
      // content.
      case '&':
        buf.append("&amp;");
        break;
      case '<':
        buf.append("&lt;");
        break;
      case '>':
        buf.append("&gt;");
        break;
      default:
        buf.append(ch);
      }
    }
    // Spaces at the end of the string are flushed after the loop, since no later character
    // triggers it.
    if (spaces > 0)
      buf.append(spaces == 1 ? "<text:s/>" : "<text:s text:c=\"" + spaces + "\"/>");
    return buf.toString();
  }

  /**
   * Data without a URI whose first byte is '<' is treated as SVG and stored unchanged without
   * loading; any other image is loaded from its URI or its bytes. An image that fails to load is
   * logged and writes nothing.
   */
  private void image(StringBuilder buf, Image img) {
    ImageReader reader = new ImageReader();
    // SVG data (from an SVG object) is stored as it is, at the size of its chunk
    byte[] svg = img.getURI() == null && img.getData() != null && img.getData().length > 0
                 && img.getData()[0] == '<' ? img.getData() : null;
    boolean ok = svg != null || (img.getURI() != null ? reader.load(img.getURI()) : reader.load(img.getData()));
    if (!ok) {
      Logger.log(this, "Failed to load image " + img.getURI() + ".", Logger.ERROR);
      return;
    }
    float w = img.getDestinationWidth();
    float h = img.getDestinationHeight();
    // When the chunk gives no size, the pixel size is converted to points at the image's
    // resolution, or at 96 dpi when it has none. Example: 192 x 96 px at 96 dpi gives 144 x 72 pt.
    if (w <= 0 || h <= 0) {
      int xres = reader.getXResolution() > 0 ? reader.getXResolution() : 96;
      int yres = reader.getYResolution() > 0 ? reader.getYResolution() : 96;
      w = reader.getWidth() * 72f / xres;
      h = reader.getHeight() * 72f / yres;
    }
    // SVG data is stored with a null URI, so each occurrence becomes its own entry.
    String path = svg != null ? storeImage(svg, "image/svg+xml", null) : storeImage(reader, img.getURI());
    // If the image could not be stored, no frame is written.
    if (path == null)
      return;
    buf.append("<draw:frame draw:name=\"Image").append(++mFrameCount)
      .append("\" text:anchor-type=\"as-char\" svg:width=\"").append(pt(w))
      .append("\" svg:height=\"").append(pt(h)).append("\" draw:z-index=\"0\">")
      .append("<draw:image xlink:href=\"").append(path)
      .append("\" xlink:type=\"simple\" xlink:show=\"embed\" xlink:actuate=\"onLoad\"/>");
    // Alternative text goes into svg:desc inside the frame.
    if (img.getAlt() != null)
      buf.append("<svg:desc>").append(XMLEscape.escape(img.getAlt())).append("</svg:desc>");
    buf.append("</draw:frame>");
  }

  /**
   * Stores a loaded image in the package (once per URI).
   * @return its path in the package, or null when it could not be written
   */
  String storeImage(ImageReader reader, String uri) {
    // The media type comes from the format the reader detected, and it also picks the file
    // extension.
    return storeImage(reader.getBytes(), ImageReader.toMimeType(reader.getFormat()), uri);
  }

  private String storeImage(byte[] data, String mime, String uri) {
    // A known URI returns its existing path without a second write; a null URI always creates a
    // new entry.
    String path = uri == null ? null : mImagePaths.get(uri);
    if (path == null) {
      // The extension is the media subtype without "+xml": image/png gives Pictures/imageN.png and
      // image/svg+xml gives .svg.
      path = "Pictures/image" + (++mImageCount) + "." + mime.substring(mime.indexOf('/') + 1).replace("+xml", "");
      try {
        mZip.putNextEntry(new ZipEntry(path));
        mZip.write(data);
        mZip.closeEntry();
      } catch (IOException e) {
        Logger.log(this, e);
        return null;
      }
      // The manifest entry and URI mapping are added only after the write succeeds; on a failed
      // write the method returns null and the caller leaves out the image.
      mManifest.addFileEntry(mime, path);
      if (uri != null)
        mImagePaths.put(uri, path);
    }
    return path;
  }

  /**
   * A length in points with at most two decimals, e.g. "12.5pt".
   */
  public static String pt(float val) {
    // two decimals are enough for positions in points
    float f = Math.round(val * 100) / 100f;
    // Rounds to hundredths and drops a zero fraction. Example: 12.345 becomes 12.35 and is written
    // "12.35pt", while 12.0 is written "12pt".
    return (f == (int) f ? String.valueOf((int) f) : String.valueOf(f)) + "pt";
  }

  /**
   * An RGB colour as "#rrggbb".
   */
  public static String color(int rgb) {
    // Masks to the low 24 bits and left-pads with zeros: 0xff gives "ff", which the first five
    // characters of "#000000" turn into "#0000ff".
    String s = Integer.toHexString(rgb & 0xffffff);
    return "#000000".substring(0, 7 - s.length()) + s;
  }
}
