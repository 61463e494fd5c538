/*
 * Turns a List into nested text:list markup written to a temporary stream, and renders each item's
 * body through the shared ParagraphRender. render first builds a single list style for the whole
 * list from all of its items and registers it with the StyleManager. The constructor leaves the
 * StyleManager unset, so setStyleManager has to be called before render. Render then walks the
 * items and opens or closes text:list and text:list-item elements as the level changes. Label
 * images are loaded here and stored in the package through ParagraphRender.storeImage.
 */
package oracle.xdo.flowgenerator.odt;

import java.io.IOException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo.common.image.ImageReader;
import oracle.xdo.common.io.TmpOutputStream;
import oracle.xdo.common.log.Logger;
import oracle.xdo.flowgenerator.List;
import oracle.xdo.flowgenerator.ListItem;
import oracle.xdo.flowgenerator.ListStyleManager;
import oracle.xdo.flowgenerator.Paragraph;
import oracle.xdo.generator.util.XMLEscape;

/**
 * Writes lists as nested text:list elements. The labels come from a list style made of the
 * numbering of the first item's list ID (see ListStyleManager; without one the label is the item's text) and
 * the indents of the items; an image level has the image as its label.
 */
public class ListRender {

  private ParagraphRender mParaRender;
  private TmpOutputStream mOut;
  private StyleManager mStyles;
  private ListStyleManager mListStyles;

  public ListRender(ParagraphRender pr, TmpOutputStream out, String locale,
                    ListStyleManager listStyles) {
    mParaRender = pr;
    mOut = out;
    mListStyles = listStyles;
  }

  public void setOutput(TmpOutputStream out) {
    mOut = out;
  }

  public void setStyleManager(StyleManager styles) {
    mStyles = styles;
  }

  /**
   * Writes a list.
   * @param ps master page or page break to start the list with, or null
   */
  public void render(List list, PageStatus ps) {
    Vector items = list.getListItems();
    // An empty list writes nothing, not even an empty text:list element.
    if (items.isEmpty())
      return;

    String style = mStyles.addListStyle(levelStyles(items));
    StringBuilder buf = new StringBuilder();
    buf.append("<text:list text:style-name=\"").append(style).append("\">");
    // depth: open text:list elements; itemOpen[d]: a list-item is open in the list at depth d
    int depth = 1;
    // Slots go up to maxLevel + 1, the deepest depth an item can reach because depth is level + 1;
    // slot 0 is never used. Example: levels 0 to 2 give an array of 4 and depths 1 to 3.
    boolean[] itemOpen = new boolean[maxLevel(items) + 2];
    // The page status goes only to the first paragraph rendered in the list and is cleared after
    // it.
    PageStatus first = ps;
    for (int i = 0; i < items.size(); i++) {
      ListItem item = (ListItem) items.elementAt(i);
      // Maps the zero-based item level to the nesting depth it needs. Negative levels are clamped
      // to 0, so they sit in the outermost list at depth 1.
      int level = Math.max(0, item.getLevel()) + 1;
      // Moving up: each deeper list first closes its open item, then itself, until the item's
      // depth is reached.
      while (depth > level) {
        if (itemOpen[depth])
          buf.append("</text:list-item>");
        itemOpen[depth] = false;
        buf.append("</text:list>");
        depth--;
      }
      // A sibling at the same depth closes the previous item before opening its own.
      if (depth == level && itemOpen[depth])
        buf.append("</text:list-item>");
      // Moving down: a nested text:list is placed inside a list-item, and one is opened where none
      // is. Example: a first item at level 2 starting from depth 1 writes list-item, list,
      // list-item, list, then its own list-item.
      while (depth < level) {
        if (!itemOpen[depth])
          buf.append("<text:list-item>");
        itemOpen[depth] = true;
        buf.append("<text:list>");
        depth++;
      }
      buf.append("<text:list-item>");
      itemOpen[depth] = true;

      // The tags are flushed before the body so the item's paragraphs land inside the list-item
      // just opened.
      write(buf.toString());
      buf.setLength(0);
      Vector body = item.getListBody();
      // An item with no body gets one empty paragraph, so it still writes a text:p.
      if (body.isEmpty())
        body = new Vector(Collections.singletonList(new Paragraph()));
      for (int j = 0; j < body.size(); j++) {
        // inList is true, so ParagraphRender leaves out margins and text indent and the list
        // style's indents apply.
        mParaRender.render((Paragraph) body.elementAt(j), first, true);
        first = null;
      }
    }
    // After the last item, closes every list still open down to the outermost, each with its open
    // item.
    for (; depth >= 1; depth--) {
      if (itemOpen[depth])
        buf.append("</text:list-item>");
      buf.append("</text:list>");
    }
    write(buf.toString());
  }

