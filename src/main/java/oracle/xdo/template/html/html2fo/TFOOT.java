package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/**
 * HTML to XSL-FO Generation Program - TFOOT
 */
public class TFOOT extends TableGroup
{
  public TFOOT(Hashtable attrs, StyleSheetManager ssm)
  {
    super("tfoot", attrs, ssm);
    mSupportedInStrictMode = false;
  }
}
