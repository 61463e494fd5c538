/*
 * Writes flow content as one UTF-8 HTML document. The constructor hands the superclass an
 * HTMLWriter, so the paragraphs, lists and tables that FlowLayoutGenerator builds from drawing
 * calls end up there as markup. The writer keeps the whole document in a StringWriter and writes
 * it to the real stream only in close, after the final page count replaces the TOTAL marker.
 * Header and footer calls point mOut at separate buffers, and the next newPage emits them. open
 * must come first, and the first newPage must come before body content, because that call writes
 * the title and opens body.
 */
package oracle.xdo.generator.pseudo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.Vector;

import oracle.xdo.common.log.Logger;
import oracle.xdo.flowgenerator.CellAttribute;
import oracle.xdo.flowgenerator.FlowGenerator;
import oracle.xdo.flowgenerator.Font;
import oracle.xdo.flowgenerator.List;
import oracle.xdo.flowgenerator.ListItem;
import oracle.xdo.flowgenerator.ListStyleManager;
import oracle.xdo.flowgenerator.PageInfo;
import oracle.xdo.flowgenerator.Paragraph;
import oracle.xdo.flowgenerator.RowAttribute;
import oracle.xdo.flowgenerator.TableAttribute;
import oracle.xdo.flowgenerator.chunks.Chunk;
import oracle.xdo.flowgenerator.chunks.FontChunk;
import oracle.xdo.flowgenerator.chunks.Image;
import oracle.xdo.flowgenerator.chunks.LineBreak;
import oracle.xdo.flowgenerator.chunks.LinkDest;
import oracle.xdo.flowgenerator.chunks.LinkSrc;
import oracle.xdo.flowgenerator.chunks.LinkURI;
import oracle.xdo.flowgenerator.chunks.PageNumber;
import oracle.xdo.flowgenerator.chunks.Text;
import oracle.xdo.flowgenerator.chunks.TotalNumberOfPages;

/**
 * Flow layout generator writing one HTML document: paragraphs, lists and tables of the laid-out
 * areas, with the header and footer of the first page at the top and bottom.
 */
public class FlowHTMLGenerator extends FlowLayoutGenerator
{
  public FlowHTMLGenerator()
  {
    // mFlow is the HTMLWriter just passed up, so the cast holds; mPaged is true only for
    // FlowPagedHTMLGenerator instances and gives every page its own header, footer and a rule
    // between pages.
    super(new HTMLWriter());
    ((HTMLWriter) mFlow).mPaged = this instanceof FlowPagedHTMLGenerator;
  }

  /** An SVG object becomes an image of SVG data. */
  public void drawSVG(float x, float y, float width, float height, String svg)
  {
    // Trimming matters because img picks the type from the first byte: SVG text with leading
    // whitespace would not start with '<' and would be labelled image/png.
    addChunk(new Image(svg.trim().getBytes(StandardCharsets.UTF_8), width, height, null, null, null));
  }

