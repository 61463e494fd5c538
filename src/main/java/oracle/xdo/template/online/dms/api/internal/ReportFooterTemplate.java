package oracle.xdo.template.online.dms.api.internal;

/**
 * The report footer of a report.
 */
public interface ReportFooterTemplate extends Template
{
  /**
   * The footer's height, as given in the layout.
   */
  String getHeight();
}
