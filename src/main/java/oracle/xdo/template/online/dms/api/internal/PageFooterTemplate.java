package oracle.xdo.template.online.dms.api.internal;

/**
 * The page footer of a report.
 */
public interface PageFooterTemplate extends Template
{
  String getHeight();

  /**
   * Whether the last page gets a footer of its own.
   */
  boolean hasLastPageFooter();
}
