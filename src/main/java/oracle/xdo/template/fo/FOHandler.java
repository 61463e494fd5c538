/*
 * Builds formatting objects from SAX1 element events on a stack: startElement maps the element
 * name to an object through create, passes it its attributes and the stack's top as parent, and
 * pushes it; endElement pops it, hands it the buffered text and calls end. Character data waits in
 * mText and becomes an FOPCData child of the current top before the next element starts or when an
 * element ends. Two depth counters switch modes: mIgnoreDepth skips subtrees for which create
 * returns null, and mForeignDepth copies the markup inside an instream-foreign-object into a
 * string instead of building objects. After each element ends, the area tree's page count is
 * checked against the fo-max-pages setting.
 */
package oracle.xdo.template.fo;

import java.util.Stack;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

import oracle.xdo.XDOException;
import oracle.xdo.common.log.Logger;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.SimpleProperties;
import oracle.xdo.template.fo.elements.FOBasicLink;
import oracle.xdo.template.fo.elements.FOBidiOverride;
import oracle.xdo.template.fo.elements.FOBlock;
import oracle.xdo.template.fo.elements.FOBlockContainer;
import oracle.xdo.template.fo.elements.FOExternalGraphic;
import oracle.xdo.template.fo.elements.FOFlow;
import oracle.xdo.template.fo.elements.FOInline;
import oracle.xdo.template.fo.elements.FOInstreamForeignObject;
import oracle.xdo.template.fo.elements.FOLayoutMasterSet;
import oracle.xdo.template.fo.elements.FOLeader;
import oracle.xdo.template.fo.elements.FOMarker;
import oracle.xdo.template.fo.elements.FOObject;
import oracle.xdo.template.fo.elements.FOPCData;
import oracle.xdo.template.fo.elements.FOPageNumber;
import oracle.xdo.template.fo.elements.FOPageSequence;
import oracle.xdo.template.fo.elements.FOPageSequenceMaster;
import oracle.xdo.template.fo.elements.FORegion;
import oracle.xdo.template.fo.elements.FORetrieveMarker;
import oracle.xdo.template.fo.elements.FORoot;
import oracle.xdo.template.fo.elements.FOSimplePageMaster;
import oracle.xdo.template.fo.elements.FOWrapper;
import oracle.xdo.template.fo.elements.list.FOListBlock;
import oracle.xdo.template.fo.elements.list.FOListItem;
import oracle.xdo.template.fo.elements.list.FOListItemBody;
import oracle.xdo.template.fo.elements.list.FOListItemLabel;
import oracle.xdo.template.fo.elements.table.FOTable;
import oracle.xdo.template.fo.elements.table.FOTableBody;
import oracle.xdo.template.fo.elements.table.FOTableCell;
import oracle.xdo.template.fo.elements.table.FOTableColumn;
import oracle.xdo.template.fo.elements.table.FOTableFooter;
import oracle.xdo.template.fo.elements.table.FOTableHeader;
import oracle.xdo.template.fo.elements.table.FOTableRow;
import oracle.xdo.template.fo.elements.xdofo.XDOFOAddPageTotal;
import oracle.xdo.template.fo.elements.xdofo.XDOFOAlterPageNum;
import oracle.xdo.template.fo.elements.xdofo.XDOFOAttribute;
import oracle.xdo.template.fo.elements.xdofo.XDOFOAttributeSet;
import oracle.xdo.template.fo.elements.xdofo.XDOFOCatalogIndexInfo;
import oracle.xdo.template.fo.elements.xdofo.XDOFODHtml;
import oracle.xdo.template.fo.elements.xdofo.XDOFODHtml2FO;
import oracle.xdo.template.fo.elements.xdofo.XDOFODHtmlContents;
import oracle.xdo.template.fo.elements.xdofo.XDOFODHtmlHeader;
import oracle.xdo.template.fo.elements.xdofo.XDOFODocIndex;
import oracle.xdo.template.fo.elements.xdofo.XDOFOTab;

