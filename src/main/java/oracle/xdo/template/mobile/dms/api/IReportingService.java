/*
 * Adds report output to the data set service: a caller builds view contexts, either for a whole
 * template in a locale and time zone or for one component template, and writes the report to a
 * stream in a chosen format.
 */
package oracle.xdo.template.mobile.dms.api;

import java.io.OutputStream;
import java.util.Locale;

import oracle.xdo.template.mobile.dms.api.internal.ComponentTemplate;
import oracle.xdo.template.mobile.dms.api.internal.Template;
import oracle.xdo.template.mobile.dms.common.IData;
import oracle.xdo.template.mobile.dms.common.XDODmsException;

/**
 * A data set service that renders a report template into an output format.
 */
public interface IReportingService extends IDataSetService
{
  void generateReport(OutputStream out, IData.FORMAT outputFormat) throws XDODmsException;

  /**
   * Unlike the overload for a single component template, this one can fail with an
   * XDODmsException.
   */
  IViewContext createViewContext(Template template, Locale locale, String timeZoneID) throws XDODmsException;

  IViewContext createViewContext(ComponentTemplate componentTemplate);
}
