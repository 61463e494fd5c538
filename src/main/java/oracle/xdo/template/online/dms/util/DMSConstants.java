/*
 * Shared string names used when the online driver writes XSLT, XSL-FO, SVG and HTML output:
 * namespace URIs, formatting-object names, pivot-table model tags and style class selectors. As
 * interface fields they are all implicitly public, static and final, so any implementing or
 * importing class reads them as compile-time constants.
 */
package oracle.xdo.template.online.dms.util;

/**
 *
 * Interface holds the constants used by Online Driver
 * 
 ---------------------------------------------------------------------------*/ 
public interface DMSConstants {

    /**
     * XSLT, XPath, HTML constants 
     */
    String DTD_TRANSITIONAL_DECL =
        
        "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" "+
        "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">";
    String DTD_STRICT_DECL =
        
        "";
    String NS_XHTML =
        "";
    /**
     * Namespace of the xdofo extension prefix, used next to the standard XSL, FO and SVG
     * namespaces below.
     */
    String XDOFO_NAMESPACE =
        "http://xmlns.oracle.com/oxp/fo/extensions";

    String XSL_NAMESPACE =
        "http://www.w3.org/1999/XSL/Transform";
    String FO_NAMESPACE =
        "http://www.w3.org/1999/XSL/Format";
    String SVG_NAMESPACE =
        "http://www.w3.org/2000/svg";

    /**
     * Name and value for the version attribute, where the value is the XSLT version string 2.0.
     */
    String ATTR_VERSION             = "version";
    String XSLT_VERSION             = "2.0"; 
    /**
     * Unprefixed local names of XSL-FO formatting objects, for writers that supply the fo prefix
     * or namespace separately.
     */
    String LAYOUT_MASTER_SET        = "layout-master-set";
    String SIMPLE_PAGE_MASTER       = "simple-master-master";
    String REGION_BEFORE            = "region-before";
    String REGION_BODY              = "region-body";
    String REGION_AFTER             = "region-after";
    String PAGE_SEQUENCE_MASTER     = "page-sequence-master";
    String REPEATABLE_PAGE_MASTER_ALTERNATIVES =
                                      "repeatable-page-master-alternatives";
    String CONDITIONAL_PAGE_MASTER_REFERENCE = "conditional-page-master-reference";
    String PAGE_SEQUENCE            = "page-sequence";
    String STATIC_CONTENT           = "static-content";
    String BLOCK                    = "block";
    String INLINE                   = "inline";
    String FLOW                     = "flow";
    String ROOT                     = "root";
    String INSTREAM_FOREIGN_OBJECT  = "instream-foreign-object";
    String EXTERNAL_GRAPHIC         = "external-graphic";
    
    String LAYOUT_MASTERET          = "layout-master-set";
        
    String PIVOT_TABLE              = "Pivot Table";
    
    
    /**
     * Tag names of the pivot-table model: the cube tree, grand totals, subtotals, row, column and
     * measure sections, labels, fields, tiles and decorators.
     */
    String CUBE_MODEL               = "tree-model";
    String TOTAL                    = "grandtotal"; 
    String DECOR                    = "decorator"; 
    String TILE                     = "tile"; 
    String SUBTOTAL                 = "subtotal"; 
    String RSEC                     = "row-section"; 
    String CSEC                     = "col-section"; 
    String MSEC                     = "measure-section"; 
    String LABEL                    = "label"; 
    String FIELD                    = "field"; 

    String C                        = "";
    String V                        = "";
    String TR                       = "";
    String TD                       = "";
    
    String TEXT_STYLE               = "style";
    
    /**
     * XPath that reads the text-decoration text under the node bound to the $cls variable; the
     * HTML and FO variants hold the same expression.
     */
    String HTML_DECOR               = "$cls/text-decoration/text()";
    String FO_DECOR                 = "$cls/text-decoration/text()";

    /**
     * FO constants 
     */
    String FO_TR                    = "fo:table-row";
    /**
     * Prefixed qualified names for XSL-FO output, plus the external-destination attribute name and
     * the underline value used for text-decoration.
     */
    String FO_TD                    = "fo:table-cell";
    String FO_SPAN                  = "fo:inline";
    String FO_BLOCK                 = "fo:block";
    String  FO_BASIC_LINK           = "fo:basic-link";
    String  FO_EXT_DESTINATION      = "fo:external-destination";
    String  FO_ATTR_EXT_DESTINATION = "external-destination";
    String FO_TEXT_STYLE            = "text-decoration";
    String FO_TEXT_DECOR            = "underline";
    String FO_COLGROUP              = "fo:table-column"; 

    /**
     * CSS class selectors, written with their leading dot.
     */
    String TEXT_UNDERLINE           = ".TextUnderline";
    String TBLSTYLE                 = ".TableFrame";
    
    
    /**
     * Css styles 
     */
    String RCSTYLE    = "";
    String RSTYLE     = "";
    String CSTYLE     = "";
    String MSTYLE     = "";
    String COLGROUP   = "colgroup";

}