  /**
   * Write errors are logged, not thrown, so the rest of the list is still rendered.
   */
  private void write(String s) {
    try {
      mOut.print(s);
    } catch (IOException e) {
      Logger.log(this, e);
    }
  }

  /**
   * Uses the raw levels; because max starts at 0, negative levels never lower the result below 0.
   */
  private static int maxLevel(Vector items) {
    int max = 0;
    for (int i = 0; i < items.size(); i++)
      max = Math.max(max, ((ListItem) items.elementAt(i)).getLevel());
    return max;
  }

  /**
   * Builds one list-level style for each level from 0 to the highest. The numbering comes from the
   * template that ListStyleManager maps the first item's list style ID to, and the indents come
   * from the first item found at each level.
   */
  private String levelStyles(Vector items) {
    Vector numbering = null;
    ListItem firstItem = (ListItem) items.elementAt(0);
    if (mListStyles != null)
      numbering = mListStyles.getListLevelStylesForTemplate(
        mListStyles.getTemplateIDForListID(firstItem.getListStyle()));

    StringBuilder buf = new StringBuilder();
    for (int level = 0; level <= maxLevel(items); level++) {
      ListItem indents = null;
      for (int i = 0; i < items.size() && indents == null; i++) {
        if (((ListItem) items.elementAt(i)).getLevel() == level)
          indents = (ListItem) items.elementAt(i);
      }
      // Default indent is 18pt per level and the default label offset is -18pt. Example: level 1
      // with no item of its own gets a 36pt margin and tab stop, and its first line starts at
      // 18pt.
      float indent = indents != null && indents.getIndent() > 0 ? indents.getIndent() :
                     18f * (level + 1);
      float offset = indents != null && indents.getLabelOffset() != 0 ?
                     indents.getLabelOffset() : -18f;
      // Levels beyond the template's size get no entry and fall through to the bullet branch with
      // the default bullet.
      Hashtable num = numbering != null && level < numbering.size() ?
                      (Hashtable) numbering.elementAt(level) : null;
      String format = num == null ? null : (String) num.get(ListStyleManager.KEY_FORMAT);
      String element;
      String image = num == null ? null : imagePath((String) num.get(ListStyleManager.KEY_IMAGE));
      // An image that loads takes precedence over any number or bullet format of the level; if it
      // fails to load, the level uses the other branches.
      if (image != null) {
        element = "text:list-level-style-image";
        buf.append('<').append(element).append(" text:level=\"").append(level + 1)
          .append("\" xlink:href=\"").append(image)
          .append("\" xlink:type=\"simple\" xlink:show=\"embed\" xlink:actuate=\"onLoad\">");
      } else if (numbering == null) {
        // no numbering from a ListStyleManager: the item's label is its own text, so none of the style's;
        // an empty label has no tab after it, so the first line starts at the indent
        element = "text:list-level-style-number";
        offset = 0;
        buf.append('<').append(element).append(" text:level=\"").append(level + 1)
          .append("\" style:num-format=\"\">");
      } else if (format == null || ListStyleManager.FORMAT_BULLET.equals(format)) {
        // A missing or empty bullet character becomes U+2022; the bullet branch is also used when
        // the level has no format at all.
        String bullet = num == null ? null : (String) num.get(ListStyleManager.KEY_BULLET);
        element = "text:list-level-style-bullet";
        buf.append('<').append(element).append(" text:level=\"").append(level + 1)
          .append("\" text:bullet-char=\"")
          .append(XMLEscape.escape(bullet == null || bullet.length() == 0 ? "\u2022" : bullet))
          .append("\">");
      } else {
        // Numbered label: numFormat maps the format, prefix and suffix are written only when
        // present, and the start value is written as it is.
        element = "text:list-level-style-number";
        buf.append('<').append(element).append(" text:level=\"").append(level + 1)
          .append("\" style:num-format=\"").append(numFormat(format)).append('"');
        appendAttr(buf, "style:num-prefix", (String) num.get(ListStyleManager.KEY_PREFIX));
        appendAttr(buf, "style:num-suffix", (String) num.get(ListStyleManager.KEY_SUFFIX));
        Object start = num.get(ListStyleManager.KEY_START);
        if (start != null)
          buf.append(" text:start-value=\"").append(start).append('"');
        buf.append('>');
      }
      buf.append("<style:list-level-properties");
      // The image size is written only when the level gives both a width and a height.
      if (image != null) {
        Float w = (Float) num.get(ListStyleManager.KEY_IMAGE_WIDTH);
        Float h = (Float) num.get(ListStyleManager.KEY_IMAGE_HEIGHT);
        if (w != null && h != null)
          buf.append(" fo:width=\"").append(ParagraphRender.pt(w.floatValue()))
            .append("\" fo:height=\"").append(ParagraphRender.pt(h.floatValue())).append('"');
      }
      // Label-alignment mode: tab stop and left margin both sit at the indent, and the first line
      // is shifted by the offset, so the label starts at indent + offset.
      buf.append(" text:list-level-position-and-space-mode=\"label-alignment\">" +
                 "<style:list-level-label-alignment text:label-followed-by=\"listtab\"" +
                 " text:list-tab-stop-position=\"").append(ParagraphRender.pt(indent))
        .append("\" fo:text-indent=\"").append(ParagraphRender.pt(offset))
        .append("\" fo:margin-left=\"").append(ParagraphRender.pt(indent))
        .append("\"/></style:list-level-properties></").append(element).append('>');
    }
    return buf.toString();
  }

