package oracle.xdo.template.online.dms.api.internal;

import java.util.List;
import java.util.Map;

import oracle.xdo.common.io.Cache;
import oracle.xml.parser.v2.XMLElement;

/**
 * A whole report layout: its page set-up, headers and footers, the body's items, named attribute
 * sets and the resources (images) it refers to.
 */
public interface ReportTemplate extends Template
{
  /** Builds the template item of an element of the layout. */
  Template createTemplate(XMLElement xptElement);

  Map<String, String> getPageProperties();

  String getDisplayUnit();

  /**
   * The items placed directly in the body. getUsedTemplates gives every item the report uses.
   */
  List<Template> getBodyChildTemplates();

  List<Template> getUsedTemplates();

  boolean hasPageHeader();

  boolean hasPageFooter();

  boolean hasReportHeader();

  boolean hasReportFooter();

  boolean hasFirstPageHeader();

  boolean hasLastPageFooter();

  PageHeaderTemplate getPageHeaderTemplate();

  PageFooterTemplate getPageFooterTemplate();

  ReportHeaderTemplate getReportHeaderTemplate();

  ReportFooterTemplate getReportFooterTemplate();

  Map<String, Map<String, String>> getNamedAttributeSets();

  /**
   * Stores a set of style attributes under a name. getNamedAttributeSets returns them by that
   * name.
   */
  void addNamedAttributeSets(String attrSetName, Map<String, String> attrs);

  /**
   * The report's resources, such as images, by key.
   */
  Map<String, Cache> getResourceMap();

  /**
   * The context path of the item that encloses the element, and the path of its nearest repeating
   * ancestor.
   */
  String getParentContextPath(XMLElement xptElement);

  String getRepeatingAncestorPath(XMLElement xptElement);

  boolean hasRepeatingAncestor(XMLElement xptElement);
}
