/*
 * Maps nobr to an fo:inline with wrap-option no-wrap, so its text does not wrap.
 */
package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/** 
 * stands for <nobr[att]*>...</nobr>.
 */
public class NOBR extends Inline
{
  public NOBR(Hashtable attrs, StyleSheetManager ssm)
  {
    super("nobr", attrs, ssm);
    this.setAttribute("wrap-option", "no-wrap");
  }
}
