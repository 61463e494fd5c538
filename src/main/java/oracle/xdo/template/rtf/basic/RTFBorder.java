package oracle.xdo.template.rtf.basic;

import java.util.Vector;

import oracle.xdo.template.rtf.RTFProperty;
import oracle.xdo.template.rtf.group.RTFColor;

import org.w3c.dom.Element;

/**
 * A border: its style (\brdrs, \brdrdb, \brdrdot...), width (\brdrw, twips), color (\brdrcf,
 * index into the color table) and the space to the text (\brsp, twips). Subclasses say which
 * sides of the block it draws.
 */
public abstract class RTFBorder extends RTFProperty
{
  public static final int SIDE_TOP = 0;
  public static final int SIDE_BOTTOM = 1;
  public static final int SIDE_LEFT = 2;
  public static final int SIDE_RIGHT = 3;

  /** FO names of the sides, by SIDE_* */
  protected static final String[] SIDES = { "top", "bottom", "left", "right" };

  /**
   * -1 in the int fields means the control word was not given.
   */
  protected String mStyle = "solid";
  protected int mWidth = -1;
  protected boolean mThick = false;
  protected int mColor = -1;
  protected int mSpace = -1;

  /** The top side was written: a following block of the same borders gets none */
  protected boolean mTopDone = false;

  /**
   * The sides of the border, by SIDE_*.
   */
  protected abstract boolean[] getSides();

  public void setBrdrs()
  {
    mStyle = "solid";
  }

  public void setBrdrth()
  {
    mStyle = "solid";
    mThick = true;
  }

  public void setBrdrsh()
  {
    mStyle = "solid";
  }

  public void setBrdrhair()
  {
    mStyle = "solid";
    // 5 twips, 0.25pt; a later \brdrw replaces it.
    mWidth = 5;
  }

  public void setBrdrdb()
  {
    mStyle = "double";
  }

  public void setBrdrtriple()
  {
    mStyle = "double";
  }

  public void setBrdrdot()
  {
    mStyle = "dotted";
  }

  public void setBrdrdash()
  {
    mStyle = "dashed";
  }

  public void setBrdrdashsm()
  {
    mStyle = "dashed";
  }

  public void setBrdrdashd()
  {
    mStyle = "dashed";
  }

  public void setBrdrdashdd()
  {
    mStyle = "dashed";
  }

  public void setBrdrinset()
  {
    mStyle = "inset";
  }

  public void setBrdroutset()
  {
    mStyle = "outset";
  }

  public void setBrdremboss()
  {
    mStyle = "ridge";
  }

  public void setBrdrengrave()
  {
    mStyle = "groove";
  }

  public void setBrdrnone()
  {
    mStyle = "none";
  }

  public void setBrdrnil()
  {
    mStyle = "none";
  }

  public void setBrdrw(int value)
  {
    mWidth = value;
  }

  public void setBrdrcf(int value)
  {
    mColor = value;
  }

  public void setBrsp(int value)
  {
    mSpace = value;
  }

  /**
   * Writes the borders on the block: border-SIDE-style/-width/-color, and padding-SIDE for the
   * space to the text. The width is 0.5pt when none is given (doubled by \brdrth); the color
   * is black when none or the automatic one (0) is given. A later border of the same side wins.
   * A side no border has loses the border a block copied from the one before brought along; a
   * top side already written is left as it is.
   */
  public static void setBorderAttributes(Element e, Vector borders, Vector colors)
  {
    boolean[] known = new boolean[SIDES.length];
    for (int i = 0; i < borders.size(); i++)
    {
      RTFBorder border = (RTFBorder)borders.elementAt(i);
      // Cloned because the top side is cleared below for a border already written; the array
      // getSides returns must stay as it was for the next block.
      boolean[] sides = border.getSides().clone();
      for (int s = 0; s < SIDES.length; s++)
      {
        // Gathered before the top is cleared, so a top already written still counts as known and
        // is not removed below.
        known[s] |= sides[s];
      }
      if (border.mTopDone)
      {
        sides[SIDE_TOP] = false;
      }
      // Unset (-1) means 10 twips, 0.5pt; \brdrth doubles it to 20 twips, 1pt, and doubles an
      // explicit \brdrw as well.
      int width = (border.mWidth < 0) ? 10 : border.mWidth;
      if (border.mThick)
      {
        width *= 2;
      }
      String color = "#000000";
      // Color indexes are 1-based into colors: 0 is automatic and an index past the table falls
      // back to black too.
      if (colors != null && border.mColor > 0 && border.mColor <= colors.size())
      {
        color = ((RTFColor)colors.elementAt(border.mColor - 1)).toHexString();
      }
      for (int s = 0; s < SIDES.length; s++)
      {
        if (!sides[s])
        {
          continue;
        }
        String prefix = "border-" + SIDES[s];
        e.setAttribute(prefix + "-style", border.mStyle);
        // A "none" side gets only its style; width and color are left as they are.
        if (!"none".equals(border.mStyle))
        {
          e.setAttribute(prefix + "-width", twipToPointString(width));
          e.setAttribute(prefix + "-color", color);
        }
        // Padding only when \brsp was given; -1 means unset.
        if (border.mSpace >= 0)
        {
          e.setAttribute("padding-" + SIDES[s], twipToPointString(border.mSpace));
        }
      }
    }
    // Strips sides that no border in the list covers, so a block copied from the previous one does
    // not keep its borders.
    for (int s = 0; s < SIDES.length; s++)
    {
      if (!known[s])
      {
        e.removeAttribute("border-" + SIDES[s] + "-style");
        e.removeAttribute("border-" + SIDES[s] + "-width");
        e.removeAttribute("border-" + SIDES[s] + "-color");
      }
    }
  }

  /**
   * Marks, once the borders are written, what must not repeat on the next block of the same
   * borders: the top sides (a box around several lines or paragraphs has one top line).
   */
  public static void removeUndupBorders(Vector borders)
  {
    // Called after setBorderAttributes, so only the following blocks lose the top side.
    for (int i = 0; i < borders.size(); i++)
    {
      ((RTFBorder)borders.elementAt(i)).mTopDone = true;
    }
  }
}
