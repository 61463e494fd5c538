package oracle.xdo.template.fo.elements;

import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaObject;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.area.InlineArea;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.FOProperties;
import oracle.xdo.template.fo.datatype.SimpleProperties;
import oracle.xdo.template.fo.datatype.Status;

/**
 * Character data of a formatting object. Its properties are its parent's (it has none of its
 * own); in a block its words are put on the block's lines.
 */
public class FOPCData extends FOInline
{
  public String mCDATA = "";

  public void init(FOObject parentObj, SimpleProperties prop)
  {
    // With no properties of its own, an empty set stands in, so every value comes from the parent.
    super.init(parentObj, prop == null ? new SimpleProperties() : prop);
    mCanHaveText = true;
  }

  public void append(char[] ch, int start, int len)
  {
    // Text may arrive in several calls; each piece is appended in order.
    mCDATA = mCDATA + new String(ch, start, len);
  }

  /** Whether white space is kept as it is (white-space="pre" or linefeed-treatment="preserve"). */
  public boolean isPreserved()
  {
    String ws = mProperties.getProperty(AttrKey.FO_WHITE_SPACE);
    String lf = mProperties.getProperty(AttrKey.FO_LINEFEED_TREATMENT);
    return "pre".equals(ws) || "preserve".equals(lf);
  }

  /** Laid out on its own (not in a block's lines): an inline area holding the lines of the text. */
  protected Status doLayout(AreaTree aTree, AreaObject curArea)
  {
    LineBuilder lb = new LineBuilder(aTree, this, curArea);
    // The whole text is broken into lines at once, with no resumption across pages.
    lb.addText(this, null);
    lb.finish();
    setRenderingStatus(RDR_FINISHED);
    // Lines stack in the block direction even though the area is inline.
    curArea.updateRectangle(BLOCKDIR);
    return createResultStatus(Status.ST_OK, curArea);
  }

  public AreaObject createAreaObject(AreaTree aTree, AreaInfo aInfo, FOProperties prop)
  {
    // Always a new area, since the text is laid out in one call; no id is registered.
    AreaObject ar = new InlineArea(aTree, aInfo, mProperties);
    setCurArea(ar);
    return ar;
  }
}
