package oracle.xdo.generator.pseudo;

/**
 * HTML output that keeps the pages: each page (with its header and footer) is a division of its
 * own, separated by a rule.
 */
public class FlowPagedHTMLGenerator extends FlowHTMLGenerator
{
  public FlowPagedHTMLGenerator()
  {
    // Nothing is set up beyond what the FlowHTMLGenerator constructor does.
    super();
  }
}
