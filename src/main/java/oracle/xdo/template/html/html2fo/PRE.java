package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/** 
 * stands for <pre[att]*>...</pre>.
 */
public class PRE extends Block
{
  public PRE(Hashtable attrs, StyleSheetManager ssm)
  {
    super("pre", attrs, ssm);

    // set these by default so witespace and linebreaks are honored.
    this.setAttribute("white-space-collapse", "false");
    this.setAttribute("wrap-option", "no-wrap");
    // Keeps line feeds and stops wrapping, so preformatted lines stay as they were written.
    this.setAttribute("linefeed-treatment", "preserve");
    //NOTE: xml:space and white-space-collapse are mutually exclusive
    this.setAttribute("xml:space", "preserve");
  }
}
