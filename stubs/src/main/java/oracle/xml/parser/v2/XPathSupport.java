// Small replacement standing in for the outside XML parser (oracle.xml.parser.v2): XPath queries through
// javax.xml.xpath and child lookup, shared by the node classes of this package and oracle.xdo11g.parser.v2.
package oracle.xml.parser.v2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XPathSupport {
  private XPathSupport() {
  }

  public static NodeList selectNodes(Node ctx, String expr, NSResolver resolver) throws XSLException {
    return (NodeList) evaluate(ctx, expr, resolver, XPathConstants.NODESET);
  }

  public static Node selectSingleNode(Node ctx, String expr, NSResolver resolver) throws XSLException {
    NodeList list = selectNodes(ctx, expr, resolver);
    return list.getLength() == 0 ? null : list.item(0);
  }

  private static Object evaluate(Node ctx, String expr, NSResolver resolver,
                                 javax.xml.namespace.QName type) throws XSLException {
    XPath xp = XPathFactory.newDefaultInstance().newXPath();
    xp.setNamespaceContext(new Context(ctx, resolver));
    try {
      return xp.evaluate(expr, ctx, type);
    } catch (XPathExpressionException e) {
      String msg = e.getMessage();
      if (msg == null && e.getCause() != null)
        msg = e.getCause().getMessage();
      throw new XSLException("XPath '" + expr + "': " + msg, e);
    }
  }

  public static NodeList childrenByTagName(Node parent, String name) {
    List<Node> found = new ArrayList<Node>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE && ("*".equals(name) || name.equals(n.getNodeName())))
        found.add(n);
    }
    return new ListNodeList(found);
  }

  /** The nodes of a list as they are now; later changes to the tree do not change the copy. */
  public static NodeList snapshot(NodeList live) {
    List<Node> nodes = new ArrayList<Node>(live.getLength());
    for (int i = 0; i < live.getLength(); i++)
      nodes.add(live.item(i));
    return new ListNodeList(nodes);
  }

  /** A NodeList over a fixed list of nodes. */
  public static class ListNodeList implements NodeList {
    private final List<Node> mNodes;

    public ListNodeList(List<Node> nodes) {
      mNodes = nodes;
    }

    public Node item(int index) {
      return index >= 0 && index < mNodes.size() ? mNodes.get(index) : null;
    }

    public int getLength() {
      return mNodes.size();
    }
  }

  /** Prefixes from the resolver when one is given, otherwise those in scope at the context node. */
  private static class Context implements NamespaceContext {
    private final Node mNode;
    private final NSResolver mResolver;

    Context(Node ctx, NSResolver resolver) {
      Node n = ctx;
      if (n instanceof Document && ((Document) n).getDocumentElement() != null)
        n = ((Document) n).getDocumentElement();
      mNode = n;
      mResolver = resolver;
    }

    public String getNamespaceURI(String prefix) {
      if (XMLConstants.XML_NS_PREFIX.equals(prefix))
        return XMLConstants.XML_NS_URI;
      String uri = null;
      if (mResolver != null)
        uri = mResolver.resolveNamespacePrefix(prefix);
      else if (mNode != null)
        uri = lookup(mNode, prefix);
      return uri == null ? XMLConstants.NULL_NS_URI : uri;
    }

    /** Finds the declaration, also where it was set as a plain "xmlns:p" attribute. */
    private static String lookup(Node n, String prefix) {
      String uri = n.lookupNamespaceURI("".equals(prefix) ? null : prefix);
      if (uri != null)
        return uri;
      String attr = "".equals(prefix) ? "xmlns" : "xmlns:" + prefix;
      for (Node p = n; p != null && p.getNodeType() == Node.ELEMENT_NODE; p = p.getParentNode()) {
        Node a = p.getAttributes().getNamedItem(attr);
        if (a != null)
          return a.getNodeValue();
      }
      return null;
    }

    public String getPrefix(String uri) {
      return null;
    }

    public Iterator<String> getPrefixes(String uri) {
      return Collections.<String>emptyList().iterator();
    }
  }
}
