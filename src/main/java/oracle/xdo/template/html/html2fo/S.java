/*
 * Maps the s element to an fo:inline by way of the Inline base class.
 */
package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/** 
 * stands for <s[att]*>...</s>.
 */
public class S extends Inline
{
  public S(Hashtable attrs, StyleSheetManager ssm)
  {
    super("s", attrs, ssm);
  }
}
