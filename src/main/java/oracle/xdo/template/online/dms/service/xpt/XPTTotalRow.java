/*
 * Holds the cells of one total row: an ordered list of aggregate fields addressed by column
 * position, and a separate list of field templates. Both lists are created empty in the
 * constructor and grow only through the package-private add methods.
 */
package oracle.xdo.template.online.dms.service.xpt;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.xdo.template.online.dms.api.internal.FieldTemplate;
import oracle.xdo.template.online.dms.common.DMSLoggerManager;

public class XPTTotalRow
{
  protected static Logger sLog = DMSLoggerManager.getLogger("oracle.xdo.template.online.dms.service.xpt");
  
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
    // An out-of-range position logs a warning and returns null instead of throwing; with three
    // cells, positions -1 and 3 both give null.
    if (position < 0 || position >= mAggregateFields.size())
    {
      sLog.warning("Wrong number aggregate cells!");
      return null;
    }
    return mAggregateFields != null ? mAggregateFields.get(position) : null;
  }

  void addFieldTemplate (FieldTemplate fieldTemp)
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

  @Override
  public String toString()
  {
    // Only the aggregate fields are printed; the field template list is left out.
    return mAggregateFields.toString();
  }

}
