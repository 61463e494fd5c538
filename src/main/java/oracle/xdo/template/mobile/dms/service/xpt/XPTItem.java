package oracle.xdo.template.mobile.dms.service.xpt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import oracle.xdo.template.mobile.dms.api.internal.RepeatSectionTemplate;
import oracle.xdo.template.mobile.dms.api.internal.ReportTemplate;
import oracle.xdo.template.mobile.dms.api.internal.Template;
import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xdo.template.mobile.dms.common.internal.BaseItem;
import oracle.xdo.template.mobile.dms.common.internal.DataAggregator;
import oracle.xdo.template.mobile.dms.formula.Expression;
import oracle.xdo.template.mobile.dms.formula.ExpressionHandler;
import oracle.xdo.template.mobile.dms.util.DMSDataUtil;
import oracle.xdo.template.mobile.dms.util.DMSXmlUtil;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class provides implementation of the <code>Template</code> interface.
 * Any of the report component needs the core fucntionality of attribute management,
 *  having child nodes, etc. which this class simplifies.
 *
 * Tag name to template type map
 * ==============================
 * Anomalies:-
 * ===========
 * ExternalImage is rendered as DYNAMIC_IMAGE type.
 */
@SuppressWarnings("restriction")
public abstract class XPTItem extends BaseItem implements Template
{
  // Tag name to element name map
  static Map<String, TYPE> sTagName2TemplateMap = null;

  static {
    // A TreeMap keyed by tag name; lookups are case sensitive, so "repeatSection" must match the
    // element tag exactly.
    sTagName2TemplateMap = new TreeMap<String, TYPE>();
    sTagName2TemplateMap.put("DataField", TYPE.DATA_FIELD);
    sTagName2TemplateMap.put("TextBox", TYPE.TEXT_BOX);
    sTagName2TemplateMap.put("DynamicImage", TYPE.DYNAMIC_IMAGE);
    sTagName2TemplateMap.put("Image", TYPE.IMAGE);
    // ExternalImage is deliberately mapped to the same type as DynamicImage.
    sTagName2TemplateMap.put("ExternalImage", TYPE.DYNAMIC_IMAGE);
    sTagName2TemplateMap.put("Crosstab", TYPE.CROSSTAB);
    sTagName2TemplateMap.put("DataTable", TYPE.TABLE);
    // Selector and List both become LIST templates.
    sTagName2TemplateMap.put("Selector", TYPE.LIST);
    sTagName2TemplateMap.put("List", TYPE.LIST);
    sTagName2TemplateMap.put("Chart", TYPE.CHART);
    sTagName2TemplateMap.put("Gauge", TYPE.GAUGE);
    sTagName2TemplateMap.put("repeatSection", TYPE.REPEAT_SECTION);
    sTagName2TemplateMap.put("LayoutGrid", TYPE.LAYOUT_GRID);
    sTagName2TemplateMap.put("Cell", TYPE.LAYOUT_GRID_CELL);
    sTagName2TemplateMap.put("Report", TYPE.REPORT);
    sTagName2TemplateMap.put("ReportHeader", TYPE.REPORT_HEADER);
    sTagName2TemplateMap.put("ReportFooter", TYPE.REPORT_FOOTER);
    sTagName2TemplateMap.put("Header", TYPE.PAGE_HEADER);
    sTagName2TemplateMap.put("Footer", TYPE.PAGE_FOOTER);

  }

  XMLElement mXptElement = null;
  ReportTemplate mOwner = null;
  protected String mID = "1";
  Map<String, String> mFoProperties = null;
  protected String mContextPath = null;
  TYPE mTemplateType = null;
  protected List<Template> mChildTemplates = null;
  Template mParent = null;

  @Override
  public Template getParent() {
    return mParent;
  }

  @Override
  public void setParent(Template parent) {
    this.mParent = parent;
  }

