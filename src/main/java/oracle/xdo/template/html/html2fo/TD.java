package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/**
 * HTML to XSL-FO Generation Program - TD
 */
public class TD extends TableCell
{
  public TD(Hashtable attrs, StyleSheetManager ssm)
  {
    super("td", attrs, ssm);
    mSupportedInStrictMode = false;
  }
}