  // the label image stored in the package, or null when there is none or it cannot be read
  private String imagePath(String uri) {
    // A level without an image URI skips loading.
    if (uri == null)
      return null;
    ImageReader reader = new ImageReader();
    // A failed load is logged and returns null, so the caller falls back to a bullet or number for
    // this level.
    if (!reader.load(uri)) {
      Logger.log(this, "Failed to load list image " + uri + ".", Logger.ERROR);
      return null;
    }
    return mParaRender.storeImage(reader, uri);
  }

  /**
   * A null value leaves the attribute out entirely rather than writing it empty.
   */
  private static void appendAttr(StringBuilder buf, String name, String value) {
    if (value != null)
      buf.append(' ').append(name).append("=\"").append(XMLEscape.escape(value)).append('"');
  }

  /**
   * Maps the ListStyleManager formats to ODF num-format values. FORMAT_NONE gives an empty format,
   * and any other format, including a decimal one, gives "1".
   */
  private static String numFormat(String format) {
    if (ListStyleManager.FORMAT_LOWER_ALPHA.equals(format))
      return "a";
    if (ListStyleManager.FORMAT_UPPER_ALPHA.equals(format))
      return "A";
    if (ListStyleManager.FORMAT_LOWER_ROMAN.equals(format))
      return "i";
    if (ListStyleManager.FORMAT_UPPER_ROMAN.equals(format))
      return "I";
    if (ListStyleManager.FORMAT_NONE.equals(format))
      return "";
    return "1";
  }
}
