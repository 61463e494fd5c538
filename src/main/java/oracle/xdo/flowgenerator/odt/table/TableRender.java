/*
 * Turns table calls into OpenDocument XML. Each start method builds a properties string and
 * registers it as an automatic style with StyleManager.addStyle. It then writes the element,
 * referencing the returned style name, to the current output. setStyleManager must run before
 * startTable, startCell or a row with a height, because mStyles is used there. ODTTable drives the
 * calls in row and cell order and adds the covered and empty cells itself.
 */
package oracle.xdo.flowgenerator.odt.table;

import java.io.IOException;
import java.util.Vector;

import oracle.xdo.common.io.TmpOutputStream;
import oracle.xdo.common.log.Logger;
import oracle.xdo.flowgenerator.CellAttribute;
import oracle.xdo.flowgenerator.FlowGenBorder;
import oracle.xdo.flowgenerator.RowAttribute;
import oracle.xdo.flowgenerator.TableAttribute;
import oracle.xdo.flowgenerator.odt.PageStatus;
import oracle.xdo.flowgenerator.odt.ParagraphRender;
import oracle.xdo.flowgenerator.odt.StyleManager;

/**
 * Writes the elements of tables (table, columns, rows, cells) with their automatic styles. The
 * cell content is written by the paragraph and list renderers in between.
 */
public class TableRender {

  private TmpOutputStream mOut;
  private StyleManager mStyles;
  /**
   * Names tables Table1, Table2 and so on for this renderer; it is incremented before use, so the
   * first table is Table1.
   */
  private int mTableCount = 0;

  public TableRender(ParagraphRender pr, TmpOutputStream out, String locale) {
    mOut = out;
  }

  /**
   * Only later writes go to the new stream; elements already written stay in the old one.
   */
  public void setOutput(TmpOutputStream out) {
    mOut = out;
  }

  public void setStyleManager(StyleManager styles) {
    mStyles = styles;
  }

  /**
   * @param ps master page or page break to start the table with, or null
   */
  public void startTable(TableAttribute ta, PageStatus ps) {
    StringBuilder props = new StringBuilder("<style:table-properties");
    props.append(" style:width=\"").append(ParagraphRender.pt(ta.getTableWidth())).append('"');
    String align;
    // END and RIGHT both give right and CENTER gives center; any other value, including start or
    // left, falls back to left.
    switch (ta.getAlignment()) {
    case TableAttribute.ALIGN_CENTER:
      align = "center";
      break;
    case TableAttribute.ALIGN_END:
    case TableAttribute.ALIGN_RIGHT:
      align = "right";
      break;
    default:
      align = "left";
    }
    props.append(" table:align=\"").append(align).append('"');
    // A start margin is written only for left-aligned tables, so centred or right-aligned tables
    // drop it.
    if (ta.getStartMargin() != 0 && "left".equals(align))
      props.append(" fo:margin-left=\"").append(ParagraphRender.pt(ta.getStartMargin()))
        .append('"');
    props.append(" fo:margin-top=\"").append(ParagraphRender.pt(ta.getSpaceBefore()))
      .append("\" fo:margin-bottom=\"").append(ParagraphRender.pt(ta.getSpaceAfter()))
      .append('"');
    String attrs = "";
    // ODTTable passes ps as null for nested tables. A master page name goes on the style element
    // itself rather than into the properties, and it takes precedence: break-before is written
    // only when no master page is named.
    if (ps != null) {
      if (ps.getMasterPageName() != null)
        attrs = " style:master-page-name=\"" + ps.getMasterPageName() + "\"";
      else if (ps.getBreakBefore())
        props.append(" fo:break-before=\"page\"");
    }
    props.append("/>");
    String style = mStyles.addStyle("table", attrs, props.toString());

    StringBuilder buf = new StringBuilder();
    buf.append("<table:table table:name=\"Table").append(++mTableCount)
      .append("\" table:style-name=\"").append(style).append("\">");
    Vector widths = ta.getColumnWidths();
    // Each width must be a Float, or the cast throws. Each column gets its own column style, so n
    // widths give n table-column elements.
    for (int i = 0; i < widths.size(); i++) {
      float w = ((Float) widths.elementAt(i)).floatValue();
      String cs = mStyles.addStyle("table-column", "",
                                   "<style:table-column-properties style:column-width=\"" +
                                   ParagraphRender.pt(w) + "\"/>");
      buf.append("<table:table-column table:style-name=\"").append(cs).append("\"/>");
    }
    write(buf.toString());
  }

  public void endTable() {
    write("</table:table>");
  }

  public void startRow(RowAttribute ra) {
    // A null attribute or a height of 0 or less writes a plain row with no style.
    if (ra != null && ra.getRowHeight() > 0) {
      String style = mStyles.addStyle("table-row", "",
                                      "<style:table-row-properties style:min-row-height=\"" +
                                      ParagraphRender.pt(ra.getRowHeight()) + "\"/>");
      write("<table:table-row table:style-name=\"" + style + "\">");
    } else {
      write("<table:table-row>");
    }
  }

