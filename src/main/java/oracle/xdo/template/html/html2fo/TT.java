package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/**
 * HTML to XSL-FO Generation Program - TT
 */
public class TT extends Inline
{
  public TT(Hashtable attrs, StyleSheetManager ssm)
  {
    super("tt", attrs, ssm);
  }
}
