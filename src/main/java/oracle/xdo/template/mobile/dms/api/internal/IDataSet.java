package oracle.xdo.template.mobile.dms.api.internal;

import oracle.xdo.template.mobile.dms.api.IDataSetContext;
import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xdo.template.mobile.dms.common.XDODmsException;

/**
 * The loaded data of a report.
 */
public interface IDataSet
{
  /**
   * The field types, locale and time zone the data is read with.
   */
  BusinessContext getBusinessContext();

  /**
   * Loads the data file of the context; trimSpace drops leading and trailing blanks of values.
   */
  void load(IDataSetContext dataSetContext, boolean trimSpace) throws XDODmsException;
}
