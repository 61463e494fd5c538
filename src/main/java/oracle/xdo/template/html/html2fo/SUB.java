/*
 * Maps the sub element to an fo:inline by way of the Inline base class.
 */
package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/** 
 * stands for <sub[att]*>...</sub>.
 */
public class SUB extends Inline
{
  public SUB(Hashtable attrs, StyleSheetManager ssm)
  {
    super("sub", attrs, ssm);
  }
}
