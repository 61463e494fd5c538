/*
 * Maps the samp element to an fo:inline by way of the Inline base class.
 */
package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/** 
 * stands for <samp[att]*>...</samp>.
 */
public class SAMP extends Inline
{
  public SAMP(Hashtable attrs, StyleSheetManager ssm)
  {
    super("samp", attrs, ssm);
  }
}
