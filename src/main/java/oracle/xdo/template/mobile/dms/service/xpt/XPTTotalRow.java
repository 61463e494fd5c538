/*
 * Holds the cells of one total row as a list of aggregate fields in column order, plus a separate
 * list of field templates. Both lists are created empty in the constructor and filled through the
 * package-level add methods; getAggregateField reads a cell by column position.
 */
package oracle.xdo.template.mobile.dms.service.xpt;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.xdo.template.mobile.dms.api.internal.FieldTemplate;
import oracle.xdo.template.mobile.dms.common.DMSLoggerManager;

/**
 * This class represents the &lt;totalRow&gt; element.
 */
public class XPTTotalRow
{
    protected static Logger sLog =
            DMSLoggerManager.getLogger("oracle.xdo.template.mobile.dms.service.xpt");

    List<XPTAggregateField> mAggregateFields = null;
    List<FieldTemplate> mFieldTemplates = null;

    public XPTTotalRow()
    {
        mAggregateFields = new ArrayList<XPTAggregateField>();
        mFieldTemplates = new ArrayList<FieldTemplate>();

    }

    void add(XPTAggregateField field)
    {
        mAggregateFields.add(field);
    }

    XPTAggregateField getAggregateField(int position)
    {
        // A position outside the list logs a warning and yields null instead of throwing; with
        // three cells, for example, positions -1 and 3 both return null.
        if (position < 0 || position >= mAggregateFields.size())
        {
            sLog.warning("Wrong number aggregate cells!");
            return null;
        }
        return mAggregateFields != null? 
                 mAggregateFields.get(position) : null;
    }

    void addFieldTemplate(FieldTemplate fieldTemp)
    {
        mFieldTemplates.add(fieldTemp);
    }

    List<FieldTemplate> geFieldTemplates()
    {
        return mFieldTemplates;
    }

    public List<XPTAggregateField> getAggregateFields()
    {
        return mAggregateFields;
    }

    public String toString()
    {
        // Delegates to the list's toString, so each cell's own toString appears in order inside
        // brackets.
        return mAggregateFields.toString();
    }
}
