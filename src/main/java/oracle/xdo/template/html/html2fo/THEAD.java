package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/**
 * HTML to XSL-FO Generation Program - THEAD
 */
public class THEAD extends TableGroup
{
  public THEAD(Hashtable attrs, StyleSheetManager ssm)
  {
    super("thead", attrs, ssm);
    mSupportedInStrictMode = false;
  }
}
