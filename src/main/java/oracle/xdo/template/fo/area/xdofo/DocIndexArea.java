package oracle.xdo.template.fo.area.xdofo;

import oracle.xdo.generator.Generator;
import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.area.InlineArea;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.FOProperties;

/**
 * A document index entry (xdofo:doc-index): no visible content, a named destination (its name
 * attribute, or its id) where it stands, for an index to point to.
 */
public class DocIndexArea extends InlineArea
{
  protected String mName;

  public DocIndexArea(AreaTree aTree, AreaInfo aInfo, FOProperties prop)
  {
    super(aTree, aInfo, prop);
    // The name attribute wins, with the element's own id as the fallback; with neither, no
    // destination is set.
    mName = prop.getProperty(AttrKey.FO_NAME, prop.getOwnProperty(AttrKey.FO_ID));
  }

  public void doOutput(Generator gen)
  {
    // Millipoints to points: an area at x 72000 gives a destination at 72.0.
    if (mName != null)
      gen.setLinkDest(mName, mCombinedRect.getAreaX() / 1000f, mCombinedRect.getAreaY() / 1000f, 1);
  }
}
