/*
 * Base class for report template items that are each built from one XML element of a report
 * layout. Construction copies the element's "Property" children into the item's attributes, then
 * takes the component ID from the element's "id" attribute; the two-argument form also records the
 * owning report and derives FO properties. A static tag-name table decides which XML elements
 * count as templates. createChildTemplates hands those elements to the owner's factory and links
 * each result back here as its parent. Subclasses set mTemplateType and store their children, and
 * getAncestorRepeater walks the parent links upward.
 */
package oracle.xdo.template.online.dms.service.xpt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import oracle.xdo.template.online.dms.api.internal.RepeatSectionTemplate;
import oracle.xdo.template.online.dms.api.internal.ReportTemplate;
import oracle.xdo.template.online.dms.api.internal.Template;
import oracle.xdo.template.online.dms.common.BusinessContext;
import oracle.xdo.template.online.dms.common.internal.BaseItem;
import oracle.xdo.template.online.dms.common.internal.DataAggregator;
import oracle.xdo.template.online.dms.formula.Expression;
import oracle.xdo.template.online.dms.formula.ExpressionHandler;
import oracle.xdo.template.online.dms.util.DMSDataUtil;
import oracle.xdo.template.online.dms.util.DMSXmlUtil;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 * XPTItem has two constructors
 * 1: Construct a XPTItem from a XMLELement and a ReportTemplate
 * 2: Construct a XPTItem from a XMLElement only
 *
 */

public abstract class XPTItem extends BaseItem implements Template
{

  XMLElement mXptElement = null;
  ReportTemplate mOwner = null;
  /**
   * Overwritten in both constructors by the element's "id" attribute, so "1" is only the value
   * seen while _initialize runs.
   */
  protected String mID = "1";                                   //component ID.
  /**
   * Sorted by key and left null when the item has no CSS attributes, so callers must handle null
   * as well as a filled map.
   */
  Map<String, String> mFoProperties = null;
  protected String mContextPath = null;
  /**
   * Lookups are exact and case-sensitive on the tag name. Some tags share a type: "ExternalImage"
   * and "DynamicImage" both give DYNAMIC_IMAGE, and "Selector" and "List" both give LIST.
   */
  static Map<String, Template.TYPE> sTagName2TemplateMap = null;
  Template.TYPE mTemplateType = null;
  protected List<Template>     mChildTemplates = null;          //child templates
  Template mParent = null;

  static
  {

    sTagName2TemplateMap = new TreeMap<String, Template.TYPE>();
    sTagName2TemplateMap.put("DataField",      Template.TYPE.DATA_FIELD);
    sTagName2TemplateMap.put("TextBox",        Template.TYPE.TEXT_BOX);
    sTagName2TemplateMap.put("DynamicImage",    Template.TYPE.DYNAMIC_IMAGE);
    sTagName2TemplateMap.put("Image",          Template.TYPE.IMAGE);
    sTagName2TemplateMap.put("ExternalImage",   Template.TYPE.DYNAMIC_IMAGE);
    sTagName2TemplateMap.put("Crosstab",       Template.TYPE.CROSSTAB);
    sTagName2TemplateMap.put("DataTable",      Template.TYPE.TABLE);
    sTagName2TemplateMap.put("Selector",       Template.TYPE.LIST);
    sTagName2TemplateMap.put("List",           Template.TYPE.LIST);
    sTagName2TemplateMap.put("Chart",          Template.TYPE.CHART);
    sTagName2TemplateMap.put("Gauge",          Template.TYPE.GAUGE);
    sTagName2TemplateMap.put("repeatSection",  Template.TYPE.REPEAT_SECTION);
    sTagName2TemplateMap.put("LayoutGrid",     Template.TYPE.LAYOUT_GRID);
    sTagName2TemplateMap.put("Cell",           Template.TYPE.LAYOUT_GRID_CELL);
    sTagName2TemplateMap.put("Report",         Template.TYPE.REPORT);
    sTagName2TemplateMap.put("ReportHeader",   Template.TYPE.REPORT_HEADER);
    sTagName2TemplateMap.put("ReportFooter",   Template.TYPE.REPORT_FOOTER);
    sTagName2TemplateMap.put("Header",         Template.TYPE.PAGE_HEADER);
    sTagName2TemplateMap.put("Footer",         Template.TYPE.PAGE_FOOTER);
  }