  /**
   * Builds an item with no owner report, so getLocale, getTimeZone and createChildTemplates cannot
   * be used on it.
   */
  public XPTItem(XMLElement xptElement)
  {
    mXptElement = xptElement;
    // Property children are copied into attributes before the id is read, so later CSS and FO
    // lookups can see them.
    _initialize();
    mID = xptElement.getAttribute("id");
  }

  public XPTItem(XMLElement xptElement, ReportTemplate report)
  {
    mXptElement = xptElement;
    _initialize();
    mOwner = report;
    // The owner is set before FO properties are built.
    mID = xptElement.getAttribute("id");
    initFoProperties();
  }

  private void initFoProperties() {

    // Length-valued CSS properties are converted with convertCompoundMeasure; others are copied as
    // they are. With no CSS properties the map stays null.
    Map<String, String> cssProperties = getCSSAttributes();
    if(cssProperties != null && cssProperties.size() > 0) {
      mFoProperties = new TreeMap<String, String>();
      String k, v;
      for(Map.Entry<String,String> ent : cssProperties.entrySet()) {
        k = ent.getKey();
        v = ent.getValue();
        if(DMSDataUtil.hasLengthProperty(k)) { v = DMSDataUtil.convertCompoundMeasure(v); }
        mFoProperties.put(k, v);
      }
    }
  }

  @Override
  public Map<String, String> toFoProperties(Map<String, String> props) {

    // A null input gives null; an empty input gives an empty map, not null.
    Map<String, String> foProps = props != null ? new TreeMap<String, String>() : null;
    if(props != null && props.size() > 0) {
      String k, v;
      for(Map.Entry<String,String> ent : props.entrySet()) {
        k = ent.getKey();
        v = ent.getValue();
        if(DMSDataUtil.hasLengthProperty(k)) { v = DMSDataUtil.convertCompoundMeasure(v); }
        foProps.put(k, v);
      }
    }
    return foProps;
  }

  @Override
  public Map<String, String> getFoProperties() {

    // Rebuilt on every call while there are no CSS properties, since the map then stays null.
    if(mFoProperties == null) {
      initFoProperties();
    }
    return mFoProperties;
  }

  /**
   * Returns true if the tag represents a top level generatable template.
   *
   * @param elem the XML element to check
   * @return true if the tag name maps to a template type
   */
  public static boolean isTemplate(XMLElement elem) {

    // An element counts as a template only when its tag name appears in the tag map.
    return (sTagName2TemplateMap.get(elem.getTagName()) != null);
  }

  /**
   * Returns the TYPE value that represents the specified XML element.
   * If the specified XML element does not represent a component type, returns null.
   *
   * @param elem
   * @return TYPE value of the XML element. If not matched, returns null;
   */
  public static TYPE getTemplateType(XMLElement elem) {

    return sTagName2TemplateMap.get(elem.getTagName());
  }

  /**
   * Search for the first child with the <code>Template.TYPE</code> type entered
   * and returns it. If no child is found using the type specified, this method
   * returns null.
   * @param type type of the child that needs to be searched.
   * @return first child with the specified type; null is no child is found with the type specified.
   */
  public Template getFirstChildTemplateByType(TYPE type) {
    Template child = null;
    if(mChildTemplates != null) {
      for(Template temp : mChildTemplates) {
        if(temp.getTemplateType() == type) {
          child = temp;
          break;
        }
      }
    }

    return child;
  }

  /**
   * Returns all the children that matches the type specified else returns null.
   * @param type type of the child
   * @return returns an instance of list, if found else returns null
   */
  public List<Template> getChildTemplatesByType(TYPE type) {
    List<Template> children = null;
    if(mChildTemplates != null) {
      for(Template temp : mChildTemplates) {
        if(temp.getTemplateType() == type) {
          if(children == null) children = new ArrayList<Template>();
          children.add(temp);
        }
      }
    }

    return children;
  }

