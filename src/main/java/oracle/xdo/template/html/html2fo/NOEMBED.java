/*
 * Writes noembed content as an fo:inline, passing "embed" as its element name.
 */
package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/** 
 * stands for <noembed>...</noembed>.
 */
public class NOEMBED extends Inline
{
  public NOEMBED(Hashtable attrs, StyleSheetManager ssm)
  {
    super("embed", attrs, ssm);
  }
}