  /**
   * Leaves mOwner null, so getLocale, getTimeZone and createChildTemplates may only be used on
   * items built with the two-argument constructor.
   */
  public XPTItem (XMLElement xptElement)
  {
    mXptElement  = xptElement;
    _initialize();
    mID = xptElement.getAttribute("id");
  }

  public Template getParent()
  {
    return mParent;
  }

  public void setParent(Template parent)
  {
    this.mParent = parent;
  }

  /**
   * _initialize runs before mOwner is set, so it must not touch the owner. initFoProperties runs
   * last, after the Property attributes have been loaded.
   */
  public XPTItem (XMLElement xptElement, ReportTemplate report)
  {
    mXptElement = xptElement;
    _initialize();

    mOwner = report;
    mID = xptElement.getAttribute("id");
    initFoProperties();
  }

  /**
   * Copies each CSS attribute into a new sorted map, passing values of length-type keys through
   * convertCompoundMeasure. If there are no CSS attributes the field stays null.
   */
  private void initFoProperties()
  {
    Map<String, String> cssProperties = getCSSAttributes();
    if (cssProperties != null && cssProperties.size()>0)
    {
      mFoProperties = new TreeMap<String, String> ();
      for (Map.Entry<String, String> ent: cssProperties.entrySet())
      {
        String k = ent.getKey();
        String v = ent.getValue();
        if (DMSDataUtil.hasLengthProperty(k))
        {
          v = DMSDataUtil.convertCompoundMeasure(v);
        }
        mFoProperties.put(k, v);
      }
    }
  }

  /**
   * Converts a caller-supplied map the same way as initFoProperties: null input gives null, an
   * empty map gives a new empty map, and mFoProperties is not touched.
   */
  public Map<String, String> toFoProperties(Map<String, String> props)
  {
    Map<String, String> foProps = props!=null?new TreeMap<String, String>():null;
    if (props != null && props.size() > 0)
    {
      for (Map.Entry<String, String> ent: props.entrySet())
      {
        String k = ent.getKey();
        String v = ent.getValue();
        if (DMSDataUtil.hasLengthProperty(k))
        {
          v = DMSDataUtil.convertCompoundMeasure(v);
        }
        foProps.put(k, v);
      }
    }
    return foProps;
  }

  /**
   * Because an empty result leaves the field null, each call on an item without CSS attributes
   * runs the conversion again.
   */
  public Map<String, String> getFoProperties()
  {
    if (mFoProperties == null)
    {
      initFoProperties();
    }
    return mFoProperties;
  }

  /**
   * Precondition for isInlineField, which switches on the looked-up type and cannot take an
   * unmapped tag.
   */
  public static boolean isTemplate(XMLElement elem)
  {
    return (sTagName2TemplateMap.get(elem.getTagName()) == null)?false:true;
  }

  public static TYPE getTemplateType(XMLElement elem)
  {
    return sTagName2TemplateMap.get(elem.getTagName());
  }

  /**
   * Matches by enum identity in list order and returns null when there are no children or nothing
   * matches.
   */
  public Template getFirstChildTemplateByType(Template.TYPE type)
  {
    Template child = null;
    if (mChildTemplates != null)
    {
      for (Template temp: mChildTemplates)
      {
        if (temp.getTemplateType() == type)
        {
    	  child = temp;
    	  break;
        }
      }
    }
    return child;
  }

