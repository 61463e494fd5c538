package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/**
 * HTML to XSL-FO Generation Program - TH
 */
public class TH extends TableCell
{
  public TH(Hashtable attrs, StyleSheetManager ssm)
  {
    super("th", attrs, ssm);
    mSupportedInStrictMode = false;
  }
}
