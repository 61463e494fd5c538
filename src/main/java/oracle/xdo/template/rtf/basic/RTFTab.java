package oracle.xdo.template.rtf.basic;

import java.util.Vector;

import oracle.xdo.template.rtf.FOTemplate;
import oracle.xdo.template.rtf.RTFProperty;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A tab (\tab) in the text of a paragraph. It is written as an fo:leader that fills the line
 * from where the text before it ends (the layout length, twips from the left margin) to the
 * next tab stop. A right, center or decimal stop aligns the text after the tab: its leader is
 * shortened by adjustLastLeader once that text is measured.
 */
public class RTFTab
{
  /** Default distance of the tab stops when the paragraph sets none (\deftab), twips */
  public static final int DEFAULT_TAB_WIDTH = 720;

  /** Attributes that keep, on a leader still to be adjusted, what the adjustment needs */
  protected static final String ATTR_TYPE = "xdofo:tab-type";
  protected static final String ATTR_END = "xdofo:tab-end";

  protected Vector mTabStops = new Vector(0);
  protected float mLayoutLength;
  protected int mPageWidth = Integer.MAX_VALUE;
  protected int mLeftIndent;
  protected int mRightIndent;
  protected RTFTabStop mStop;
  protected float mNextStop;

  public void setTabStops(Vector stops)
  {
    mTabStops = (stops == null) ? new Vector(0) : stops;
  }

  /**
   * Where the text before the tab ends, twips from the left margin.
   */
  public void setLayoutLength(float length)
  {
    mLayoutLength = length;
  }

  /**
   * Width between the page margins, twips.
   */
  public void setPageWidth(int width)
  {
    mPageWidth = width;
  }

  public void setLeftIndent(int indent)
  {
    mLeftIndent = indent;
  }

  public void setRightIndent(int indent)
  {
    mRightIndent = indent;
  }

  /**
   * The kind of the stop the tab goes to (RTFTabStop.TYPE_*), after getTransformedFO.
   */
  public int getStopType()
  {
    return (mStop == null) ? RTFTabStop.TYPE_LEFT : mStop.getType();
  }

  /**
   * Where the text after the tab starts, twips from the left margin, after getTransformedFO.
   */
  public float getNextStop()
  {
    return mNextStop;
  }

  /**
   * The first stop right of the layout length: a set stop, or else the next default stop.
   */
  protected RTFTabStop findStop()
  {
    for (int i = 0; i < mTabStops.size(); i++)
    {
      RTFTabStop stop = (RTFTabStop)mTabStops.elementAt(i);
      // The first stop in vector order that lies strictly right is taken, so it is the nearest
      // only when the stops are in ascending order. Text ending exactly on a stop goes to the next
      // one.
      if (stop.getTx() > mLayoutLength)
      {
        return stop;
      }
    }
    // The layout length is truncated to whole twips. For example, 1000 gives (1 + 1) * 720 = 1440,
    // and 1440 gives 2160.
    int tx = ((int)mLayoutLength / DEFAULT_TAB_WIDTH + 1) * DEFAULT_TAB_WIDTH;
    return new RTFTabStop(RTFTabStop.TYPE_LEFT, tx);
  }

  /**
   * Writes the leader of the tab into the block, in a copy of the inline so it has the font of
   * the text. A stop beyond the right margin wraps: the text after the tab starts a new block
   * (returned instead of the block given) at the left indent.
   */
  public Node getTransformedFO(XMLDocument document, Element inline, Element block)
  {
    mStop = findStop();
    // The tab wraps only when the block has a parent to take the new block. A detached block gets
    // a leader reaching beyond the margin.
    if (mStop.getTx() > mPageWidth - mRightIndent && block.getParentNode() != null)
    {
      Element newBlock = (Element)block.cloneNode(false);
      // The shallow clone copies the id, which must not appear twice.
      newBlock.removeAttribute("id");
      // With no next sibling this appends, so the new block always follows the old one.
      block.getParentNode().insertBefore(newBlock, block.getNextSibling());
      mStop = new RTFTabStop(RTFTabStop.TYPE_LEFT, mLeftIndent);
      mNextStop = mLeftIndent;
      return newBlock;
    }
    Element leader = FOTemplate.createFOElement(document, "leader");
    String style = mStop.getStyle();
    if ("middle-dots".equals(style))
    {
      leader.setAttribute("leader-pattern", "use-content");
      leader.appendChild(document.createTextNode("\u00b7"));
    }
    else if ("hyphen".equals(style))
    {
      leader.setAttribute("leader-pattern", "use-content");
      leader.appendChild(document.createTextNode("-"));
    }
    else
    {
      leader.setAttribute("leader-pattern", style);
    }
    // Example: stop 2160 with the text ending at 1000.4 gives 1160 twips. adjustLastLeader reads
    // this back by dropping the last two characters and multiplying by 20, so the value must stay
    // in points with a two-letter unit.
    leader.setAttribute("leader-length",
                        RTFProperty.twipToPointString(Math.round(mStop.getTx() - mLayoutLength)));
    // Only leaders still to be aligned carry the type and end. A left stop needs no adjustment.
    if (mStop.getType() != RTFTabStop.TYPE_LEFT)
    {
      leader.setAttribute(ATTR_TYPE, String.valueOf(mStop.getType()));
      leader.setAttribute(ATTR_END, String.valueOf(mStop.getTx()));
    }
    // The shallow copy has the inline's font properties but none of its text.
    Element holder = (Element)inline.cloneNode(false);
    holder.appendChild(leader);
    block.appendChild(holder);
    mNextStop = mStop.getTx();
    return block;
  }

  /**
   * Aligns the text after the last right, center or decimal tab of the block: the text ends
   * at layoutLen, so its leader is shortened by the text's width (half of it for a center
   * stop). Returns the change of the layout length (0 or negative).
   */
  public static float adjustLastLeader(Element block, float layoutLen)
  {
    NodeList leaders = block.getElementsByTagName("fo:leader");
    // Searches backwards, so only the last leader still marked is adjusted per call. Earlier
    // marked ones keep their attributes.
    for (int i = leaders.getLength() - 1; i >= 0; i--)
    {
      Element leader = (Element)leaders.item(i);
      String type = leader.getAttribute(ATTR_TYPE);
      if (type.length() == 0)
      {
        continue;
      }
      float end = Float.parseFloat(leader.getAttribute(ATTR_END));
      // The marks are removed before the early return, so a leader is adjusted at most once, even
      // when no text follows it.
      leader.removeAttribute(ATTR_TYPE);
      leader.removeAttribute(ATTR_END);
      String len = leader.getAttribute("leader-length");
      float length = Float.parseFloat(len.substring(0, len.length() - 2)) * 20f;
      float text = layoutLen - end;
      if (text <= 0)
      {
        return 0f;
      }
      // Decimal stops shift by the whole text like right stops. Example: end 4320 with text ending
      // at 5000 gives 680, or 340 for center. The min keeps the leader from going negative.
      float shift = (Integer.parseInt(type) == RTFTabStop.TYPE_CENTER) ? text / 2f : text;
      shift = Math.min(shift, length);
      leader.setAttribute("leader-length", RTFProperty.twipToPointString(Math.round(length - shift)));
      return -shift;
    }
    return 0f;
  }
}
