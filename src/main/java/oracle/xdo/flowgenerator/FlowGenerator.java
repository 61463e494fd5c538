package oracle.xdo.flowgenerator;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

/**
 * Writes a document from flow content: paragraphs, lists and tables placed one after another,
 * with headers and footers per page layout. open() comes first and close() finishes the output.
 * Header and footer types: 0 default, 1 first page, 2 right pages, 3 left pages, 4 last page.
 */
public interface FlowGenerator {

  /**
   * One of the open methods must be called before any content is added.
   */
  public void open(String filepath) throws IOException;

  public void open(OutputStream out);

  public void close();

  public void setLocale(String locale);

  public void setProperties(Properties props);

  public void setDocumentTitle(String title);

  public void setInitialPageNumber(int pageNum);

  public void setDefaultTabWidth(float defaultTabWidth);

  public void setListStyles(ListStyleManager listStyleManager);

  public ListStyleManager getListStyles();

  /**
   * Same as the overload below with no background colour set.
   */
  public Font getFont(String family, int style, float size, int color);

  public Font getFont(String family, int style, float size, int color, int bgcolor);

  /**
   * @return the error messages collected so far, or null when there are none
   */
  public Vector getErrors();

  /**
   * Starts a new page layout; headers and footers defined before this call belong to it.
   */
  public void newPage(PageInfo info);

  /**
   * Page break before the next content.
   */
  public void newPage();

  public void startHeader();

  /**
   * headerType takes the values 0 to 4 listed in the interface comment.
   */
  public void startHeader(int headerType);

  public void endHeader();

  /**
   * Pairs with startHeader; the content added in between belongs to the header.
   */
  public void clearHeader();

  public void startFooter();

  public void startFooter(int footerType);

  public void endFooter();

  public void clearFooter();

  public void addParagraph(Paragraph para);

  public void addList(List list);

  /**
   * Table calls must nest: startRow/endRow inside startTable/endTable, and startCell/endCell
   * inside a row.
   */
  public void startTable(TableAttribute ta);

  public void startRow();

  public void startRow(RowAttribute ra);

  public void startCell(CellAttribute ca);

  public void endCell();

  public void endRow();

  public void endTable();

  /**
   * Must be closed by a matching endHtmlDiv.
   */
  public void startHtmlDiv(String id, Properties attributes);

  public void endHtmlDiv();
}
