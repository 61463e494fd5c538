/*
 * Maps the i element to an fo:inline by way of the Inline base class.
 */
package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/** 
 * stands for <i>...</i>.
 */
public class I extends Inline
{
  public I(Hashtable attrs, StyleSheetManager ssm)
  {
    super("i", attrs, ssm);
  }
}
