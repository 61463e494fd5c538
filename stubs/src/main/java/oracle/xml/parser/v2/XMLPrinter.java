// Small replacement standing in for the outside XML parser (oracle.xml.parser.v2): writes a DOM tree as
// XML text, as it stands (no indentation is added, so text content is kept exactly); namespaces of
// elements and attributes made with a namespace but no declaration are declared where they are used.
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.XMLConstants;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

final class XMLPrinter {
  private final Writer mOut;
  private final CharsetEncoder mEncoder;
  // prefix -> namespace URI declared by each open element
  private final Deque<Map<String, String>> mScopes = new ArrayDeque<Map<String, String>>();

  private XMLPrinter(Writer out, String encoding) {
    mOut = out;
    CharsetEncoder enc = null;
    try {
      enc = Charset.forName(javaEncoding(encoding)).newEncoder();
    } catch (Exception e) {
    }
    mEncoder = enc;
  }

  /** Maps the IANA names documents carry to the names Java knows ("UTF8" and the like pass as they are). */
  static String javaEncoding(String encoding) {
    if (encoding == null || encoding.length() == 0)
      return "UTF-8";
    return encoding;
  }

  static void printDocument(Document doc, Writer out, String encoding) throws IOException {
    XMLPrinter p = new XMLPrinter(out, encoding);
    String version = doc.getXmlVersion() != null ? doc.getXmlVersion() : "1.0";
    out.write("<?xml version=\"" + version + "\" encoding=\"" + encoding + "\"?>\n");
    for (Node n = doc.getFirstChild(); n != null; n = n.getNextSibling()) {
      p.print(n);
      if (n.getNodeType() != Node.ELEMENT_NODE || n.getNextSibling() != null)
        out.write('\n');
    }
  }

  private void print(Node n) throws IOException {
    switch (n.getNodeType()) {
    case Node.ELEMENT_NODE:
      mOut.write('<');
      mOut.write(n.getNodeName());
      NamedNodeMap attrs = n.getAttributes();
      Map<String, String> scope = new HashMap<String, String>();
      for (int i = 0; i < attrs.getLength(); i++) {
        String name = attrs.item(i).getNodeName();
        if (name.equals("xmlns") || name.startsWith("xmlns:"))
          scope.put(name.length() == 5 ? "" : name.substring(6), attrs.item(i).getNodeValue());
      }
      mScopes.push(scope);
      Map<String, String> added = new LinkedHashMap<String, String>();
      declare(n, added);
      for (int i = 0; i < attrs.getLength(); i++) {
        Node a = attrs.item(i);
        if (a.getPrefix() != null && !XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI()))
          declare(a, added);
        mOut.write(' ');
        mOut.write(a.getNodeName());
        mOut.write("=\"");
        escape(a.getNodeValue(), true);
        mOut.write('"');
      }
      for (Map.Entry<String, String> d : added.entrySet()) {
        mOut.write(d.getKey().length() == 0 ? " xmlns=\"" : " xmlns:" + d.getKey() + "=\"");
        escape(d.getValue(), true);
        mOut.write('"');
      }
      if (n.getFirstChild() == null) {
        mOut.write("/>");
      } else {
        mOut.write('>');
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
          print(c);
        mOut.write("</");
        mOut.write(n.getNodeName());
        mOut.write('>');
      }
      mScopes.pop();
      break;
    case Node.TEXT_NODE:
      escape(n.getNodeValue(), false);
      break;
    case Node.CDATA_SECTION_NODE:
      mOut.write("<![CDATA[");
      mOut.write(n.getNodeValue().replace("]]>", "]]]]><![CDATA[>"));
      mOut.write("]]>");
      break;
    case Node.COMMENT_NODE:
      mOut.write("<!--");
      mOut.write(n.getNodeValue());
      mOut.write("-->");
      break;
    case Node.PROCESSING_INSTRUCTION_NODE:
      ProcessingInstruction pi = (ProcessingInstruction) n;
      mOut.write("<?");
      mOut.write(pi.getTarget());
      if (pi.getData() != null && pi.getData().length() > 0) {
        mOut.write(' ');
        mOut.write(pi.getData());
      }
      mOut.write("?>");
      break;
    case Node.ENTITY_REFERENCE_NODE:
      mOut.write('&');
      mOut.write(n.getNodeName());
      mOut.write(';');
      break;
    case Node.DOCUMENT_TYPE_NODE:
      DocumentType dt = (DocumentType) n;
      mOut.write("<!DOCTYPE ");
      mOut.write(dt.getName());
      if (dt.getPublicId() != null)
        mOut.write(" PUBLIC \"" + dt.getPublicId() + "\" \"" + dt.getSystemId() + "\"");
      else if (dt.getSystemId() != null)
        mOut.write(" SYSTEM \"" + dt.getSystemId() + "\"");
      if (dt.getInternalSubset() != null && dt.getInternalSubset().length() > 0)
        mOut.write(" [" + dt.getInternalSubset() + "]");
      mOut.write('>');
      break;
    case Node.DOCUMENT_FRAGMENT_NODE:
    case Node.DOCUMENT_NODE:
      for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
        print(c);
      break;
    default:
      break;
    }
  }

  /** Adds a declaration when the node's namespace is not the one its prefix has in scope. */
  private void declare(Node n, Map<String, String> added) {
    if (n.getLocalName() == null)
      return; // made without namespace (DOM level 1): printed by its name as it is
    String prefix = n.getPrefix() == null ? "" : n.getPrefix();
    String uri = n.getNamespaceURI() == null ? "" : n.getNamespaceURI();
    if (prefix.equals("xml") || (uri.length() == 0 && prefix.length() > 0))
      return;
    String inScope = "";
    for (Map<String, String> m : mScopes) {
      if (m.containsKey(prefix)) {
        inScope = m.get(prefix);
        break;
      }
    }
    if (!uri.equals(inScope)) {
      mScopes.peek().put(prefix, uri);
      added.put(prefix, uri);
    }
  }

  private void escape(String s, boolean attr) throws IOException {
    if (s == null)
      return;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
      case '&': mOut.write("&amp;"); break;
      case '<': mOut.write("&lt;"); break;
      case '>': mOut.write("&gt;"); break;
      case '"':
        mOut.write(attr ? "&quot;" : "\"");
        break;
      case '\n':
        mOut.write(attr ? "&#10;" : "\n");
        break;
      case '\r': mOut.write("&#13;"); break;
      case '\t':
        mOut.write(attr ? "&#9;" : "\t");
        break;
      default:
        if (Character.isHighSurrogate(c) && i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1))) {
          int cp = Character.toCodePoint(c, s.charAt(i + 1));
          if (mEncoder != null && !mEncoder.canEncode(s.substring(i, i + 2)))
            mOut.write("&#" + cp + ";");
          else
            mOut.write(s, i, 2);
          i++;
        } else if (mEncoder != null && c > 127 && !mEncoder.canEncode(c)) {
          mOut.write("&#" + (int) c + ";");
        } else {
          mOut.write(c);
        }
      }
    }
  }
}
