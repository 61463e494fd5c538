package oracle.xdo.template.fo.elements;

import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.SimpleProperties;

/**
 * fo:flow and fo:static-content: the content of a page sequence for one region.
 */
public class FOFlow extends FOBlock
{
  public boolean mStatic;

  public FOFlow(boolean isStatic)
  {
    mStatic = isStatic;
  }

  public void init(FOObject parentObj, SimpleProperties prop)
  {
    // Nothing beyond FOBlock is set up.
    super.init(parentObj, prop);
  }

  public String getFlowName()
  {
    // Without flow-name the content goes to the body region.
    return mProperties.getProperty(AttrKey.FO_FLOW_NAME, "xsl-region-body");
  }
}
