package oracle.xdo.template.mobile.dms.data;

import java.io.File;

import oracle.xdo.template.mobile.dms.api.IDataSetContext;
import oracle.xdo.template.mobile.dms.common.BusinessContext;

/**
 * A data set's source: the XML data file and the business context that types its fields.
 */
public class DataSetContext implements IDataSetContext
{
  private final File mInputFile;
  private final BusinessContext mBusinessContext;

  /**
   * Both are kept as given. A null file makes DataSet.load fail with an XDODmsException.
   */
  public DataSetContext(File inputFile, BusinessContext businessContext)
  {
    mInputFile = inputFile;
    mBusinessContext = businessContext;
  }

  public File getInputFile()
  {
    return mInputFile;
  }

  public BusinessContext getBusinessContext()
  {
    return mBusinessContext;
  }
}
