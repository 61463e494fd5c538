package oracle.xdo.template.online.dms.api.internal;

/**
 * The page header of a report.
 */
public interface PageHeaderTemplate extends Template
{
  String getHeight();

  /**
   * Whether the first page gets a header of its own.
   */
  boolean hasFirstPageHeader();
}
