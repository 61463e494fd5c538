package oracle.xdo.template.mobile.dms.api;

import java.util.List;

import javax.xml.stream.XMLStreamWriter;

import oracle.xdo.template.mobile.dms.api.internal.IComponentData;
import oracle.xdo.template.mobile.dms.api.internal.Template;
import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xdo.template.mobile.dms.common.IData;
import oracle.xdo.template.mobile.dms.common.XDODmsException;

/**
 * A loaded data set and the views that templates and data queries take of it.
 */
public interface IDataSetService
{
  /**
   * Reads the data set's data from its source.
   */
  void loadData() throws XDODmsException;

  BusinessContext getBusinessContext();

  /** The records at a context path, for a data query. */
  IDataStore createDataStore(String contextPath);

  /**
   * The data of one component of the template, at the template's context path.
   */
  IComponentData createComponentData(Template template);

  /** The output format being rendered. */
  IData.FORMAT getOutputFormat();

  /** The writer of the FO being rendered. */
  XMLStreamWriter getXmlStreamWriter();

  /**
   * The column widths of a rendered FO table, kept as strings on the service so other parts of the
   * rendering can read them back.
   */
  List<String> getFoRenderedColumnWidths();

  void setFoRenderedColumnWidths(List<String> widths);
}
