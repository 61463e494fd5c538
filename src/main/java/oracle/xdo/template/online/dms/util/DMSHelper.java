package oracle.xdo.template.online.dms.util;

/**
 * Helper types of the data-model service.
 */
public class DMSHelper
{
  private DMSHelper()
  {
  }

  /**
   * Common base of the summary nodes built by pivot data queries.
   */
  public static class Summary
  {
    public Summary()
    {
    }
  }
}
