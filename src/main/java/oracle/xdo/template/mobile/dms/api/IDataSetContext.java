package oracle.xdo.template.mobile.dms.api;

import java.io.File;

import oracle.xdo.template.mobile.dms.common.BusinessContext;

/**
 * Where a data set comes from: the XML data file and the business context that types its fields.
 */
public interface IDataSetContext
{
  /**
   * The XML file the data set is loaded from.
   */
  File getInputFile();

  BusinessContext getBusinessContext();
}
