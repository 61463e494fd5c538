package oracle.xdo.template.online.dms.api.internal;

/**
 * The report header of a report.
 */
public interface ReportHeaderTemplate extends Template
{
  /**
   * The header's height, as given in the layout.
   */
  String getHeight();
}
