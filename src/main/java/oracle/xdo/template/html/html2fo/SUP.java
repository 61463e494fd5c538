/*
 * Maps the sup element to an fo:inline by way of the Inline base class.
 */
package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/** 
 * stands for <sup[att]*>...</sup>.
 */
public class SUP extends Inline
{
  public SUP(Hashtable attrs, StyleSheetManager ssm)
  {
    super("sup", attrs, ssm);
  }
}