  /**
   * Returns null rather than an empty list when nothing matches, so callers must null-check.
   */
  public List<Template> getChildTemplatesByType(Template.TYPE type)
  {
    List<Template> children = null;
    if (mChildTemplates != null)
    {
      for (Template temp: mChildTemplates)
      {
        if (temp.getTemplateType() == type)
        {
    	  if (children == null)
    	  {
    	    children = new ArrayList<Template>();
    	  }
    	  children.add(temp);
        }
      }
    }
    return children;
  }

  /**
   * Each "Property" child adds one attribute from its "key" and "value" attributes, read in
   * document order.
   */
  protected void _initialize()
  {
    //set properties into the prepared properies
    List<XMLElement> props = DMSXmlUtil.getChildrenByTagName("Property", mXptElement);

    if (props != null)
    {
      for (int i = 0; i< props.size(); i++)
      {
        String k = props.get(i).getAttribute("key");
        String v = props.get(i).getAttribute("value");
        this.setAttribute(k, v);
      }
    }
  }

  /**
   * Chooses container and cell tag names by item kind. Example: a "Gauge" whose container has a
   * "repeatWith" holding two "binding" elements gives a row with two aggregate fields and no field
   * templates, since only DataTable, and Chart under the new formula, register functor fields.
   * Only the first matching container is read, and null is returned when that container or its
   * cells are absent.
   */
  protected static XPTTotalRow createTotalRowIfAny(XMLElement reportItem,
                                                 XMLElement containerElement,
                                                 BusinessContext businessContext
                                                 )
  {
    XPTTotalRow totalRow = null;
    String reportItemTag = reportItem.getTagName();
    String totalRowTag = "totalRow";
    String totalCellTag = "cell";
    if (reportItemTag.equals("Chart") || reportItemTag.equals("Gauge"))
    {
      totalRowTag = "repeatWith";
      totalCellTag = "binding";
    }
    else
    if (reportItemTag.equals("Crosstab"))
    {
      totalRowTag = "CrosstabMeasure";
      totalCellTag = "MeasureItem";
    }
    // Any tag not handled above, including "DataTable", keeps the default "totalRow"/"cell" pair.
    NodeList totalRows = containerElement.getChildrenByTagName(totalRowTag);
    if (totalRows != null && totalRows.getLength() > 0)
    {
      XMLElement totalRowElement = (XMLElement)totalRows.item(0);
      NodeList totalCells = totalRowElement.getChildrenByTagName(totalCellTag);
      if (totalCells != null && totalCells.getLength() > 0)
      {
        int cnt = totalCells.getLength();
        totalRow = new XPTTotalRow();
        for (int j=0; j<cnt; j++)
        {
          XPTAggregateField aggrFld = new XPTAggregateField((XMLElement)totalCells.item(j), businessContext);
          totalRow.add(aggrFld);
          if (reportItemTag.equals("DataTable") && aggrFld.isFunctor())
          {
            totalRow.addFieldTemplate(aggrFld);
          }
          // Chart functor fields are registered as field templates only when the business context
          // enables the new formula.
          if (reportItemTag.equals("Chart")
              && businessContext.useNewFormula()
              && aggrFld.isFunctor())
          {
            totalRow.addFieldTemplate(aggrFld);
          }
        }
      }
    }
    return totalRow;
  }

  public XMLElement getXptElement()
  {
    return mXptElement;
  }

  /**
   * @return the component id
   */
  public String getTemplateID()
  {
    return mID;
  }

  public boolean isComponent()
  {
    return false;
  }

  public List<Template> getChildTemplates()
  {
    return mChildTemplates;
  }

  /**
   * Creates the list on first use, so a fresh item reports null from getChildTemplates until
   * something is added.
   */
  public void addChildTempate(Template template)
  {
    if (mChildTemplates == null)
    {
      mChildTemplates = new ArrayList<Template>();
    }
    mChildTemplates.add(template);
  }

  void printChildren()
  {
    if (mChildTemplates != null)
    {
      for (Template tmp: mChildTemplates)
      {
        System.out.println(tmp.getTemplateName());
      }
    }
  }

