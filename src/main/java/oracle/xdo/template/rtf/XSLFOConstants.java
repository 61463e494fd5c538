package oracle.xdo.template.rtf;

/**
 * Prefixes and namespaces of the XSL-FO stylesheets the template builders write (the namespace
 * texts stand in FOTemplate.FONSResolver).
 */
public interface XSLFOConstants
{
  /**
   * Each prefix pairs with the _NS constant of the same stem below.
   */
  static final String XSL_PREFIX = "xsl";
  static final String FO_PREFIX = "fo";
  static final String XDOFO_PREFIX = "xdofo";
  static final String XDOXSLT_PREFIX = "xdoxslt";
  static final String XDOXLIFF_PREFIX = "xdoxliff";
  static final String SVG_PREFIX = "svg";

  /**
   * Taken from FONSResolver, so the namespaces written with these prefixes are the ones it
   * resolves.
   */
  static final String XSL_NS = FOTemplate.FONSResolver.XSL_NAMESPACE;
  static final String FO_NS = FOTemplate.FONSResolver.FO_NAMESPACE;
  static final String XDOFO_NS = FOTemplate.FONSResolver.XDOFO_NAMESPACE;
  static final String XDOXSLT_NS = FOTemplate.FONSResolver.XDOXSLT_NAMESPACE;
  static final String XDOXLIFF_NS = FOTemplate.FONSResolver.XDOXLIFF_NAMESPACE;
  static final String SVG_NS = FOTemplate.FONSResolver.SVG_NAMESPACE;
}
