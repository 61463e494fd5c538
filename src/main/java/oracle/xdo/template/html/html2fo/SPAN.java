/*
 * Maps the span element to an fo:inline by way of the Inline base class, with no attributes of its
 * own.
 */
package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/** 
 * stands for <span[att]*>...</span> element
 */
public class SPAN extends Inline
{
  public SPAN(Hashtable attrs, StyleSheetManager ssm)
  {
    super("span", attrs, ssm);
  }
}
