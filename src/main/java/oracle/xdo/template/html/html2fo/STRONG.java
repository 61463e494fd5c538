/*
 * Maps the strong element to an fo:inline by way of the Inline base class.
 */
package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/** 
 * stands for <strong[att]*>...</strong>.
 */
public class STRONG extends Inline
{
  public STRONG(Hashtable attrs, StyleSheetManager ssm)
  {
    super("strong", attrs, ssm);
  }
}