/**
 * Builds the formatting object tree from the SAX1 events of an XSL-FO document. Each page sequence
 * is laid out and written when it ends. The content of an instream-foreign-object is kept as a
 * string in its foreign-object property; xdofo:attribute text goes to its attribute set.
 */
public class FOHandler implements DocumentHandler
{
  /** Thrown when the page limit (property fo-max-pages) is reached; ends the document early. */
  public static class LimitPageException extends RuntimeException
  {
    public LimitPageException(String msg)
    {
      super(msg);
    }
  }

  /**
   * Shared with FORoot, and set on any object whose init left its mATree null.
   */
  private AreaTree mTree;
  /**
   * Open formatting objects, innermost on top; the top is the parent of the next object created.
   */
  private Stack<FOObject> mStack = new Stack<FOObject>();
  /**
   * Character data not yet given to an object; emptied by flushText or when an xdofo:attribute
   * ends.
   */
  private StringBuffer mText = new StringBuffer();
  /**
   * Nesting depth inside a skipped subtree, 0 when not skipping; starts count up and ends count
   * down, so skipping stops at the end tag of the element that began it.
   */
  private int mIgnoreDepth;
  /**
   * 1 while directly inside an instream-foreign-object, one more for each nested element; its
   * markup is collected in mForeign.
   */
  private int mForeignDepth;
  private StringBuffer mForeign;
  private Locator mLocator;

  public FOHandler(AreaTree tree)
  {
    mTree = tree;
  }

  public AreaTree getAreaTree()
  {
    return mTree;
  }

  public void setDocumentLocator(Locator locator)
  {
    mLocator = locator;
  }

  public void startDocument()
  {
  }

  public void endDocument()
  {
  }

  private static String local(String name)
  {
    // Drops any prefix before the first colon: "fo:block" gives "block", while "block" stays as it
    // is.
    int c = name.indexOf(':');
    return c < 0 ? name : name.substring(c + 1);
  }

  private static boolean isXdofo(String name)
  {
    // Only the literal "xdofo:" prefix counts; other prefixes are matched as ordinary formatting
    // object names.
    return name.startsWith("xdofo:");
  }

