/*
 * Builds a repeat section template from an XPT element and its binding child. The constructor
 * reads the grouping flags and select paths, picks the context path and normalises the sort order.
 * It then wraps the binding select in a BindingInfo, creates the child templates and gathers the
 * data fields they use. Sort, select and view field index queries all delegate to that one
 * BindingInfo. getRepeatSectionParent and getDepth walk the parent chain looking for enclosing
 * repeat sections.
 */
package oracle.xdo.template.mobile.dms.service.xpt;

import java.util.Set;
import java.util.TreeSet;

import oracle.xdo.template.mobile.dms.api.internal.ComponentTemplate;
import oracle.xdo.template.mobile.dms.api.internal.RepeatSectionTemplate;
import oracle.xdo.template.mobile.dms.api.internal.ReportTemplate;
import oracle.xdo.template.mobile.dms.api.internal.Template;
import oracle.xdo.template.mobile.dms.common.IData;
import oracle.xdo.template.mobile.dms.common.internal.BindingInfo;
import oracle.xdo.template.mobile.dms.util.DMSXmlUtil;
import oracle.xml.parser.v2.XMLElement;

public class XPTRepeatSection
  extends XPTComponent
  implements RepeatSectionTemplate
{
  BindingInfo mBindingInfo = null;
  
  boolean bIsGrouping = true;
  
  String mContextSelect = "";
  
  public XPTRepeatSection(XMLElement xptElement, ReportTemplate report)
  {
    super(xptElement, report);
    this.mTemplateType = Template.TYPE.REPEAT_SECTION;
    
    // Only the exact value "true" makes the section grouping; any other value or a missing
    // attribute sets false, replacing the field's true default.
    this.bIsGrouping = "true".equals(xptElement.getAttribute("group"));
    this.mContextSelect = xptElement.getAttribute("select");
    
    XMLElement binding = DMSXmlUtil.getFirstChildByTagName("binding", xptElement);
    boolean bndGrouping = "true".equals(binding.getAttribute("group"));
    String bndSelect = binding.getAttribute("select");
    // With neither section nor binding grouping and at most one slash in the section select, the
    // binding select becomes the context path; otherwise the section select is used.
    if ((!this.bIsGrouping) && (!bndGrouping) && (this.mContextSelect.indexOf("/") == this.mContextSelect.lastIndexOf("/"))) {
      this.mContextPath = bndSelect;
    } else {
      this.mContextPath = this.mContextSelect;
    }
    String sortOrder = binding.getAttribute("sortOrder");
    // A missing or unrecognised sortOrder falls back to ascending, so the BindingInfo always
    // receives one of the two accepted values.
    if ((sortOrder == null) || (
    
      (!"ascending".equals(sortOrder)) && (!"descending".equals(sortOrder)))) {
      sortOrder = "ascending";
    }
    this.mBindingInfo = new BindingInfo(bndSelect, sortOrder, -1);
    
    // Runs before addUsedField because initialize may replace mUsedDataFields with a new set,
    // which would drop a field added earlier.
    initialize();
    if (bndGrouping) {
      addUsedField(bndSelect);
    }
  }
  
  @Override
  public RepeatSectionTemplate getRepeatSectionParent()
  {
    // Returns the nearest enclosing repeat section, or null when no ancestor is one.
    for (Template parent = getParent(); parent != null; parent = parent.getParent()) {
      if ((parent instanceof RepeatSectionTemplate)) {
        return (RepeatSectionTemplate)parent;
      }
    }
    return null;
  }
  
  @Override
  public int getDepth()
  {
    // Counts this section plus every enclosing repeat section and skips other ancestors; a section
    // nested inside two others has depth 3.
    int depth = 1;
    for (Template parent = getParent(); parent != null; parent = parent.getParent()) {
      if ((parent instanceof RepeatSectionTemplate)) {
        depth++;
      }
    }
    return depth;
  }
  
  @Override
  public String getBindingSelect()
  {
    return this.mBindingInfo.getBindingSelect();
  }
  
  @Override
  public BindingInfo getBindingInfo()
  {
    return this.mBindingInfo;
  }
  
  @Override
  public IData.SORT_ORDER getSortOrder()
  {
    return this.mBindingInfo.getSortOrder();
  }
  
  private void initialize()
  {
    this.mChildTemplates = createChildTemplates(this.mXptElement);
    // With no children, mUsedDataFields keeps its inherited value. Only ComponentTemplate children
    // are consulted, and a null used-field set is skipped.
    if ((this.mChildTemplates != null) && (this.mChildTemplates.size() > 0)) {
      // collect the data fields used by all child components
      this.mUsedDataFields = new TreeSet<>();
      for (Template t : this.mChildTemplates)
      {
        if ((t instanceof ComponentTemplate))
        {
          ComponentTemplate ct = (ComponentTemplate)t;
          Set<String> used = ct.getUsedDataFields();
          if (used != null) {
            this.mUsedDataFields.addAll(used);
          }
        }
      }
    }
  }
  
  @Override
  public boolean isComposite()
  {
    return true;
  }
  
  @Override
  public boolean isComponent()
  {
    return true;
  }
  
  @Override
  public boolean hasSort()
  {
    return this.mBindingInfo.hasSort();
  }
  
  @Override
  public boolean isGrouping()
  {
    return this.bIsGrouping;
  }
  
  @Override
  public int getViewFieldIndex()
  {
    return this.mBindingInfo.getViewFieldIndex();
  }
  
  @Override
  public void setViewFieldIndex(int index)
  {
    this.mBindingInfo.setViewFieldIndex(index);
  }
}
