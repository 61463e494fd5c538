package oracle.xdo.template.online.model.api;

/**
 * The prefixes and namespaces of the XSL-FO stylesheets, as the RTF template builders declare them.
 */
public interface XSLFOConstants extends oracle.xdo.template.rtf.XSLFOConstants {
}
