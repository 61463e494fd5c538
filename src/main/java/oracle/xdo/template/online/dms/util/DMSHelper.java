package oracle.xdo.template.online.dms.util;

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
    XMLElement formula = (XMLElement)DMSXmlUtil.getFirstElementByTagName("formula", binding);
    try
    {
      if (formula != null)
        return businessContext.createExpressionHandler(formula);
      String select = binding.getAttribute("select");
      if (select != null && select.length() > 0)
        return businessContext.createExpressionHandler(select);
    }
    catch (FormulaException e)
    {
      sLog.warning("Invalid binding formula: " + e.getMessage());
    }
    return null;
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
