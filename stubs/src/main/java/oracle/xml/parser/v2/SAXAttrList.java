// Small replacement standing in for the outside XML parser (oracle.xml.parser.v2): an attribute list
// serving both the SAX1 AttributeList and the SAX2 Attributes interfaces.
package oracle.xml.parser.v2;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.AttributeList;
import org.xml.sax.Attributes;

public class SAXAttrList implements AttributeList, Attributes {
  // per attribute: uri, local name, qualified name, type, value
  private final List<String[]> mAttrs;

  public SAXAttrList(int size) {
    mAttrs = new ArrayList<String[]>(Math.max(size, 4));
  }

  public void addAttribute(String uri, String localName, String qName, String type, String value) {
    mAttrs.add(new String[] { uri == null ? "" : uri, localName == null ? "" : localName, qName,
                              type == null ? "CDATA" : type, value });
  }

  public void addAttribute(String name, String type, String value) {
    addAttribute("", name, name, type, value);
  }

  public void removeAttribute(String qName) {
    int i = getIndex(qName);
    if (i >= 0)
      mAttrs.remove(i);
  }

  public void clear() {
    mAttrs.clear();
  }

  private String field(int i, int f) {
    return i >= 0 && i < mAttrs.size() ? mAttrs.get(i)[f] : null;
  }

  public int getLength() {
    return mAttrs.size();
  }

  public String getName(int i) {
    return field(i, 2);
  }

  public String getURI(int i) {
    return field(i, 0);
  }

  public String getLocalName(int i) {
    return field(i, 1);
  }

  public String getQName(int i) {
    return field(i, 2);
  }

  public String getType(int i) {
    return field(i, 3);
  }

  public String getValue(int i) {
    return field(i, 4);
  }

  public int getIndex(String qName) {
    for (int i = 0; i < mAttrs.size(); i++)
      if (mAttrs.get(i)[2].equals(qName))
        return i;
    return -1;
  }

  public int getIndex(String uri, String localName) {
    for (int i = 0; i < mAttrs.size(); i++)
      if (mAttrs.get(i)[0].equals(uri) && mAttrs.get(i)[1].equals(localName))
        return i;
    return -1;
  }

  public String getType(String qName) {
    return getType(getIndex(qName));
  }

  public String getType(String uri, String localName) {
    return getType(getIndex(uri, localName));
  }

  public String getValue(String qName) {
    return getValue(getIndex(qName));
  }

  public String getValue(String uri, String localName) {
    return getValue(getIndex(uri, localName));
  }
}
