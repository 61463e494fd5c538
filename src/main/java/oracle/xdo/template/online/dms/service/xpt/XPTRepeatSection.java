/*
 * Builds a repeating section from an XPT element and its "binding" child: the constructor chooses
 * the section's context path, creates a BindingInfo with a defaulted sort order, then builds the
 * child templates and gathers the data fields they use. Nesting is worked out on demand by walking
 * getParent() links, both for the nearest enclosing repeat section and for the depth. Select, sort
 * and view field index calls all delegate to the single BindingInfo, so setViewFieldIndex changes
 * the object getBindingInfo returns.
 */
package oracle.xdo.template.online.dms.service.xpt;

import java.util.Set;
import java.util.TreeSet;

import oracle.xdo.template.online.dms.api.internal.ComponentTemplate;
import oracle.xdo.template.online.dms.api.internal.RepeatSectionTemplate;
import oracle.xdo.template.online.dms.api.internal.ReportTemplate;
import oracle.xdo.template.online.dms.api.internal.Template;
import oracle.xdo.template.online.dms.common.IData;
import oracle.xdo.template.online.dms.common.internal.BindingInfo;
import oracle.xdo.template.online.dms.util.DMSXmlUtil;
import oracle.xml.parser.v2.XMLElement;

public class XPTRepeatSection extends XPTComponent 
  implements RepeatSectionTemplate
{
    BindingInfo mBindingInfo = null;
    
    boolean bIsGrouping = true;
    String mContextSelect = "";
    
    public XPTRepeatSection (XMLElement xptElement, ReportTemplate report)
    {
        super (xptElement, report);
        mTemplateType = Template.TYPE.REPEAT_SECTION;
        
        bIsGrouping = "true".equals( xptElement.getAttribute("group") );
        mContextSelect = xptElement.getAttribute("select");
        
        XMLElement binding = DMSXmlUtil.getFirstChildByTagName ("binding", 
                                                                xptElement);
        
        boolean bndGrouping = "true".equals ( binding.getAttribute("group") );
        String bndSelect = binding.getAttribute("select");
        // The section's own select is used when either element asks for grouping or the select
        // holds two or more slashes: "/DATA/ROW" has them at 0 and 5, so it wins, while "ROW" (-1
        // and -1) or "/ROW" (0 and 0) falls back to the binding's select.
        if (bIsGrouping == true || 
            bndGrouping == true ||
            mContextSelect.indexOf("/") != mContextSelect.lastIndexOf ("/"))
        {
            mContextPath = mContextSelect;
        }
        else
        {
            mContextPath = bndSelect;
        }
          
        String sortOrder = binding.getAttribute ("sortOrder");
        // A missing or unrecognised sort order becomes "ascending", so the BindingInfo always gets
        // one of the two accepted values.
        if (sortOrder == null ||
            ! (   "ascending".equals(sortOrder) || 
                  "descending".equals(sortOrder)))
        {
            sortOrder = "ascending";
        }
        mBindingInfo = new BindingInfo (bndSelect, sortOrder, -1);
        initialize();
        
        // Must follow initialize(), which assigns a new mUsedDataFields set whenever child
        // templates exist.
        if (bndGrouping)
        {
            this.addUsedField (bndSelect);
        }
    }

    @Override
    public RepeatSectionTemplate getRepeatSectionParent()
    {
        Template parent = this.getParent();
        // Skips ancestors that are not repeat sections and returns the nearest enclosing one, or
        // null at the top of the tree.
        while (parent != null)
        {
            if (parent instanceof RepeatSectionTemplate)
            {
                return (RepeatSectionTemplate) parent;
            }
            parent = parent.getParent();
        }
        
        return null;
    }

    @Override
    public int getDepth()
    {
        // Counts this section plus each repeat section among its ancestors: a section inside one
        // other section has depth 2.
        int depth = 1;
        Template parent = this.getParent();
        while (parent != null)
        {
            if (parent instanceof RepeatSectionTemplate)
            {
                depth++;
            }
            parent = parent.getParent();
        }
        return depth;
    }
    
    @Override
    public String getBindingSelect()
    {
        return mBindingInfo.getBindingSelect();
    }

    @Override
    public BindingInfo getBindingInfo()
    {
        return mBindingInfo;
    }

    @Override
    public IData.SORT_ORDER getSortOrder()
    {
        return mBindingInfo.getSortOrder();
    }

    private void initialize()
    {
        mChildTemplates = this.createChildTemplates (mXptElement);
        if (mChildTemplates != null && mChildTemplates.size() > 0)
        {
            // collect the used data fields of all child components
            mUsedDataFields = new TreeSet<String>();
            // Only ComponentTemplate children contribute, null sets are skipped, and the TreeSet
            // drops duplicate field names; with no children the inherited mUsedDataFields is left
            // unchanged.
            for (Template t : mChildTemplates)
            {
                if (t instanceof ComponentTemplate)
                {
                    ComponentTemplate ct = (ComponentTemplate) t;
                    Set<String> used = ct.getUsedDataFields();
                    if (used != null)
                    {
                        mUsedDataFields.addAll (used);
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
        return mBindingInfo.hasSort();
    }

    @Override
    public boolean isGrouping()
    {
        return bIsGrouping;
    }

    @Override
    public int getViewFieldIndex()
    {
        return mBindingInfo.getViewFieldIndex();
    }
    
    @Override
    public void setViewFieldIndex (int index)
    {
        mBindingInfo.setViewFieldIndex (index);
    }
}