  /**
   * Returns "undefined" while mTemplateType is unset, which includes the whole time the base
   * constructor is running.
   */
  public String getTemplateName()
  {
    return mTemplateType != null? mTemplateType.name(): "undefined";
  }

  /**
   * @return return the template type of this component
  */
  public TYPE getTemplateType()
  {
    return mTemplateType;
  }

  /**
   * Looks only at direct element children, so text and comment nodes and deeper descendants are
   * skipped. Mapped tags go through the owner's factory and null results are dropped. "PageBreak"
   * elements become page-break items, and the rest are ignored. The list is returned, not stored,
   * and is null when nothing qualifies.
   */
  public List<Template> createChildTemplates(XMLElement xptElement)
  {
    NodeList li = xptElement.getChildNodes();
    List<Template> templates = null;
    if (li != null && li.getLength() > 0)
    {
      int len = li.getLength();

      for (int j=0; j<len; j++)
      {
        Node node = li.item(j);
        if (node instanceof XMLElement )
        {
          XMLElement elem = (XMLElement)node;
          if (isTemplate(elem))
          {
            Template template = mOwner.createTemplate(elem);
            if (template != null)
            {
              if (templates == null)
              {
                templates = new ArrayList<Template>();
              }
              templates.add(template);
              template.setParent(this);
            }
          }
          else
          if ("PageBreak".equals(elem.getNodeName()))
            {
              XPTPageBreak pgbreak = new XPTPageBreak(elem, mOwner);
              if (templates == null)
              {
                templates = new ArrayList<Template>();
              }
              templates.add(pgbreak);
              pgbreak.setParent(this);
            }
        }
      }
    }
    return templates;
  }

  public boolean isLiteral()
  {
    return false;
  }

  public String toString()
  {
    return (mTemplateType == null? "undefined": mTemplateType.name());
  }

  /**
   * Delegates to the owning report, so there is no per-item locale. Needs a non-null owner.
   */
  public Locale getLocale()
  {
    return mOwner.getLocale();
  }

  public TimeZone getTimeZone()
  {
    return mOwner.getTimeZone();
  }

  public boolean hasChildren()
  {
    return (mChildTemplates == null? false: mChildTemplates.size() > 0);
  }

  /**
   * Starts at the parent, not at this item, and returns the nearest repeat-section ancestor.
   * Returns null once the chain reaches the root.
   */
  public RepeatSectionTemplate getAncestorRepeater()
  {
    Template template = mParent;
    if (template != null)
    {
      do
      {
        if (template instanceof RepeatSectionTemplate)
        {
          return (RepeatSectionTemplate)template;
        }
        template = template.getParent();
      }
      while (template != null);
    }
    return null;
  }

  public void setContextPath(String contextPath)
  {
    this.mContextPath = contextPath;
  }

  public ReportTemplate getOwner()
  {
    return this.mOwner;
  }

  public static boolean isInlineField(XMLElement xptElement)
  {
    // one approach to flat oracle.xdo.template.online.dms template objects is
    // to use polymorphism where each specialization could encapsulate its own logic.
    TYPE type = sTagName2TemplateMap.get(xptElement.getTagName());
    boolean inlineField = false;
    String propVal = null;
    // The caller must pass a mapped tag, because switching on a null type throws
    // NullPointerException.
    switch (type)
    {
      // These two types fall through into the TEXT_BOX branch, but that branch can only set the
      // flag to true, so they are always inline. A text box is inline only when its "display"
      // property is "inline".
      case DATA_FIELD:
      case DYNAMIC_IMAGE:
      {
        inlineField = true;
      }
      case TEXT_BOX:
      {
        propVal = DMSXmlUtil.getPropertyValue(xptElement, "display");
        if (propVal != null && "inline".equals(propVal))
        {
          inlineField = true;
        }
        break;
      }
      default:
        break;
    }
    return inlineField;
  }

  /**
   * Base defaults with no expressions, aggregators or handler. Subclasses that compute formulas
   * override these.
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
