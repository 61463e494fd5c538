/*
 * Maps the strike element to an fo:inline by way of the Inline base class.
 */
package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/** 
 * stands for <strike[att]*>...</strike>.
 */
public class STRIKE extends Inline
{
  public STRIKE(Hashtable attrs, StyleSheetManager ssm)
  {
    super("strike", attrs, ssm);
  }
}
