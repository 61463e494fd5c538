package oracle.xdo.template.mobile.dms.api.internal;

/**
 * The page footer of a report.
 */
public interface PageFooterTemplate extends Template
{
  /**
   * The height of the page footer.
   */
  String getHeight();

  /**
   * Whether the last page has its own footer.
   */
  boolean hasLastPageFooter();
}
