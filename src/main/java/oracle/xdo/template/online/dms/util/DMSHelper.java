package oracle.xdo.template.online.dms.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

import oracle.xdo.template.online.dms.common.BusinessContext;
import oracle.xdo.template.online.dms.common.DMSLoggerManager;
import oracle.xdo.template.online.dms.formula.ExpressionHandler;
import oracle.xdo.template.online.dms.formula.FormulaException;
import oracle.xml.parser.v2.XMLElement;

/**
 * Helper types of the data-model service: formula handlers of template bindings, and the common
 * base of the summary nodes that pivot data queries build.
 */
public class DMSHelper
{
  /**
   * One logger for the whole util package; warnings about bad binding formulas go here.
   */
  private static Logger sLog = DMSLoggerManager.getLogger("oracle.xdo.template.online.dms.util");

  private DMSHelper()
  {
  }

  /**
   * The handler of a binding element: its formula child when it has one, otherwise the field
   * its select attribute names. Null when the binding has neither or its formula is not valid.
   */
  public static ExpressionHandler createExpressionHandler(XMLElement binding, BusinessContext businessContext)
  {
    // A formula child takes precedence: the select attribute is read only when the binding has no
    // formula element.
    XMLElement formula = (XMLElement)DMSXmlUtil.getFirstElementByTagName("formula", binding);
    try
    {
      if (formula != null)
        return businessContext.createExpressionHandler(formula);
      String select = binding.getAttribute("select");
      // An empty select counts as absent, so the method falls through and returns null.
      if (select != null && select.length() > 0)
        return businessContext.createExpressionHandler(select);
    }
    catch (FormulaException e)
    {
      // An invalid formula is logged, not rethrown, so callers get null and must handle it like a
      // missing binding.
      sLog.warning("Invalid binding formula: " + e.getMessage());
    }
    return null;
  }

  /**
   * A summary node's rank among its siblings (negative while unranked) and its label as shown,
   * which a date format can give.
   */
  public static class Summary
  {
    /**
     * Stays -1 (unranked) until setRank is called.
     */
    protected int mRank = -1;
    protected String mFormattedLabel = null;

    public Summary()
    {
    }

    public int getRank()
    {
      return mRank;
    }

    public void setRank(int rank)
    {
      mRank = rank;
    }

    /** The value the label shows; summaries with a label value override this. */
    protected Object getLabelValue()
    {
      return null;
    }

    /** Formats the label value with the format when it is a date. */
    public void setFormattedLabel(SimpleDateFormat format)
    {
      Object v = getLabelValue();
      // With a null format, a date falls through to toString. A null label value leaves the
      // previous formatted label in place.
      if (v instanceof Date && format != null)
        mFormattedLabel = format.format((Date) v);
      else if (v != null)
        mFormattedLabel = v.toString();
    }

    public String getFormattedLabel()
    {
      return mFormattedLabel;
    }
  }
}
