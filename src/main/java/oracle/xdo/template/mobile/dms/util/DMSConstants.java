/*
 * Holds string constants for writing XHTML, XSL-FO and XSLT output: doctype declarations,
 * namespace URIs, element and attribute names with and without the fo prefix, XPath fragments and
 * CSS class selectors. Fields of an interface are implicitly public static final, so any class can
 * read them by qualified name or by implementing the interface.
 */
package oracle.xdo.template.mobile.dms.util;

/**
 * Constant definitions for HTML, FO and XSL constants.
 */
public interface DMSConstants
{
  /**
   * Full document type declarations placed before the root element of XHTML 1.0 output; the
   * transitional form allows presentational markup that the strict form rejects.
   */
  public static final String DTD_TRANSITIONAL_DECL =
    "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">";
  public static final String DTD_STRICT_DECL =
    "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">";
  public static final String NS_XHTML = "http://www.w3.org/1999/xhtml";

  /**
   * Namespace URIs for FO extension elements, then XSLT, XSL-FO and SVG; SVG content can be
   * embedded through an instream-foreign-object element.
   */
  public static final String XDOFO_NAMESPACE =  "http://xmlns.oracle.com/oxp/fo/extensions";
  public static final String XSL_NAMESPACE   = "http://www.w3.org/1999/XSL/Transform";
  public static final String FO_NAMESPACE    = "http://www.w3.org/1999/XSL/Format";
  public static final String SVG_NAMESPACE = "http://www.w3.org/2000/svg";

  /**
   * Attribute name and value for a generated stylesheet's version; 2.0 requires an XSLT 2.0
   * processor.
   */
  public static final String ATTR_VERSION = "version";
  
  public static final String XSLT_VERSION = "2.0";
  
  /**
   * Unprefixed local names of XSL-FO elements, usable where the FO namespace is the default or a
   * prefix is added when writing.
   */
  public static final String LAYOUT_MASTER_SET        = "layout-master-set";
  public static final String SIMPLE_PAGE_MASTER       = "simple-master-master";
  public static final String REGION_BEFORE            = "region-before";
  public static final String REGION_BODY              = "region-body";
  public static final String REGION_AFTER             = "region-after";
  public static final String PAGE_SEQUENCE_MASTER     = "page-sequence-master";
  public static final String REPEATABLE_PAGE_MASTER_ALTERNATIVES = "repeatable-page-master-alternatives";
  public static final String CONDITIONAL_PAGE_MASTER_REFERENCE = "conditional-page-master-reference";
  public static final String PAGE_SEQUENCE            = "page-sequence";
  public static final String STATIC_CONTENT           = "static-content";
  public static final String BLOCK                    = "block";
  public static final String INLINE                   = "inline";
  public static final String FLOW                     = "flow";
  public static final String ROOT                     = "root";
  public static final String INSTREAM_FOREIGN_OBJECT  = "instream-foreign-object";
  public static final String EXTERNAL_GRAPHIC         = "external-graphic";
  
  /**
   * Names for the parts of a pivot table: its model, grand total, subtotal, decorator, tile, row,
   * column and measure sections, labels and fields.
   */
  public static final String LAYOUT_MASTERET          = "layout-master-set";
  public static final String PIVOT_TABLE              = "Pivot Table";
  public static final String CUBE_MODEL               = "tree-model";
  public static final String TOTAL                    = "grandtotal";                  
  public static final String DECOR                    = "decorator";                      
  public static final String TILE                     = "tile";                           
  public static final String SUBTOTAL                 = "subtotal";                       
  public static final String RSEC                     = "row-section";                
  public static final String CSEC                     = "col-section";                       
  public static final String MSEC                     = "measure-section";                       
  public static final String LABEL                    = "label";                          
  public static final String FIELD                    = "field";                          
  public static final String C                        = "c";                                      
  public static final String V                        = "v";                              
  public static final String TR                       = "tr";                                     
  public static final String TD                       = "td";                             
  public static final String TEXT_STYLE               = "style";
  /**
   * XPath expression selecting the text of the text-decoration child of the variable $cls; the
   * HTML and FO forms hold the same text.
   */
  public static final String HTML_DECOR               = "$cls/text-decoration/text()";                          
  public static final String FO_DECOR                 = "$cls/text-decoration/text()";                          
  
  /**
   * Prefixed XSL-FO names, which resolve only where the output binds the fo prefix to
   * FO_NAMESPACE.
   */
  public static final String FO_TR                    = "fo:table-row";
  public static final String FO_TD                    = "fo:table-cell";
  public static final String FO_SPAN                  = "fo:inline";
  public static final String FO_BLOCK                 = "fo:block";
  public static final String FO_BASIC_LINK            = "fo:basic-link";
  public static final String FO_EXT_DESTINATION       = "fo:external-destination";
  /**
   * Attribute form of external-destination, as set on fo:basic-link, in contrast to the prefixed
   * element name above.
   */
  public static final String FO_ATTR_EXT_DESTINATION  = "external-destination";
  /**
   * Property and value pair that underlines text.
   */
  public static final String FO_TEXT_STYLE            = "text-decoration";
  public static final String FO_TEXT_DECOR            = "underline";
  public static final String FO_COLGROUP              = "fo:table-column";
  
  /**
   * CSS class selectors, each starting with a dot, so they can be written straight into a style
   * rule.
   */
  public static final String TEXT_UNDERLINE           = ".TextUnderline";
  public static final String TBLSTYLE                 = ".TableFrame";
  public static final String RCSTYLE                  = ".RC";
  public static final String RSTYLE                   = ".R";
  public static final String CSTYLE                   = ".C";
  public static final String MSTYLE                   = ".M";
  /**
   * Unprefixed HTML element name for column groups, the XHTML counterpart of FO_COLGROUP.
   */
  public static final String COLGROUP                 = "colgroup";

}
