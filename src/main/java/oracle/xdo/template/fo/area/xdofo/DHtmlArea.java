package oracle.xdo.template.fo.area.xdofo;

import java.util.Properties;

import oracle.xdo.generator.Generator;
import oracle.xdo.generator.pseudo.FlowHTMLGenerator;
import oracle.xdo.generator.pseudo.FlowLayoutGenerator;
import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.area.BlockArea;
import oracle.xdo.template.fo.datatype.FOProperties;

/**
 * Area of xdofo:dhtml, a section whose contents the reader of HTML output can show and hide with
 * its header. In HTML output it becomes a division with the section id; elsewhere a block.
 */
public class DHtmlArea extends BlockArea
{
  protected String mHtmlID;

  public DHtmlArea(AreaTree aTree, AreaInfo aInfo, FOProperties prop, String htmlId)
  {
    super(aTree, aInfo, prop);
    mHtmlID = htmlId;
  }

  /**
   * Subclasses override the id and attributes. The base division carries the plain section id and
   * no attributes.
   */
  protected String divId()
  {
    return mHtmlID;
  }

  protected Properties divAttributes()
  {
    return new Properties();
  }

  public void doFlowOutput(FlowLayoutGenerator gen)
  {
    // Other generators get the content as a plain block.
    boolean html = gen instanceof FlowHTMLGenerator;
    // The open paragraph is ended on both sides, so no paragraph runs across the division's start
    // or end.
    if (html)
    {
      gen.endParagraph();
      gen.getFlowGenerator().startHtmlDiv(divId(), divAttributes());
    }
    super.doFlowOutput(gen);
    if (html)
    {
      gen.endParagraph();
      gen.getFlowGenerator().endHtmlDiv();
    }
  }

  protected Generator.LayoutArea getAreaType()
  {
    return Generator.LayoutArea.BLOCK;
  }
}