  /** The formatting object for an element name, or null for an element whose subtree is skipped. */
  protected FOObject create(String name)
  {
    String n = local(name);
    if (isXdofo(name))
    {
      if (n.equals("attribute-set")) return new XDOFOAttributeSet();
      if (n.equals("attribute")) return new XDOFOAttribute();
      if (n.equals("tab")) return new XDOFOTab();
      if (n.equals("add-page-total") || n.equals("page-total")) return new XDOFOAddPageTotal();
      if (n.equals("alter-page-number") || n.equals("set-page-number")) return new XDOFOAlterPageNum();
      if (n.equals("dhtml")) return new XDOFODHtml();
      if (n.equals("dhtml-header")) return new XDOFODHtmlHeader();
      if (n.equals("dhtml-contents")) return new XDOFODHtmlContents();
      if (n.equals("dhtml2fo") || n.equals("html2fo")) return new XDOFODHtml2FO();
      if (n.equals("doc-index")) return new XDOFODocIndex();
      if (n.equals("catalog-index-info")) return new XDOFOCatalogIndexInfo();
      // Unrecognised xdofo elements are laid out as inlines.
      return new FOInline();
    }
    if (n.equals("root")) return new FORoot(mTree);
    if (n.equals("layout-master-set")) return new FOLayoutMasterSet();
    if (n.equals("simple-page-master")) return new FOSimplePageMaster();
    if (n.startsWith("region-")) return new FORegion(n);
    if (n.equals("page-sequence-master")) return new FOPageSequenceMaster();
    // Matched by suffix, so every name ending in page-master-reference gets a reference object
    // carrying its own name.
    if (n.endsWith("page-master-reference") || n.equals("repeatable-page-master-alternatives"))
      return new FOPageSequenceMaster.Ref(n);
    if (n.equals("page-sequence")) return new FOPageSequence();
    if (n.equals("flow")) return new FOFlow(false);
    if (n.equals("static-content")) return new FOFlow(true);
    if (n.equals("block") || n.equals("table-and-caption") || n.equals("table-caption")
        || n.equals("footnote-body")) return new FOBlock();
    if (n.equals("block-container")) return new FOBlockContainer();
    if (n.equals("inline") || n.equals("footnote") || n.equals("inline-container")) return new FOInline();
    if (n.equals("wrapper")) return new FOWrapper();
    if (n.equals("basic-link")) return new FOBasicLink();
    if (n.equals("bidi-override")) return new FOBidiOverride();
    if (n.equals("list-block")) return new FOListBlock();
    if (n.equals("list-item")) return new FOListItem();
    if (n.equals("list-item-label")) return new FOListItemLabel();
    if (n.equals("list-item-body")) return new FOListItemBody();
    if (n.equals("external-graphic")) return new FOExternalGraphic();
    if (n.equals("instream-foreign-object")) return new FOInstreamForeignObject();
    if (n.equals("page-number") || n.equals("page-number-citation")) return new FOPageNumber();
    if (n.equals("marker")) return new FOMarker();
    if (n.equals("table")) return new FOTable();
    if (n.equals("table-column")) return new FOTableColumn();
    if (n.equals("table-header")) return new FOTableHeader();
    if (n.equals("table-footer")) return new FOTableFooter();
    if (n.equals("table-body")) return new FOTableBody();
    if (n.equals("table-row")) return new FOTableRow();
    if (n.equals("table-cell")) return new FOTableCell();
    if (n.equals("leader")) return new FOLeader();
    // Null makes startElement skip the element and its whole subtree.
    if (n.equals("title") || n.equals("declarations")
        || n.equals("bookmark-tree")) return null;
    if (n.equals("retrieve-marker")) return new FORetrieveMarker();
    Logger.log("Unknown formatting object " + name + " is laid out as a block", Logger.STATEMENT);
    return new FOBlock();
  }

  public void startElement(String name, AttributeList attrs) throws SAXException
  {
    if (mForeignDepth > 0)
    {
      // Inside foreign content the start tag is rebuilt as text, with its attribute values
      // escaped, and no object is made.
      mForeign.append('<').append(name);
      for (int i = 0; i < attrs.getLength(); i++)
        mForeign.append(' ').append(attrs.getName(i)).append("=\"")
                .append(escape(attrs.getValue(i))).append('"');
      mForeign.append('>');
      mForeignDepth++;
      return;
    }
    if (mIgnoreDepth > 0)
    {
      mIgnoreDepth++;
      return;
    }
    // Text read so far goes to the current parent first, so it comes before the new child.
    flushText();
    FOObject obj = create(name);
    if (obj == null)
    {
      mIgnoreDepth = 1;
      return;
    }
    SimpleProperties props = new SimpleProperties();
    for (int i = 0; i < attrs.getLength(); i++)
    {
      String an = attrs.getName(i);
      // Namespace declarations are not stored as properties.
      if (an.startsWith("xmlns"))
        continue;
      props.put(AttrKey.getAttrKey(an), attrs.getValue(i));
    }
    // The parent is null only for the outermost element.
    FOObject parent = mStack.isEmpty() ? null : mStack.peek();
    obj.init(parent, props);
    if (obj.mATree == null)
      obj.mATree = mTree;
    mStack.push(obj);
    // Entering foreign mode after the push puts this object's own end tag at depth 1. For example,
    // ifo, svg and g start at depths 1, 2 and 3; the ends of g and svg go back to 1, and the end
    // of ifo is handled below.
    if (obj instanceof FOInstreamForeignObject)
    {
      mForeignDepth = 1;
      mForeign = new StringBuffer();
    }
  }

