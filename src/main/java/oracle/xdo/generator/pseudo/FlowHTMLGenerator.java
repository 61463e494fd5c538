package oracle.xdo.generator.pseudo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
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
import oracle.xdo.flowgenerator.chunks.LineBreak;
import oracle.xdo.flowgenerator.chunks.Text;

/**
 * Flow layout generator writing one HTML document: paragraphs, lists and tables of the laid-out
 * areas, with the header and footer of the first page at the top and bottom.
 */
public class FlowHTMLGenerator extends FlowLayoutGenerator
{
  public FlowHTMLGenerator()
  {
    super(new HTMLWriter());
    ((HTMLWriter) mFlow).mPaged = this instanceof FlowPagedHTMLGenerator;
  }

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
    private PrintWriter mOut;
    private ListStyleManager mListStyles = new ListStyleManager();
    private String mTitle = "";
    private int mPages;
    private int mSkip;
    boolean mPaged;
    private boolean mInHeaderOrFooter;

    public void open(String filepath) throws IOException
    {
      open(new FileOutputStream(filepath));
    }

    public void open(OutputStream out)
    {
      try
      {
        mOut = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
      }
      catch (IOException e)
      {
        Logger.log(e);
      }
      mOut.println("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>");
    }

    public void close()
    {
      if (mPages > 0)
        mOut.println("</div>");
      mOut.println("</body></html>");
      mOut.flush();
    }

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

    public Vector getErrors()
    {
      return new Vector();
    }

    public void newPage(PageInfo info)
    {
      newPage();
    }

    public void newPage()
    {
      if (mPages == 0)
        mOut.println("<title>" + esc(mTitle) + "</title></head><body>");
      else
        mOut.println(mPaged ? "</div><hr/>" : "</div>");
      mPages++;
      mOut.println("<div class=\"page\">");
    }

    // header and footer are written for the first page only in one continuous document
    public void startHeader() { mInHeaderOrFooter = true; if (mPages > 1 && !mPaged) mSkip++; }
    public void startHeader(int t) { startHeader(); }
    public void endHeader() { mInHeaderOrFooter = false; if (mSkip > 0) mSkip--; }
    public void clearHeader() { }
    public void startFooter() { startHeader(); }
    public void startFooter(int t) { startHeader(); }
    public void endFooter() { endHeader(); }
    public void clearFooter() { }

    private static String style(Font f)
    {
      StringBuffer sb = new StringBuffer();
      sb.append("font-family:").append(f.getFamily()).append(";font-size:").append(f.getSize()).append("pt;");
      if ((f.getStyle() & Font.BOLD) != 0) sb.append("font-weight:bold;");
      if ((f.getStyle() & Font.ITALIC) != 0) sb.append("font-style:italic;");
      if ((f.getStyle() & Font.UNDERLINE) != 0) sb.append("text-decoration:underline;");
      if (f.getColor() > 0) sb.append("color:#").append(String.format("%06x", f.getColor())).append(';');
      return sb.toString();
    }

    private void chunks(Paragraph para)
    {
      Vector c = para.getContents();
      for (int i = 0; i < c.size(); i++)
      {
        Chunk ch = (Chunk) c.elementAt(i);
        if (ch instanceof Text)
          mOut.print("<span style=\"" + style(((Text) ch).getFont()) + "\">" + esc(((Text) ch).getText()) + "</span>");
        else if (ch instanceof LineBreak)
          mOut.print("<br/>");
      }
    }

    public void addParagraph(Paragraph para)
    {
      if (mSkip > 0)
        return;
      String[] align = { "left", "right", "center", "right", "justify" };
      mOut.print("<p style=\"margin:0;text-align:" + align[Math.max(0, Math.min(4, para.getAlignment()))]
                 + (para.getBackgroundColor() >= 0 ? ";background-color:#" + String.format("%06x", para.getBackgroundColor()) : "")
                 + "\">");
      chunks(para);
      mOut.println("</p>");
    }

    public void addList(List list)
    {
      if (mSkip > 0)
        return;
      mOut.println("<ul>");
      Vector items = list.getListItems();
      for (int i = 0; i < items.size(); i++)
      {
        Vector body = ((ListItem) items.elementAt(i)).getListBody();
        mOut.print("<li>");
        for (int j = 0; j < body.size(); j++)
          chunks((Paragraph) body.elementAt(j));
        mOut.println("</li>");
      }
      mOut.println("</ul>");
    }

    public void startTable(TableAttribute ta) { mOut.println("<table border=\"1\" style=\"border-collapse:collapse\">"); }
    public void startRow() { mOut.print("<tr>"); }
    public void startRow(RowAttribute ra) { startRow(); }
    public void startCell(CellAttribute ca)
    {
      mOut.print("<td" + (ca.getColSpan() > 1 ? " colspan=\"" + ca.getColSpan() + "\"" : "")
                 + (ca.getRowSpan() > 1 ? " rowspan=\"" + ca.getRowSpan() + "\"" : "") + ">");
    }
    public void endCell() { mOut.print("</td>"); }
    public void endRow() { mOut.println("</tr>"); }
    public void endTable() { mOut.println("</table>"); }

    public void startHtmlDiv(String id, Properties attributes)
    {
      StringBuffer sb = new StringBuffer("<div id=\"" + esc(id) + "\"");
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
