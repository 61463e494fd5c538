package oracle.xdo.template.rtf;

import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Where the FO of a paragraph is being written: the root (the container the blocks go into,
 * e.g. fo:flow or a table cell), the parent (the current fo:block) and the context node (the
 * current fo:inline). Whoever moves the parent or the context node to another element while
 * text is handled marks the context as switched, so the paragraph does not split the block a
 * second time.
 */
public class FOContext
{
  /**
   * Properties a block keeps only once when a paragraph is split into several blocks (they
   * belong to its first block).
   */
  private static final String[] FIRST_BLOCK_PROPERTIES =
  {
    "id", "break-before", "keep-with-previous", "keep-with-previous.within-page",
    "xdofo:alt", "xdofo:header-level"
  };

  /**
   * Properties that must not repeat on the following blocks of a split paragraph: the borders
   * and padding that separate it from the paragraph before.
   */
  private static final String[] UNDUP_PROPERTIES =
  {
    "border-top", "border-top-style", "border-top-width", "border-top-color",
    "border-before-style", "border-before-width", "border-before-color",
    "space-before", "space-before.optimum", "margin-top"
  };

  /**
   * The paragraph (or other property object) this context works for.
   */
  public RTFProperty mOwner;

  /**
   * Node the blocks are appended to; joinParentToRoot moves the parent under it.
   */
  protected Node mRoot;
  protected Node mParent;
  protected Node mContext;
  /**
   * Set by setContextNode and setParentNode, cleared only by resetSwitch; setRootNode leaves it
   * alone.
   */
  protected boolean mSwitched = false;
  /**
   * Set by the text filter when a line held statements and no literal text.
   */
  protected boolean mIgnoreReturn = false;

  public FOContext(Node root, Node parent, Node context)
  {
    mRoot = root;
    mParent = parent;
    mContext = context;
  }

  public Node getContextNode()
  {
    return mContext;
  }

  public void setContextNode(Element context)
  {
    mContext = context;
    mSwitched = true;
  }

  public XMLElement getParentNode()
  {
    return (XMLElement)mParent;
  }

  public void setParentNode(Node parent)
  {
    mParent = parent;
    mSwitched = true;
  }

  public Node getRootNode()
  {
    return mRoot;
  }

  public void setRootNode(Node root)
  {
    mRoot = root;
  }

  /**
   * Appends the context node to the parent node.
   */
  public void joinContextToParent()
  {
    // appendChild of a node that is already a child moves it to the end, so the check keeps a
    // joined node where it is.
    if (mContext != null && mParent != null && mContext.getParentNode() != mParent)
    {
      mParent.appendChild(mContext);
    }
  }

  /**
   * Appends the parent node to the root node.
   */
  public void joinParentToRoot()
  {
    // Same check as above, so a parent already under the root keeps its place.
    if (mParent != null && mRoot != null && mParent.getParentNode() != mRoot)
    {
      mRoot.appendChild(mParent);
    }
  }

  public boolean isSwitched()
  {
    return mSwitched;
  }

  public void resetSwitch()
  {
    mSwitched = false;
  }

  public boolean getIgnoreReturn()
  {
    return mIgnoreReturn;
  }

  public void setIgnoreReturn(boolean ignore)
  {
    mIgnoreReturn = ignore;
  }

  /**
   * Moves the children of from to the end of to, and takes from out of its parent.
   */
  public static final void adoptChildren(Element to, Element from)
  {
    adoptChildren(to, from, true);
  }

  public static final void adoptChildren(Element to, Element from, boolean removeFrom)
  {
    Node child = from.getFirstChild();
    while (child != null)
    {
      // The next sibling is read first: once appended to to, the child has no sibling left in
      // from.
      Node next = child.getNextSibling();
      to.appendChild(child);
      child = next;
    }
    // With removeFrom false, from stays where it is, empty.
    if (removeFrom && from.getParentNode() != null)
    {
      from.getParentNode().removeChild(from);
    }
  }

  public static final void removeAllChildren(Element e)
  {
    Node child;
    // Taking the first child until there is none works on the live child list.
    while ((child = e.getFirstChild()) != null)
    {
      e.removeChild(child);
    }
  }

  public static final void removeAttribute(Element e, String name)
  {
    if (e != null && e.hasAttribute(name))
    {
      e.removeAttribute(name);
    }
  }

  /**
   * The nearest fo:block at or above the node; the node itself when there is none.
   */
  public static final Element findFOBlock(Element e)
  {
    Node n = e;
    // The walk stops at the document node, so a node outside any fo:block gives back itself.
    while (n != null && n.getNodeType() == Node.ELEMENT_NODE)
    {
      if ("fo:block".equals(((Element)n).getTagName()))
      {
        return (Element)n;
      }
      n = n.getParentNode();
    }
    return e;
  }

  /**
   * Removes from a block copied for the next line of a paragraph what belongs to the first
   * block only.
   */
  public static final void removeProperties(Element e)
  {
    for (int i = 0; i < FIRST_BLOCK_PROPERTIES.length; i++)
    {
      removeAttribute(e, FIRST_BLOCK_PROPERTIES[i]);
    }
  }

  /**
   * Removes from a block copied for the next line of a paragraph the top borders and spacing
   * that would otherwise repeat between the lines.
   */
  public static final void removeUndupProperties(Element e)
  {
    for (int i = 0; i < UNDUP_PROPERTIES.length; i++)
    {
      removeAttribute(e, UNDUP_PROPERTIES[i]);
    }
    // the bottom of the first block stays, the copy starts flush
    NamedNodeMap attrs = e.getAttributes();
    // Runs backwards, since removing an attribute shifts the later ones in the live map.
    for (int i = attrs.getLength() - 1; i >= 0; i--)
    {
      String name = attrs.item(i).getNodeName();
      // The prefixes match the compound forms too, such as padding-before.length.
      if (name.startsWith("padding-top") || name.startsWith("padding-before"))
      {
        e.removeAttribute(name);
      }
    }
  }
}
