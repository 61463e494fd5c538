/*
 * Maps the small element to an fo:inline by way of the Inline base class.
 */
package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/** 
 * stands for <small[att]*>...</small>.
 */
public class SMALL extends Inline
{
  public SMALL(Hashtable attrs, StyleSheetManager ssm)
  {
    super("small", attrs, ssm);
  }
}
