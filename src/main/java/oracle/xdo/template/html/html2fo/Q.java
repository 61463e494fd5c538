/*
 * Maps the q element to an fo:inline by way of the Inline base class.
 */
package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/** 
 * stands for <q[att]*>...</q>.
 */
public class Q extends Inline
{
  public Q(Hashtable attrs, StyleSheetManager ssm)
  {
    super("q", attrs, ssm);
  }
}
