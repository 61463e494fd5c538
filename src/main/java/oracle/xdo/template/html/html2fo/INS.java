/*
 * Maps the ins element to an fo:inline by way of the Inline base class.
 */
package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/** 
 * stands for <ins[att]*>...</ins>.
 */
public class INS extends Inline
{
  public INS(Hashtable attrs, StyleSheetManager ssm)
  {
    super("ins", attrs, ssm);
  }
}
