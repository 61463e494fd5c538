package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

import oracle.xdo.common.log.Logger;

/** 
 * stands for <ol>...</ol> and <ul>...</ul>
 * mapped to fo:list-block.
 */
public class ListBlock extends FormattingObject
{
  public ListBlock(String name, Hashtable attrs, StyleSheetManager ssm)
  {
    super(name, attrs, ssm);

    // In HTML list label is displayed inline with list contents,
    // where in FO it's separated, so reserve room for the label.
    setAttribute("provisional-distance-between-starts", "1cm");
    // These distances give the label 1cm of room, with a 0.5cm gap before the body.
    setAttribute("provisional-label-separation", "0.5cm");
  }

  public String toString()
  {
    if ("none".equals(getAttribute("display")))
    {
      return new String();
    }

    /******************************************************************
     * Check parent to see if we're nested; nested lists are not
     * supported in strict mode.
     ******************************************************************/
    int strictModeLevel = mStyleSheetManager.getStrictMode();

    // Level 1 only logs nested lists, while level 2 also drops them.
    if (strictModeLevel >= StyleSheetManager.STRICT_MODE_WARNING)
    {
      FormattingObject parent = null;
      FormattingObject child = this;
      // Traverse parents until hit 'root'.
      while ((parent = child.getParent()) != null)
      {
        // Only the nearest list ancestor matters, so the search stops at the first one found.
        if (parent instanceof ListBlock)
        {
          String msg = "Element " + mName
              + " is not supported for HTML-FO conversion when it is nested"
              + " in another list.";
          if (strictModeLevel == StyleSheetManager.STRICT_MODE_ON)
          {
            msg += " The content enclosed between the start" +
                   " and end of the <" + mName + "> tag is ignored" +
                   " and not converted to FO.";
            Logger.log(msg, Logger.ERROR);
            return new String(); // exit immediately
          }
          if (msg != null)
          {
            Logger.log(msg, Logger.ERROR);
          }
          break;
        }
        else
        {
          child = parent;
        }
      }
    }

    /* For a nested list, zero out the margin and indent by 0.25cm
       per enclosing list level. */
    if (decendantOf("ul") || decendantOf("ol"))
    {
      // Nested lists lose their vertical margin so that they sit tight inside the parent item.
      setAttribute("margin", "0 0"); // zero-out top and bottom margin

      /* First check to see how many list-blocks up the hierarchy. */
      int nestCount = 1; // set to 1 to account for this list-block
      FormattingObject obj = this;

      // Counts every UL or OL ancestor, not just the closest one; three levels give 0.75cm.
      while ((obj = obj.getParent()) != null)
      {
        if ((obj instanceof UL) || (obj instanceof OL))
        {
          nestCount++;
        }
      }
      setAttribute("start-indent", nestCount * .25 + "cm");
    }
    else
    {
      setAttribute("start-indent", "1cm");
    }

    String labelImage = getAttribute("list-style-image");
    String labelPos = getAttribute("list-style-position");
    // The list-style attributes are read and then removed, so they are not written on
    // fo:list-block but passed on to the items.
    removeAttribute("list-style-image");
    removeAttribute("list-style-type");
    removeAttribute("list-style-position");

    StringBuffer buf = new StringBuffer();
    buf.append("<fo:list-block");
    buf.append(getAttributesString());
    buf.append(">");

    for (int i = 0; i < mContents.size(); i++)
    {
      Object obj = mContents.elementAt(i);
      if (obj instanceof LI)
      {
        // propagate list styles
        LI item = (LI)obj;
        // An image is pushed down only when the item sets neither its own type nor its own image.
        if ((labelImage != null) && (item.getAttribute("list-style-type") == null) &&
            (item.getAttribute("list-style-image") == null))
        {
          item.setAttribute("list-style-image", labelImage);
        }
        if ((labelPos != null)  && (item.getAttribute("list-style-position") == null) )
        {
          item.setAttribute("list-style-position", labelPos);
        }

        buf.append(obj.toString());
      }
      else // create a blank list-item in order to set indentation
      {
        // fo:list-block may only hold list items, so any other child is wrapped in an item with a
        // blank label.
        LI listItem = new LI();
        listItem.setItemLabel("&nbsp;");
        listItem.addContent(obj);
        buf.append(listItem.toString());
      }
    }
    buf.append("</fo:list-block>");
    return buf.toString();
  }
}
