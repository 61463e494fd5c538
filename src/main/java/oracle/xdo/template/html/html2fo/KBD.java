/*
 * Maps the kbd element to an fo:inline by way of the Inline base class.
 */
package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/** 
 * stands for <kbd[att]*>...</kbd>.
 */
public class KBD extends Inline
{
  public KBD(Hashtable attrs, StyleSheetManager ssm)
  {
    super("kbd", attrs, ssm);
  }
}