  /**
   * Escapes the four characters that are special in markup and attribute values, e.g. a<b&"
   * becomes a&lt;b&amp;&quot;; s must not be null.
   */
  static String esc(String s)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      sb.append(c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '&' ? "&amp;" : c == '"' ? "&quot;" : String.valueOf(c));
    }
    return sb.toString();
  }

  /** The flow generator writing HTML elements. */
  static class HTMLWriter implements FlowGenerator
  {
    /**
     * mOut is the writer that all output goes to; it is mDoc, over mBody, except between
     * startHeader/startFooter and their end calls.
     */
    private PrintWriter mOut, mDoc;
    // the document is kept until close, where the page count takes the place of TOTAL
    private StringWriter mBody = new StringWriter();
    /**
     * The real output, written only once, in close.
     */
    private Writer mStream;
    /**
     * True only when open(String) created the stream, so close closes only a stream this object
     * opened.
     */
    private boolean mOwnStream;
    /**
     * A placeholder for the total page count that begins with the Unicode noncharacter U+FFFF;
     * close swaps it for the number.
     */
    private static final String TOTAL = "\uFFFFpages";
    /**
     * Header and footer for the page that newPage will open next; each newPage replaces them with
     * empty buffers.
     */
    private StringWriter mHeader = new StringWriter(), mFooter = new StringWriter();
    /**
     * Footer of the page now open, written when that page's div closes.
     */
    private String mPageFooter = "";
    private ListStyleManager mListStyles = new ListStyleManager();
    private String mTitle = "";
    /**
     * Number of newPage calls so far; zero means head and body have not been finished.
     */
    private int mPages;
    boolean mPaged;

    public void open(String filepath) throws IOException
    {
      open(new FileOutputStream(filepath));
      // Set after the stream exists, so close will close the FileOutputStream it opened.
      mOwnStream = true;
    }

    public void open(OutputStream out)
    {
      try
      {
        mStream = new OutputStreamWriter(out, "UTF-8");
        // mOut and mDoc both start on the in-memory body.
        mOut = mDoc = new PrintWriter(mBody);
      }
      catch (IOException e)
      {
        Logger.log(e);
      }
      // The head stays open; the first newPage adds the title and closes it.
      mOut.println("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>");
    }

    public void close()
    {
      // With no page begun no div is open, so neither a footer nor a closing div is written.
      if (mPages > 0)
        mOut.println(mPageFooter + "</div>");
      mOut.println("</body></html>");
      try
      {
        mStream.write(mBody.toString().replace(TOTAL, String.valueOf(mPages)));
        mStream.flush();
      }
      catch (IOException e)
      {
        Logger.log(e);
      }
      finally
      {
        // A caller's stream is only flushed, never closed.
        if (mOwnStream)
          try { mStream.close(); } catch (IOException e) { Logger.log(e); }
      }
    }

    /**
     * Locale, properties, initial page number and tab width have no effect on the HTML.
     */
    public void setLocale(String locale) { }
    public void setProperties(Properties props) { }
    public void setDocumentTitle(String title) { mTitle = title == null ? "" : title; }
    public void setInitialPageNumber(int pageNum) { }
    public void setDefaultTabWidth(float defaultTabWidth) { }
    public void setListStyles(ListStyleManager m) { mListStyles = m; }
    public ListStyleManager getListStyles() { return mListStyles; }

    public Font getFont(String family, int style, float size, int color)
    {
      return new Font(family, style, size, color);
    }

    public Font getFont(String family, int style, float size, int color, int bgcolor)
    {
      return new Font(family, style, size, color, bgcolor);
    }

    /**
     * No errors are collected; each call returns a new empty Vector.
     */
    public Vector getErrors()
    {
      return new Vector();
    }

    /**
     * The page info is ignored.
     */
    public void newPage(PageInfo info)
    {
      newPage();
    }

    public void newPage()
    {
      // The first call finishes the head and opens body; later calls close the previous page div,
      // and in paged mode write its footer and an hr first.
      if (mPages == 0)
        mOut.println("<title>" + esc(mTitle) + "</title></head><body>");
      else
        mOut.println(mPaged ? mPageFooter + "</div><hr/>" : "</div>");
      mPages++;
      mOut.println("<div class=\"page\">");
      // In continuous mode only the first page's header is written and only its footer is kept,
      // and close writes it at the end of the document.
      if (mPaged || mPages == 1)
      {
        mOut.print(mHeader);
        mPageFooter = mFooter.toString();
      }
      // Fresh buffers, so header and footer calls after this build the following page's frame.
      mHeader = new StringWriter();
      mFooter = new StringWriter();
    }

    // header and footer come before their page: they are kept until the page begins, and are
    // written for the first page only in one continuous document
    public void startHeader() { mOut = new PrintWriter(mHeader); }
    /**
     * The argument is ignored.
     */
    public void startHeader(int t) { startHeader(); }
    /**
     * Output goes back to the document body.
     */
    public void endHeader() { mOut = mDoc; }
    /**
     * Clearing does nothing; newPage already starts each page with empty buffers.
     */
    public void clearHeader() { }
    public void startFooter() { mOut = new PrintWriter(mFooter); }
    public void startFooter(int t) { startFooter(); }
    /**
     * Both end calls return output to mDoc.
     */
    public void endFooter() { endHeader(); }
    public void clearFooter() { }

    /**
     * Builds the inline CSS for a font: family, size in points, then bold, italic and underline
     * from the style bits.
     */
    private static String style(Font f)
    {
      StringBuffer sb = new StringBuffer();
      sb.append("font-family:").append(f.getFamily()).append(";font-size:").append(f.getSize()).append("pt;");
      if ((f.getStyle() & Font.BOLD) != 0) sb.append("font-weight:bold;");
      if ((f.getStyle() & Font.ITALIC) != 0) sb.append("font-style:italic;");
      if ((f.getStyle() & Font.UNDERLINE) != 0) sb.append("text-decoration:underline;");
      // Only a positive colour is written, so 0 and the unset value -1 add no rule; 0xFF0000 gives
      // color:#ff0000.
      if (f.getColor() > 0) sb.append("color:#").append(String.format("%06x", f.getColor())).append(';');
      return sb.toString();
    }

    /**
     * Writes each chunk of a paragraph as markup; chunk types not matched here, such as tabs and
     * leaders, write nothing.
     */
    private void chunks(Paragraph para)
    {
      Vector c = para.getContents();
      for (int i = 0; i < c.size(); i++)
      {
        Chunk ch = (Chunk) c.elementAt(i);
        // Link starts open an a element and link ends close it; a link destination start writes an
        // empty anchor with that id.
        if (ch instanceof Text)
          mOut.print("<span style=\"" + style(((Text) ch).getFont()) + "\">" + esc(((Text) ch).getText()) + "</span>");
        else if (ch instanceof PageNumber || ch instanceof TotalNumberOfPages)
        {
          // a header or footer is written before its page begins
          String n = ch instanceof TotalNumberOfPages ? TOTAL : String.valueOf(mOut == mDoc ? mPages : mPages + 1);
          // With mPages 2, a page number in the body prints 2, while in a header buffer it prints
          // 3, the page the next newPage opens.
          Font f = ((FontChunk) ch).getFont();
          // Without a font the number is written bare.
          mOut.print(f == null ? n : "<span style=\"" + style(f) + "\">" + n + "</span>");
        }
        else if (ch instanceof LineBreak)
          mOut.print("<br/>");
        else if (ch instanceof Image)
          mOut.print(img((Image) ch));
        else if (ch instanceof LinkURI || ch instanceof LinkSrc)
          mOut.print(ch instanceof LinkURI ? (((LinkURI) ch).getLinkType() == LinkURI.START
                                              ? "<a href=\"" + esc(((LinkURI) ch).getURI()) + "\">" : "</a>")
                     : ((LinkSrc) ch).getLinkType() == LinkSrc.START
                       ? "<a href=\"#" + esc(((LinkSrc) ch).getLinkID()) + "\">" : "</a>");
        else if (ch instanceof LinkDest && ((LinkDest) ch).getLinkType() == LinkDest.START)
          mOut.print("<a id=\"" + esc(((LinkDest) ch).getLinkID()) + "\"></a>");
      }
    }

    /** An image with its bytes as a data URI (type from its first bytes), else with its URI. */
    private static String img(Image im)
    {
      byte[] d = im.getData();
      // The first byte decides the type: '<' SVG, 0xFF JPEG, 'G' GIF, 'B' BMP, any other PNG;
      // empty data gets an empty type.
      String type = d == null || d.length == 0 ? "" : d[0] == '<' ? "image/svg+xml" : d[0] == (byte) 0xFF ? "image/jpeg"
                    : d[0] == 'G' ? "image/gif" : d[0] == 'B' ? "image/bmp" : "image/png";
      // Only null data falls back to the URI; an empty array still gives a data URI with no
      // payload.
      String src = d == null ? im.getURI() : "data:" + type + ";base64," + Base64.getEncoder().encodeToString(d);
      // Size is the destination width and height in points; alt is written only when it is set.
      return "<img src=\"" + esc(src) + "\" style=\"width:" + im.getDestinationWidth() + "pt;height:"
             + im.getDestinationHeight() + "pt\"" + (im.getAlt() == null ? "" : " alt=\"" + esc(im.getAlt()) + "\"") + "/>";
    }

    public void addParagraph(Paragraph para)
    {
      // Index 0 to 4 of the alignment; values outside are clamped, so 7 gives justify and -1 gives
      // left.
      String[] align = { "left", "right", "center", "right", "justify" };
      // Background is written for any value of 0 or more, so black (0) is kept, unlike font
      // colour.
      mOut.print("<p style=\"margin:0;text-align:" + align[Math.max(0, Math.min(4, para.getAlignment()))]
                 + (para.getBackgroundColor() >= 0 ? ";background-color:#" + String.format("%06x", para.getBackgroundColor()) : "")
                 + "\">");
      chunks(para);
      mOut.println("</p>");
    }

    public void addList(List list)
    {
      // Every list becomes a ul; item level and style are not used.
      mOut.println("<ul>");
      Vector items = list.getListItems();
      for (int i = 0; i < items.size(); i++)
      {
        Vector body = ((ListItem) items.elementAt(i)).getListBody();
        mOut.print("<li>");
        // All paragraphs of an item body go into one li with nothing between them.
        for (int j = 0; j < body.size(); j++)
          chunks((Paragraph) body.elementAt(j));
        mOut.println("</li>");
      }
      mOut.println("</ul>");
    }

    /**
     * Table attributes are ignored; every table gets the same border.
     */
    public void startTable(TableAttribute ta) { mOut.println("<table border=\"1\" style=\"border-collapse:collapse\">"); }
    public void startRow() { mOut.print("<tr>"); }
    public void startRow(RowAttribute ra) { startRow(); }
    public void startCell(CellAttribute ca)
    {
      // Spans are written only when greater than 1.
      mOut.print("<td" + (ca.getColSpan() > 1 ? " colspan=\"" + ca.getColSpan() + "\"" : "")
                 + (ca.getRowSpan() > 1 ? " rowspan=\"" + ca.getRowSpan() + "\"" : "") + ">");
    }
    public void endCell() { mOut.print("</td>"); }
    public void endRow() { mOut.println("</tr>"); }
    public void endTable() { mOut.println("</table>"); }

    public void startHtmlDiv(String id, Properties attributes)
    {
      StringBuffer sb = new StringBuffer("<div id=\"" + esc(id) + "\"");
      // Attribute names are written as given and only their values are escaped, in the order the
      // name set yields them.
      if (attributes != null)
        for (String k : attributes.stringPropertyNames())
          sb.append(' ').append(k).append("=\"").append(esc(attributes.getProperty(k))).append('"');
      mOut.println(sb.append('>'));
    }

    public void endHtmlDiv()
    {
      mOut.println("</div>");
    }
  }
}