  /**
   * Each Property child adds one attribute; a repeated key is set again, and the later value is
   * the one passed last.
   */
  protected void _initialize()
  {
    // Copy the Property key/value pairs into the attributes
    List<XMLElement> props = DMSXmlUtil.getChildrenByTagName("Property", mXptElement);
    if (props != null)
    {
      for (int i = 0; i < props.size(); i++)
      {
        String k = props.get(i).getAttribute("key");
        String v = props.get(i).getAttribute("value");
        this.setAttribute(k, v);
      }
    }
  }

  /**
   * Reads only the first total-row element found; Chart and Gauge look for repeatWith/binding,
   * Crosstab for CrosstabMeasure/MeasureItem, and all other items for totalRow/cell. Returns null
   * when there is no row or it has no cells.
   */
  protected static XPTTotalRow createTotalRowIfAny(XMLElement reportItem, XMLElement containerElement,
                                                   BusinessContext businessContext)
  {
    XPTTotalRow totalRow = null;
    final String reportItemTag = reportItem.getTagName();
    String totalRowTag = "totalRow";
    String totalCellTag = "cell";

    if (reportItemTag.equals("Chart") || reportItemTag.equals("Gauge"))
    {
      totalRowTag = "repeatWith";
      totalCellTag = "binding";
    }
    else if (reportItemTag.equals("Crosstab"))
    {
      totalRowTag = "CrosstabMeasure";
      totalCellTag = "MeasureItem";
    }

    NodeList totalRows = containerElement.getChildrenByTagName(totalRowTag);
    if (totalRows != null && totalRows.getLength() > 0)
    {
      XMLElement totalRowElement = (XMLElement)totalRows.item(0);
      NodeList totalCells = totalRowElement.getChildrenByTagName(totalCellTag);
      if (totalCells != null && totalCells.getLength() > 0)
      {
        final int cnt = totalCells.getLength();
        totalRow = new XPTTotalRow();
        for (int j = 0; j < cnt; j++)
        {
          XPTAggregateField aggrFld = new XPTAggregateField((XMLElement)totalCells.item(j), businessContext);
          totalRow.add(aggrFld);
          // Every cell is added as an aggregate field, but only functor cells of a DataTable, or
          // of a Chart under the new formula setting, are also added as field templates.
          if (reportItemTag.equals("DataTable") && aggrFld.isFunctor())
          {
            totalRow.addFieldTemplate(aggrFld);
          }
          if (reportItemTag.equals("Chart") && businessContext.useNewFormula() && aggrFld.isFunctor())
          {
            totalRow.addFieldTemplate(aggrFld);
          }
        }
      }
    }
    return totalRow;
  }

  public XMLElement getXptElement() { return mXptElement; }

  /**
   * @return the id of the element.
   */
  @Override
  public String getTemplateID()
  {
    return mID;
  }

  /**
   * Identifies if a template is a full self-contained template.
   */
  @Override
  public boolean isComponent()
  {
    return false;
  }

  /**
   * This method returns all the child nodes for this template. For instance:-
   * <pre>
   *    Component-X
   *      - Childelement1
   *      - Childelement2
   * </pre>
   *
   * @return child elements in a list or null if no childs are available.
   */
  @Override
  public List<Template> getChildTemplates()
  {
    return mChildTemplates;
  }

  /**
   * When a template is added, dynamically, then we can add the template here.
   * @param template
   */
  public void addChildTempate(Template template)
  {
    // The child list is created lazily, so getChildTemplates returns null until a first child is
    // added.
    if(mChildTemplates == null) mChildTemplates = new ArrayList<Template>();
    mChildTemplates.add(template);
  }

  void printChildren()
  {
    if(mChildTemplates != null)
    {
      for(Template tmp : mChildTemplates)
      {
        System.out.println(tmp.getTemplateName());
      }
    }
  }

  /**
   * @return friendly display name of the component type; "undefined" if the type is unknown.
   */
  @Override
  public String getTemplateName() {

    return mTemplateType != null ? mTemplateType.name() : "undefined";
  }

  /**
   * @return get the template type of the service template.
   */
  @Override
  public TYPE getTemplateType() {

    return mTemplateType;
  }