  public void endElement(String name) throws SAXException
  {
    // A depth above 1 means a nested foreign element is closing; depth 1 is the
    // instream-foreign-object itself, which is also popped normally.
    if (mForeignDepth > 1)
    {
      mForeign.append("</").append(name).append('>');
      mForeignDepth--;
      return;
    }
    if (mIgnoreDepth > 0)
    {
      // The skipped element's own end tag also lands here, so it is never popped.
      mIgnoreDepth--;
      return;
    }
    if (mForeignDepth == 1)
    {
      mForeignDepth = 0;
      // Trimmed; whitespace-only markup leaves the property unset.
      String fo = mForeign.toString().trim();
      if (fo.length() > 0)
        mStack.peek().mProperties.put(AttrKey.FO_FOREIGN_OBJECT, fo);
      mForeign = null;
    }
    // Buffered text is put into the element before executeHtml2FO is given this handler; its
    // XDOException is wrapped as a SAXException.
    if (mStack.peek() instanceof XDOFODHtml2FO)
    {
      // the converted HTML becomes the content of the element
      flushText();
      try
      {
        ((XDOFODHtml2FO) mStack.peek()).executeHtml2FO(this);
      }
      catch (XDOException e)
      {
        throw new SAXException(e);
      }
    }
    FOObject obj = mStack.pop();
    // An xdofo:attribute's text is not added as a child: all of it becomes the attribute value and
    // the buffer is cleared.
    if (obj instanceof XDOFOAttribute)
    {
      ((XDOFOAttribute) obj).setAttribute(mText.toString());
      mText.setLength(0);
    }
    else
    {
      flushText(obj);
    }
    obj.end();
    // The setting is read at every element end; the default "0" turns the limit off, and a
    // non-numeric value throws NumberFormatException. With 10, the first element end after the
    // tree reaches 10 pages throws, after that element's end has run.
    int max = Integer.parseInt(mTree.getConfig("fo-max-pages", "0"));
    if (max > 0 && mTree.getPageCount() >= max)
      throw new LimitPageException("page limit " + max + " reached");
  }

  private void flushText()
  {
    // While an xdofo:attribute is on top its text stays buffered, to be collected when the
    // attribute ends.
    if (!mStack.isEmpty() && !(mStack.peek() instanceof XDOFOAttribute))
      flushText(mStack.peek());
  }

  /** Adds the text read so far to parent as character data. */
  private void flushText(FOObject parent)
  {
    if (mText.length() == 0)
      return;
    String text = mText.toString();
    // The buffer is cleared before the checks below, so text they reject is dropped rather than
    // kept for a later element.
    mText.setLength(0);
    if (parent.getChildren() == null || parent.mProperties == null)
      return;
    // The && binds first: text is dropped when the parent takes no text, or when it is whitespace
    // only and the parent is not an FOBlock; whitespace therefore survives only in blocks.
    if (!parent.mCanHaveText || text.trim().length() == 0 && !(parent instanceof FOBlock))
      return;
    FOPCData pc = new FOPCData();
    // The new node receives parent through init, as the objects made in startElement do.
    pc.init(parent, new SimpleProperties());
    pc.mCDATA = text;
  }

  public void characters(char[] ch, int start, int length)
  {
    if (mForeignDepth > 0)
      mForeign.append(escape(new String(ch, start, length)));
    else if (mIgnoreDepth == 0)
      mText.append(ch, start, length);
  }

  public void ignorableWhitespace(char[] ch, int start, int length)
  {
    // Treated as ordinary characters, so the whitespace rules of flushText apply to it too.
    characters(ch, start, length);
  }

  public void processingInstruction(String target, String data)
  {
  }

  private static String escape(String s)
  {
    // '&' is replaced first so the entities added next are not escaped again: a<b&c gives
    // a&lt;b&amp;c.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
  }
}
