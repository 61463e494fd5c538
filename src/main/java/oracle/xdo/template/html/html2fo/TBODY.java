package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/**
 * HTML to XSL-FO Generation Program - TBODY
 */
public class TBODY extends TableGroup
{
  public TBODY(Hashtable attrs, StyleSheetManager ssm)
  {
    super("tbody", attrs, ssm);
    mSupportedInStrictMode = false;
  }
}
