/*
 * Checks that stylesheet nodes turn RTF style control words into XML style elements under a
 * parent. Table cell and row words become fo:table-cell or fo:table-row elements that carry a
 * property name and value, and table-specific flags go to fo:table_specific_style. Spacing words
 * become fo:block elements, StyleNode appends an xsl:attribute, and StaticContentNode finds the
 * header and footer static content of a document. Each check appends to a "style" parent from the
 * shared document, and assertStyle compares the tag, the name attribute and the text of what was
 * appended.
 */
package oracle.xdo.template.rtf.master.stylesheet.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import oracle.xdo.template.rtf.FOTemplate;
import oracle.xdo.template.rtf.group.RTFColorGroup;
import oracle.xdo.template.rtf.master.stylesheet.StyleSheetContext;
import oracle.xml.parser.v2.XMLDocument;

import org.junit.Test;
import org.w3c.dom.Element;

public class StyleNodeTest {

  /**
   * JUnit 4 builds a new test instance for each test method, so each test gets a document of its
   * own.
   */
  private final XMLDocument doc = new XMLDocument();

  /** Handles one control word and returns the single element the node appended. */
  private Element handle(StyleNode node, StyleSheetContext ctx) {
    // A new parent on each call means the one-child check counts only this node's output.
    Element parent = doc.createElement("style");
    node.handleNode(doc, parent, ctx);
    // Fails when the node appended nothing or appended more than one element.
    assertEquals(1, parent.getChildNodes().getLength());
    return (Element) parent.getFirstChild();
  }

  private static void assertStyle(String tag, String name, String value, Element e) {
    assertEquals(tag, e.getTagName());
    assertEquals(name, e.getAttribute("name"));
    assertEquals(value, e.getTextContent());
  }

  @Test
  public void cellControlWordsBecomeTableCellStyles() {
    // {\colortbl;\red255\green0\blue0;\red0\green128\blue255;}
    RTFColorGroup colors = new RTFColorGroup();
    // The leading ";" closes an empty first entry, so the red colour sits at index 1 and 0/128/255
    // at index 2.
    colors.handleText(";");
    colors.handleKeyword("red", 255);
    colors.handleKeyword("green", 0);
    colors.handleKeyword("blue", 0);
    colors.handleText(";");
    colors.handleKeyword("red", 0);
    colors.handleKeyword("green", 128);
    colors.handleKeyword("blue", 255);
    colors.handleText(";");
    // The context gives the nodes the colour table, so colour-index words can be resolved.
    StyleSheetContext ctx = new StyleSheetContext(colors.getColors());

    // Index 2 is red 0, green 128, blue 255, which in hex is 00, 80, ff and gives #0080ff.
    assertStyle("fo:table-cell", "background-color", "#0080ff",
                handle(new TableCellNode("tscellcbpat", "2"), ctx));
    assertStyle("fo:table-cell", "padding-left", "108", handle(new TableCellNode("clpadl", "108"), ctx));
    assertStyle("fo:table-cell", "units-flag", "3", handle(new TableCellNode("clpadfl", "3"), ctx));
    // This word has no value: the word itself selects "center".
    assertStyle("fo:table-cell", "vertical-align", "center", handle(new TableCellNode("tsvertalc", null), ctx));
    // a border word without a value still marks the border
    assertStyle("fo:table-cell", "border-bottom", "NO STYLE", handle(new TableCellNode("clbrdrb", null), ctx));
    // Table-specific flags go to a different tag and always have the text "true".
    assertStyle("fo:table_specific_style", "first-row", "true",
                handle(new TableCellNode("tscfirstrow", null), ctx));

    // Neither word appends anything: clpadl without a value, and fs, which TableCellNode does not
    // turn into a style.
    Element parent = doc.createElement("style");
    new TableCellNode("clpadl", null).handleNode(doc, parent, ctx);
    new TableCellNode("fs", "24").handleNode(doc, parent, ctx);
    assertNull(parent.getFirstChild());
  }

  @Test
  public void rowControlWordsBecomeTableRowStyles() {
    // Row nodes get a null context, because none of these row words needs the colour table.
    assertStyle("fo:table-row", "padding-top", "55", handle(new TableRowNode("trpaddt", "55"), null));
    assertStyle("fo:table-row", "units-flag", "3", handle(new TableRowNode("trpaddft", "3"), null));
    // A width word without a value gives "NO STYLE", in the same way as the border word without a
    // value above.
    assertStyle("fo:table-row", "row-width", "NO STYLE", handle(new TableRowNode("trwWidth", null), null));
    assertStyle("fo:table-row", "border-top", "1", handle(new TableRowNode("trbrdrt", "1"), null));
    assertStyle("fo:table_specific_style", "last-column", "true",
                handle(new TableRowNode("tsclastcol", null), null));
  }

  @Test
  public void spacingControlWordsBecomeBlocks() {
    // SpacingNode.handleNode takes no context.
    Element parent = doc.createElement("style");
    new SpacingNode("sb", "240").handleNode(doc, parent);
    // An auto value of 1 becomes "auto" and a value of 0 becomes "override". The sa word without a
    // value adds nothing, so four calls leave three children.
    new SpacingNode("saauto", "1").handleNode(doc, parent);
    new SpacingNode("sbauto", "0").handleNode(doc, parent);
    new SpacingNode("sa", null).handleNode(doc, parent);
    assertEquals(3, parent.getChildNodes().getLength());
    assertStyle("fo:block", "space-before", "240", (Element) parent.getChildNodes().item(0));
    assertStyle("fo:block", "space-after-auto", "auto", (Element) parent.getChildNodes().item(1));
    assertStyle("fo:block", "space-before-auto", "override", (Element) parent.getChildNodes().item(2));
  }

  @Test
  public void xslAttributeIsAppendedToTheParent() {
    Element parent = doc.createElement("xsl:attribute-set");
    // createXMLElement returns the parent it appended to, not the new xsl:attribute element.
    assertSame(parent, new StyleNode().createXMLElement(doc, parent, "color", "#ff0000"));
    assertStyle("xsl:attribute", "color", "#ff0000", (Element) parent.getFirstChild());
  }

  @Test
  public void staticContentIsFoundInACompiledTemplate() {
    FOTemplate template = new FOTemplate();
    template.newSection();
    StaticContentNode node = new StaticContentNode();
    // Parent and context are null: the node only searches the document it is given.
    node.handleNode(template.getDocument(), null, null);
    assertSame(template.getHeaderElement(), node.getRegionHeader());
    assertSame(template.getFooterElement(), node.getRegionFooter());

    // a plain xsl-fo document: the xsl levels of the path are skipped
    Element root = doc.createElement("fo:root");
    Element ps = doc.createElement("fo:page-sequence");
    Element footer = doc.createElement("fo:static-content");
    footer.setAttribute("flow-name", "region-footer");
    // The document holds only a footer static-content element, directly under fo:page-sequence,
    // with no xsl elements between.
    doc.appendChild(root).appendChild(ps).appendChild(footer);
    // init comes before the node is reused on a second document. The null header afterwards shows
    // that nothing found in the first search is kept.
    node.init();
    node.handleNode(doc, null, null);
    assertNull(node.getRegionHeader());
    assertSame(footer, node.getRegionFooter());
  }
}
