/*
 * Maps the rb element to an fo:inline by way of the Inline base class.
 */
package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/** 
 * stands for <rb[att]*>...</rb>.
 */
public class RB extends Inline
{
  public RB(Hashtable attrs, StyleSheetManager ssm)
  {
    super("rb", attrs, ssm);
  }
}
