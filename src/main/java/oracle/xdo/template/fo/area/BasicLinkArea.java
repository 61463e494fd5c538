/*
 * Adds link output to an inline area. The constructor reads the internal and external destinations
 * and strips a url(...) wrapper and any quote characters from the external one. Page output writes
 * the content first and then a link rectangle over the whole area. Flow output wraps the content
 * in start and end link chunks.
 */
package oracle.xdo.template.fo.area;

import oracle.xdo.flowgenerator.chunks.LinkSrc;
import oracle.xdo.flowgenerator.chunks.LinkURI;
import oracle.xdo.generator.Generator;
import oracle.xdo.generator.pseudo.FlowLayoutGenerator;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.FOProperties;

/**
 * Inline area of fo:basic-link: its content, plus a link over it to an internal destination (an
 * id) or an external URI.
 */
public class BasicLinkArea extends InlineArea
{
  private String mInternal;
  private String mExternal;

  public BasicLinkArea(AreaTree aTree, AreaInfo aInfo, FOProperties prop)
  {
    super(aTree, aInfo, prop);
    mInternal = prop.getOwnProperty(AttrKey.FO_INTERNAL_DESTINATION);
    mExternal = prop.getOwnProperty(AttrKey.FO_EXTERNAL_DESTINATION);
    if (mExternal != null)
    {
      mExternal = mExternal.trim();
      // For url('a.pdf') the wrapper is cut to 'a.pdf' and the quotes are removed next, leaving
      // a.pdf; without a closing parenthesis everything after url( is kept.
      if (mExternal.startsWith("url("))
        mExternal = mExternal.substring(4, mExternal.lastIndexOf(')') < 0 ? mExternal.length()
                                                                        : mExternal.lastIndexOf(')'));
      mExternal = mExternal.replace("'", "").replace("\"", "");
    }
    setUsePDFNamedDest(prop);
  }

  public void doOutput(Generator gen)
  {
    super.doOutput(gen);
    // Millipoints become points, matching the generator's other coordinates.
    float x = mCombinedRect.getAreaX() / 1000f, y = mCombinedRect.getAreaY() / 1000f;
    float w = mCombinedRect.getAreaWidth() / 1000f, h = mCombinedRect.getAreaHeight() / 1000f;
    // An internal destination wins over an external one, and an empty external string writes no
    // link.
    if (mInternal != null)
      gen.setLinkSrc(mInternal, x, y, w, h, mUsePDFNamedDest);
    else if (mExternal != null && mExternal.length() > 0)
      gen.setLinkURI(x, y, w, h, mExternal);
  }

  /** Flow output: the content between the start and the end of a link chunk. */
  public void doFlowOutput(FlowLayoutGenerator gen)
  {
    // The link kind is decided once, so the start and end chunks are always the same kind and come
    // in pairs.
    boolean uri = mInternal == null && mExternal != null && mExternal.length() > 0;
    if (mInternal != null || uri)
      gen.addChunk(uri ? new LinkURI(mExternal, LinkURI.START) : new LinkSrc(mInternal, LinkSrc.START));
    super.doFlowOutput(gen);
    if (mInternal != null || uri)
      gen.addChunk(uri ? new LinkURI(mExternal, LinkURI.END) : new LinkSrc(mInternal, LinkSrc.END));
  }

  protected Generator.LayoutArea getAreaType()
  {
    return Generator.LayoutArea.BASIC_LINK;
  }
}
