/*
 * Drops meta: toString always returns an empty string, so any contents are dropped too.
 */
package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/** 
 * stands for <meta[att]*>; NOT SUPPORTED.
 */
public class META extends FormattingObject
{
  public META(Hashtable attrs, StyleSheetManager ssm)
  {
    super("meta", attrs, ssm);
  }

  public String toString()
  {
    return new String();
  }
}