  public void endRow() {
    write("</table:table-row>");
  }

  public void startCell(CellAttribute ca) {
    // Every cell gets the same fixed padding; only borders, background, alignment and rotation
    // vary.
    StringBuilder props = new StringBuilder("<style:table-cell-properties fo:padding=\"1.4pt\"");
    border(props, "top", ca.getTopBorderType(), ca.getTopBorderWidth(), ca.getTopBorderColor());
    border(props, "bottom", ca.getBottomBorderType(), ca.getBottomBorderWidth(),
           ca.getBottomBorderColor());
    // Start maps to left and end to right, whatever the writing direction.
    border(props, "left", ca.getStartBorderType(), ca.getStartBorderWidth(),
           ca.getStartBorderColor());
    border(props, "right", ca.getEndBorderType(), ca.getEndBorderWidth(),
           ca.getEndBorderColor());
    if (ca.hasBackGroundColorSet())
      props.append(" fo:background-color=\"")
        .append(ParagraphRender.color(ca.getBackGroundColor())).append('"');
    switch (ca.getVerticalAlignment()) {
    case CellAttribute.VALIGN_CENTER:
      props.append(" style:vertical-align=\"middle\"");
      break;
    case CellAttribute.VALIGN_BOTTOM:
      props.append(" style:vertical-align=\"bottom\"");
      break;
    default:
      props.append(" style:vertical-align=\"top\"");
    }
    // Only 90 and 180 produce a rotation angle; any other orientation writes none.
    if (ca.getTextOrientation() == CellAttribute.ORIENTATION_90)
      props.append(" style:rotation-angle=\"90\"");
    else if (ca.getTextOrientation() == CellAttribute.ORIENTATION_180)
      props.append(" style:rotation-angle=\"180\"");
    props.append("/>");
    String style = mStyles.addStyle("table-cell", "", props.toString());

    StringBuilder buf = new StringBuilder();
    buf.append("<table:table-cell table:style-name=\"").append(style)
      .append("\" office:value-type=\"string\"");
    // Spans are written only when above 1. The positions a span hides still need coveredCell()
    // calls, which ODTTable makes.
    if (ca.getColSpan() > 1)
      buf.append(" table:number-columns-spanned=\"").append(ca.getColSpan()).append('"');
    if (ca.getRowSpan() > 1)
      buf.append(" table:number-rows-spanned=\"").append(ca.getRowSpan()).append('"');
    buf.append('>');
    write(buf.toString());
  }

  public void endCell() {
    write("</table:table-cell>");
  }

  /**
   * A position hidden by a spanning cell.
   */
  public void coveredCell() {
    write("<table:covered-table-cell/>");
  }

  /**
   * A position no cell was given for.
   */
  public void emptyCell() {
    write("<table:table-cell/>");
  }

  /**
   * Adds one fo:border-side attribute, or nothing for none and hidden. Types not listed fall back
   * to solid. The width is raised to at least 0.05, so a width of 0 still draws a line, and an rgb
   * of -1 is written as 0.
   */
  private static void border(StringBuilder props, String side, int type, float width,
                             int rgb) {
    String style;
    switch (type) {
    case FlowGenBorder.BORDER_NONE:
    case FlowGenBorder.BORDER_HIDDEN:
      return;
    case FlowGenBorder.BORDER_DOTTED:
      style = "dotted";
      break;
    case FlowGenBorder.BORDER_DASHED:
    case FlowGenBorder.BORDER_LONG_DASHED:
    case FlowGenBorder.BORDER_DOT_DASH:
    case FlowGenBorder.BORDER_DOT_DOT_DASH:
      style = "dashed";
      break;
    case FlowGenBorder.BORDER_DOUBLE:
    case FlowGenBorder.BORDER_TRIPLE:
      style = "double";
      break;
    case FlowGenBorder.BORDER_GROOVE:
      style = "groove";
      break;
    case FlowGenBorder.BORDER_RIDGE:
      style = "ridge";
      break;
    case FlowGenBorder.BORDER_INSET:
      style = "inset";
      break;
    case FlowGenBorder.BORDER_OUTSET:
      style = "outset";
      break;
    default:
      style = "solid";
    }
    props.append(" fo:border-").append(side).append("=\"")
      .append(ParagraphRender.pt(Math.max(width, 0.05f))).append(' ').append(style).append(' ')
      .append(ParagraphRender.color(rgb == -1 ? 0 : rgb)).append('"');
  }

  /**
   * An IOException is logged, not thrown, so rendering goes on and later writes are still tried.
   */
  private void write(String s) {
    try {
      mOut.print(s);
    } catch (IOException e) {
      Logger.log(this, e);
    }
  }
}
