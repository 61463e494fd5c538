package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/**
 * HTML to XSL-FO Generation Program - TITLE
 */
public class TITLE extends FormattingObject
{
  public TITLE(Hashtable attrs, StyleSheetManager ssm)
  {
    super("title", attrs, ssm);
  }

  public String toString()
  {
    return new String();
  }
}
