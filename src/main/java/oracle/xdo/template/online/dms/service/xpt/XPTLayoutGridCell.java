/*
 * Represents one layout grid cell whose children are the templates nested directly in its element.
 * On construction the cell builds those children, gathers the data fields they use and reads its
 * column and row spans. It reports itself as a composite component but supplies no fields,
 * bindings, filters or aggregators of its own, so those accessors all return null.
 */
package oracle.xdo.template.online.dms.service.xpt;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.xdo.template.online.dms.api.internal.ComponentTemplate;
import oracle.xdo.template.online.dms.api.internal.FieldTemplate;
import oracle.xdo.template.online.dms.api.internal.LayoutGridCellTemplate;
import oracle.xdo.template.online.dms.api.internal.ReportTemplate;
import oracle.xdo.template.online.dms.api.internal.Template;
import oracle.xdo.template.online.dms.common.BusinessContext;
import oracle.xdo.template.online.dms.common.internal.BindingInfo;
import oracle.xdo.template.online.dms.common.internal.DMSFilter;
import oracle.xdo.template.online.dms.common.internal.DataAggregator;
import oracle.xdo.template.online.dms.common.internal.IValueExpression;
import oracle.xdo.template.online.dms.common.internal.UrlProperty;
import oracle.xdo.template.online.dms.formula.ExpressionHandler;
import oracle.xml.parser.v2.XMLElement;

public class XPTLayoutGridCell extends XPTItem  implements LayoutGridCellTemplate
{
    /**
     * Both spans default to 1 and change only when a non-empty span attribute is present.
     */
    int mColspan = 1;    
    int mRowspan = 1;
    /**
     * A sorted, de-duplicated union of the data fields used by child components. It is null, not
     * empty, when the cell has no children.
     */
    Set<String> mUsedDataFields = null;

    public XPTLayoutGridCell(XMLElement xptElement, ReportTemplate reportTemplate)
    {
        super(xptElement, reportTemplate);
        this.mTemplateType = Template.TYPE.LAYOUT_GRID_CELL;
        // Runs after the base constructor because building children needs the owner that
        // constructor sets.
        initialize();
        // Integer.valueOf throws NumberFormatException on non-numeric text, which aborts
        // construction. For example, "2" sets mColspan to 2.
        String span = this.getAttribute("number-columns-spanned");
        if (span != null && span.length() > 0)
        {
            this.mColspan = Integer.valueOf(span);
        }
        
        String rspan = this.getAttribute("number-rows-spanned");
        if (rspan != null && rspan.length() > 0)
        {
            this.mRowspan = Integer.valueOf(rspan);
        }
        
    }
    
    private void initialize()
    {
        this.mChildTemplates = this.createChildTemplates(this.mXptElement);
        //initialize the child templates
        if (mChildTemplates != null && mChildTemplates.size() > 0)
        {
            mUsedDataFields = new TreeSet<String> ();
            for (Template t: this.mChildTemplates)
            {
                // Only component children add fields. Other children, such as page breaks, are
                // skipped.
                if (t instanceof ComponentTemplate)
                {
                    ComponentTemplate ct = (ComponentTemplate) t;
                    Set<String> used = ct.getUsedDataFields();
                    if (used != null)
                    {
                        this.mUsedDataFields.addAll(used);
                    }
                }
            }
        }
    }

    public Set<String> getUsedDataFields()
    {
        return this.mUsedDataFields;
    }

    public List<Template> getChildTemplates()
    {      
        return this.mChildTemplates;
    }

    public boolean isComposite()
    {
      return true;
    }

    public int getColumnSpan()
    {     
        return this.mColspan;
    }

    public int getRowSpan()
    {      
        return this.mRowspan;
    }

    /**
     * The cell supplies none of these itself. Callers reach the real data through the child
     * templates.
     */
    public List<FieldTemplate> getFieldTemplates()
    {
        return null;
    }

    public List<String> getFieldIDs()
    {
        return null;
    }

    public List<UrlProperty> getUrlProperties()
    {
        return null;
    }

    public Map<String, BindingInfo> getBindingInfoMap()
    {
        return null;
    }

    public Set<String> getConditionalFormatBindings()
    {
        return null;
    }

    public Set<String> getFilterBindings()
    {
        return null;
    }

    public DataAggregator getDataAggregatorAt(int sequenceNumber)
    {
        return null;
    }

    public List<IValueExpression> getValueExpressionAt(int sequenceNumber)
    {
        return null;
    }

    public BusinessContext getBusinessContext()
    {
        return null;
    }

    public String getContextPath()
    {
        return null;
    }

    public DMSFilter getFilter()
    {
        return null;
    }

    /**
     * Overrides the base default of false, so grid cells are treated as components.
     */
    public boolean isComponent()
    {
      return true;
    }
    
    public ExpressionHandler getFilterExpressionHandler()
    {
      return null;
    }
}
