/*
 * Maps the rt element to an fo:inline by way of the Inline base class.
 */
package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/** 
 * stands for <rt[att]*>...</rt>.
 */
public class RT extends Inline
{
  public RT(Hashtable attrs, StyleSheetManager ssm)
  {
    super("rt", attrs, ssm);
  }
}
