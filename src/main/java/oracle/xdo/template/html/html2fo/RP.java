/*
 * Maps the rp element to an fo:inline by way of the Inline base class.
 */
package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/** 
 * stands for <rp[att]*>...</rp>.
 */
public class RP extends Inline
{
  public RP(Hashtable attrs, StyleSheetManager ssm)
  {
    super("rp", attrs, ssm);
  }
}