  /**
   * Subclass can override this method to create its children nodes (ex.: List, Container)
   * @param xptElement
   * @return a list of child templates. Else returns null.
   */
  public List<Template> createChildTemplates(XMLElement xptElement)
  {
    // Walks only direct children, keeps document order, and skips non-element nodes and tags that
    // are not templates.
    NodeList li = xptElement.getChildNodes();
    List<Template> templates  = null;
    if(li != null && li.getLength() > 0)
    {
      final int len = li.getLength();
      for(int j = 0; j < len; j++)
      {
        Node node = li.item(j);
        if(node instanceof XMLElement)
        {
          XMLElement elem = (XMLElement)node;
          if(isTemplate(elem))
          {
            // A child the owner cannot build, signalled by null, is skipped without error.
            Template template = mOwner.createTemplate(elem);
            if(template != null)
            {
              if(templates == null) templates = new ArrayList<Template>();
              templates.add(template);
              // Set parent template.
              template.setParent(this);
            }
          }
          else if("PageBreak".equals(elem.getNodeName())) // the pagebreak needs to be a part of the templateslist
          {
            XPTPageBreak pgbreak = new XPTPageBreak(elem, mOwner);
            if(templates == null) templates = new ArrayList<Template>();
            templates.add(pgbreak);
            // Set parent template.
            pgbreak.setParent(this);
          }
        }
      }
    }
    return templates;
  }

  /**
   * Literal represents the component that can be embeded on other structures such as page headers,
   * footers, tables, charts, etc...
   */
  public boolean isLiteral() { return false; }

  @Override
  public String toString()
  {
    return (mTemplateType == null ? "undefined" : mTemplateType.name());
  }

  @Override
  public Locale getLocale()
  {
    return mOwner.getLocale();
  }

  @Override
  public TimeZone getTimeZone()
  {
    return mOwner.getTimeZone();
  }

  @Override
  public boolean hasChildren()
  {
    return  mChildTemplates == null ? false : (mChildTemplates.size() > 0);
  }

  @Override
  public RepeatSectionTemplate getAncestorRepeater()
  {
    // Walks up the parent chain and returns the nearest repeat section, or null at the root.
    Template parent = this.mParent;
    if (parent != null)
    {
      do
      {
        if (parent instanceof RepeatSectionTemplate)
        {
          return (RepeatSectionTemplate)parent;
        }
        parent = parent.getParent();
      } while (parent != null);
    }
    return null;
  }

  @Override
  public void setContextPath(String contextPath)
  {
    this.mContextPath = contextPath;
  }

  @Override
  public ReportTemplate getOwner()
  {
    return this.mOwner;
  }

  /**
   * Checks if the xpt element is rendered inline.
   * @param xptElement @see XMLElement
   * @return true if the element is a data field or dynamic image, or "display" is "inline"; else false.
   */
  static public boolean isInlineField(XMLElement xptElement)
  {
    // A tag that is not in the map gives a null type, and switching on null throws
    // NullPointerException; callers should pass only template elements.
    TYPE type = sTagName2TemplateMap.get(xptElement.getTagName());
    boolean inlineField = false;
    switch (type)
    {
      // DATA_FIELD and DYNAMIC_IMAGE fall through into the TEXT_BOX case, so they are always
      // inline; a text box is inline only when its "display" property is "inline".
      case DATA_FIELD:
      case DYNAMIC_IMAGE:
        inlineField = true;
      case TEXT_BOX:
        {
          final String propVal = DMSXmlUtil.getPropertyValue(xptElement, "display");
          if (propVal != null)
          {
            if ("inline".equals(propVal))
              inlineField = true;
          }
        }
        break;
      default:
        break;
    }

    return inlineField;
  }

  /**
   *
   * @param groupLevel the group level.
   */
  public List<Expression> getExpressionsAt(int groupLevel)
  {
    return null;
  }

  public Map<Integer, DataAggregator> getDataAggregatorMap()
  {
    return null;
  }

  public ExpressionHandler getExpressionHandler()
  {
    return null;
  }
}
