/*
 * Base class for aggregate functions. It reports itself as aggregate, carries a mode flag that
 * callers set, and offers a helper that moves accumulator setup outside the enclosing loop.
 */
package oracle.xdo.template.eft.func;

import oracle.xdo.template.eft.def.EFTDefinition;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Function used to aggregate values. 
 */
public abstract class XSLAggregateFunction extends XSLFunction
{
  protected boolean _aggregateMode = false;

  public XSLAggregateFunction() {
  }

  public boolean isAggregateFunction() { 
    return true;
  }

  public void setAggregateMode(boolean mode) {
    _aggregateMode=mode;
  }

  public boolean isAggregateMode() {
    return _aggregateMode;
  }

  /**
   * Precondition: curElm must be, or sit inside, an xsl:for-each. The value-of that sets up temp
   * name 1 is inserted just before that loop, vnInto is bound in the loop's parent to read the
   * temp back, and the temp name is returned.
   */
  public static final String createAggregateCall(XMLDocument xsl, 
                          Element curElm, String vnInto, String initv)
  {
    Element e = createXSLElement(xsl, "value-of");
    String tname = makeTempName(vnInto, 1);
    e.setAttribute("select", EFTDefinition.getSVString(tname, initv));
    Element current = curElm;
    while(!"xsl:for-each".equals(current.getTagName()))
      current = (Element) current.getParentNode();

    Node parent = current.getParentNode();
    parent.insertBefore(e, current);
    appendVariable(xsl, (Element)parent, vnInto, 
                                   EFTDefinition.getGVString(tname));

    return tname;
  }
}
