/*
 * Maps the ruby element to an fo:inline by way of the Inline base class.
 */
package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/** 
 * stands for <ruby[att]*>...</ruby>.
 */
public class RUBY extends Inline
{
  public RUBY(Hashtable attrs, StyleSheetManager ssm)
  {
    super("ruby", attrs, ssm);
  }
}
