/*
 * Sets up a namespace-aware DOM parser whose node factory makes every parsed document an
 * FOTemplate.FODocument. The factory is installed in the constructor, and if installing it throws,
 * the exception is only logged.
 */
package oracle.xdo.template.eft.xml;

import oracle.xdo.common.log.Logger;
import oracle.xdo.template.rtf.FOTemplate;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.NodeFactory;
import oracle.xml.parser.v2.XMLDocument;

public class EFTDOMParser
  extends DOMParser
{  
  public EFTDOMParser()
  {
    setEFTFactory();
  }

  
  protected final void setEFTFactory()
  {
    try {
      setNodeFactory(new EFTNodeFactory());
    } catch (Exception ex) {
      Logger.log(this, ex);
    }
  }

  public static class EFTNodeFactory
    extends NodeFactory
  {
    @Override
    public boolean isNamespaceAware() { return true; };

    /**
     * Each document this parser builds starts as this FODocument subclass.
     */
    @Override
    public XMLDocument createDocument() { return new FOTemplate.FODocument(); };
  }
}
