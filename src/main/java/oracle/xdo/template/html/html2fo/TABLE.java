/*
 * Turns an HTML table element into an XSL-FO table wrapped in an fo:block that carries the table's
 * margins and spacing. The constructor maps the HTML table attributes to FO attributes and to
 * border, frame and rules settings. addContent keeps the header, footer, caption, column groups
 * and columns in their own fields and leaves rows and other content to the parent. toString
 * settles one attribute map per column and writes the fo:table-column list. It then emits header,
 * body content and footer in that order, handing each the same border settings, frame and rules
 * flags and column list before it renders.
 */
package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo.common.log.Logger;
import oracle.xdo.template.html.parser.HTMLUtil;

/**
 * HTML to XSL-FO Generation Program - TABLE
 */
public class TABLE extends TableObject
{
  /**
   * One attribute map per column, left to right. It is filled here from the cols attribute, and in
   * toString from column groups, columns or widths gathered from the rows. The same list is handed
   * to every section, and rows keep carried-over rowspan counts in these maps.
   */
  private Vector<Hashtable> mColAttrList;
  private THEAD mHeader;
  private TFOOT mFooter;
  private CAPTION mCaption;
  private Vector<COLGROUP> mColGroups;
  private Vector<COL> mCols;
  // Styles for border
  private double mBorderWidth = 0;
  private String mBorderStyle = null;
  private String mBorderColor = null;
  /**
   * Sides of the outer frame as the rows read them: 0x0001 top, 0x0010 right, 0x0100 bottom,
   * 0x1000 left. The default 0x1111 draws all four sides.
   */
  private int mFrameFlag = 0x1111;
  /**
   * Inner rules: 0x0001 between rows, 0x0010 between columns, 0x0100 for groups. The default
   * 0x0011 draws both row and column rules.
   */
  private int mRulesFlag = 0x0011;
  /**
   * Margin and spacing attributes taken off the table and written on the enclosing fo:block
   * instead.
   */
  private Hashtable mBlockAttrs = new Hashtable();

  public TABLE(Hashtable attrs, StyleSheetManager ssm)
  {
    super("table", attrs, ssm);
    mSupportedInStrictMode = false;
    // Margins and before/after space move from the table's own attributes into mBlockAttrs, so
    // toString writes them once on the wrapping block and not on fo:table.
    String tm = getAttribute("margin-top");
    if (tm != null) 
    {
      mBlockAttrs.put("margin-top", tm);
      removeAttribute("margin-top");
    }
    String lm = getAttribute("margin-left");
    if (lm != null) 
    {
      mBlockAttrs.put("margin-left", lm);
      removeAttribute("margin-left");
    }
    String bm = getAttribute("margin-bottom");
    if (bm != null) 
    {
      mBlockAttrs.put("margin-bottom", bm);
      removeAttribute("margin-bottom");
    }
    String rm = getAttribute("margin-right");
    if (rm != null) 
    {
      mBlockAttrs.put("margin-right", rm);
      removeAttribute("margin-right");
    }
    String sb = getAttribute("space-before");
    if (sb != null) 
    {
      mBlockAttrs.put("space-before", sb);
      removeAttribute("space-before");
    }
    String sa = getAttribute("space-after");
    if (sa != null) 
    {
      mBlockAttrs.put("space-after", sa);
      removeAttribute("space-after");
    }
    // The cols attribute lists widths split on whitespace; for example, "100 200" gives two
    // columns whose column-width comes from HTML2FOUtil.getLength. Column groups or COL children
    // replace this list in toString.
    String cols = (String)attrs.get("cols");
    if (cols != null)
    {
      mColAttrList = new Vector<Hashtable>();
      String[] widths = cols.split("\\s");
      for (int i=0;i<widths.length;i++)
      {
        Hashtable coldefn = new Hashtable();
        coldefn.put("column-width", HTML2FOUtil.getLength(widths[i]));
        mColAttrList.add(coldefn);
      }
    }
    if (attrs.containsKey("width")) 
    {
      setAttribute("width", HTML2FOUtil.getLength((String)attrs.get("width")));
    }
    if (attrs.containsKey("border"))
    {
      String attrval = (String)attrs.get("border");
      // A positive border width turns on cell borders, with style and color defaulting to solid
      // and black. A given border-style or border-color is removed from the table so that the rows
      // apply it per cell.
      if ((mBorderWidth = HTML2FOUtil.getPointValue(attrval)) > 0)
      {
        if ((mBorderStyle = getAttribute("border-style")) == null)
          mBorderStyle = "solid";
        else
          removeAttribute("border-style");
        if ((mBorderColor = getAttribute("border-color")) == null)
          mBorderColor = "black";
        else
          removeAttribute("border-color");

        setAttribute("margin", (mBorderWidth / 2) + "px");
      }
    }
    // Frame values map onto the side bits; for example, hsides gives 0x0101, top and bottom only,
    // and any unlisted value draws all four sides. Giving a frame clears the rules, so inner lines
    // appear only if the rules attribute handled next sets them again.
    if (attrs.containsKey("frame"))
    {
      String value = (String)attrs.get("frame");
      if ("void".equals(value))
        mFrameFlag = 0;
      else if ("below".equals(value))
        mFrameFlag = 0x0100;
      else if ("rhs".equals(value))
        mFrameFlag = 0x0010;
      else if ("vsides".equals(value))
        mFrameFlag = 0x1010;
      else if ("above".equals(value))
        mFrameFlag = 0x0001;
      else if ("lhs".equals(value))
        mFrameFlag = 0x1000;
      else if ("hsides".equals(value))
        mFrameFlag = 0x0101;
      else // works for "border"
        mFrameFlag = 0x1111;

      mRulesFlag = 0;
    }
    // Rules values pick the inner-line bits: none clears them, and any unlisted value, such as
    // all, draws both row and column rules.
    if (attrs.containsKey("rules"))
    {
      String value = (String)attrs.get("rules");
      if (value.equals("none"))
        mRulesFlag = 0;
      else if ("rows".equals(value))
        mRulesFlag = 0x0001;
      else if ("cols".equals(value))
        mRulesFlag = 0x0010;
      else if ("groups".equals(value))
        mRulesFlag = 0x0100;
      else // works for "all"
        mRulesFlag = 0x0011;
    }

    // Cellspacing and cellpadding are added into one padding passed to the cells; for example, 2
    // and 3 points give "5.0pt".
    double padding = 0.0;
    if (attrs.containsKey("cellspacing"))
    {
      padding += HTML2FOUtil.getPointValue((String)attrs.get("cellspacing"));
    }
    if (attrs.containsKey("cellpadding"))
    {
      padding += HTML2FOUtil.getPointValue((String)attrs.get("cellpadding"));
    }
    if (padding > 0)
      setCellAttribute("padding", (padding +"pt"));

    if (attrs.containsKey("bgcolor"))
    {
      setAttribute("background-color", HTMLUtil.getColorValue((String)attrs.get("bgcolor")));
    }
    if (attrs.containsKey("background"))
    {
      setAttribute("background-image", (String)attrs.get("background"));
      setAttribute("background-repeat", "repeat");
    }
    // vspace and hspace are copied unchanged to both before/after and start/end space.
    if (attrs.containsKey("vspace"))
    {
      String attrval = (String)attrs.get("vspace");
      setAttribute("space-before", attrval);
      setAttribute("space-after", attrval);
    }
    if (attrs.containsKey("hspace"))
    {
      String attrval = (String)attrs.get("hspace");
      setAttribute("space-start", attrval);
      setAttribute("space-end", attrval);
    }
  }

  public String toString()
  {
    // top starts true so the first part rendered draws the frame's top side, while bottom becomes
    // true only for the part that ends the table.
    boolean top = true;
    boolean bottom = false;
    // A hidden or unsupported table produces an empty string.
    if ("none".equals(getAttribute("display")) || !isSupported())
      return new String();
    StringBuffer buf = new StringBuffer();

    // Column groups win over bare COL children, and both replace the cols attribute. Each COL in a
    // group is repeated by its span, and a group without COL children is itself repeated by its
    // span, so a group of span 3 yields three columns. Every entry is a copy, so later edits to
    // the maps leave the elements' own attributes untouched.
    if (mColGroups != null && mColGroups.size() > 0)
    {
      mColAttrList = new Vector<Hashtable>();
      for (int i=0;i<mColGroups.size();i++)
      {
        COLGROUP colgrp = mColGroups.elementAt(i);
        Vector cols = colgrp.getContent();
        if (cols != null && cols.size() > 0)
        {
          for (int j=0;j<cols.size();j++)
          {
            COL col = (COL)cols.elementAt(j);
            for (int k=0;k<col.getSpan();k++)
            {
              Hashtable coldefn = new Hashtable(col.getAttributes());
              mColAttrList.add(coldefn);
            }
          }
        }
        else
        {
          for (int j=0;j<colgrp.getSpan();j++)
          {
            Hashtable coldefn = new Hashtable(colgrp.getAttributes());
            mColAttrList.add(coldefn);
          }
        }
      }
    }
    else if (mCols != null && mCols.size() > 0)
    {
      mColAttrList = new Vector<Hashtable>();
      for (int i=0;i<mCols.size();i++)
      {
        COL col = mCols.elementAt(i);
        for (int kj=0;kj<col.getSpan();kj++)
        {
          Hashtable coldefn = new Hashtable(col.getAttributes());
          mColAttrList.add(coldefn);
        }
      }
    }

    if (mColAttrList == null)
    {
      // Derive the column widths from the header, the sections and the footer
      Vector<Hashtable> widths = new Vector<Hashtable>();
      // Without column information, widths are merged part by part: header, then each body
      // section, then footer. Each part receives the previous result, so a column keeps the larger
      // width seen and rowspans carry down.
      if (mHeader != null)
        widths = mHeader.getColumnWidths(widths);
    
      for (int i=0; i<mContents.size(); i++) 
      {
        Object obj = mContents.elementAt(i);
        if (obj instanceof TableSection) 
        {
          widths = ((TableSection)obj).getColumnWidths(widths);
        }
      }
    
      if (mFooter != null)
        widths = mFooter.getColumnWidths(widths);
    
      mColAttrList = new Vector<Hashtable>();
      for (int i=0; i<widths.size(); i++)
      {
        Hashtable table = new Hashtable();
        Hashtable coldata = widths.elementAt(i);
        // Absolute widths come back as Double points and get a pt suffix, so 72.0 becomes
        // "72.0pt"; percentage strings are used as they are. A column without a width still gets
        // an empty map so the column count holds.
        if (coldata.containsKey("width"))
        {
          Object w = coldata.get("width");
          if (w instanceof Double) {
            table.put("column-width", w +"pt");
          } else {
            table.put("column-width", w);
          }
        }
        mColAttrList.add(table);
      }
    }

    String capAlign = null;
    if (mCaption != null) {
      capAlign = mCaption.getAttribute("caption-side");
    }

    // Add a container for spacing information
    buf.append("<fo:block");
    buf.append(getAttributesString(mBlockAttrs));
    buf.append(">");

    // A caption without caption-side, or with top or left, goes before the table inside the block;
    // bottom or right puts it after the table.
    if (mCaption != null && 
        (capAlign == null || "top".equals(capAlign) || "left".equals(capAlign)))
    {
      buf.append(mCaption.toString());
    }

    buf.append("<fo:table");
    if (mColAttrList != null)
      mAttrs.put("table-layout", "fixed");
    else
      mAttrs.put("table-layout", "auto");
    buf.append(getAttributesString());
    buf.append(">");

    if (mColAttrList != null)
    {
      for (int i=0;i<mColAttrList.size();i++)
      {
        buf.append("<fo:table-column");
        Hashtable coldefn = mColAttrList.elementAt(i);
        // column-width is removed once written, because these maps are then given to the rows,
        // which merge them into each cell's attributes.
        if (coldefn.containsKey("column-width"))
        {
          buf.append(" column-width=\"" + coldefn.get("column-width") + "\"");
          coldefn.remove("column-width");
        }
        buf.append("/>");
      }
    }
    buf.append("<fo:table-body>");
    // Header, sections and footer all receive the same column list, and rendering them in visual
    // order keeps the rowspan counts each row leaves in it aligned with the rows below.
    if (mHeader != null)
    {
      mHeader.setBorder(mBorderWidth, mBorderStyle, mBorderColor);
      mHeader.setFrameFlag(mFrameFlag, top, bottom);
      mHeader.setRulesFlag(mRulesFlag);
      mHeader.setColumnAttributes(mColAttrList);
      buf.append(mHeader.toString(mCellAttrs));
      top = false; // Otherwise there would be 2 top borders
    }

    for (int i=0; i<mContents.size(); i++)
    {
      Object obj = mContents.elementAt(i);
      if (obj instanceof TableObject)
      {
        if (obj instanceof TableSection) 
        {
          // A section draws the frame's bottom only when there is no footer and it is the last
          // item in the content list.
          if (mFooter == null && i+1 == mContents.size())
            bottom = true;
          TableSection robj = (TableSection)obj;
          robj.setBorder(mBorderWidth, mBorderStyle, mBorderColor);
          robj.setFrameFlag(mFrameFlag, top, bottom);
          robj.setRulesFlag(mRulesFlag);
          robj.setColumnAttributes(mColAttrList);
          // After the first section top is cleared, so later sections use the row rule for their
          // top edge rather than the frame.
          if (top)
            top = false;
        }
        buf.append(((TableObject)obj).toString(mCellAttrs));
      }
      else
      {
        // Content that is not a table object is logged as an error and left out of the output.
        Logger.log("Element <" + ((FormattingObject)obj).getName() + "> should not exist "+
           "under <" + getName() + "> and is not converted to FO", Logger.ERROR);
      }
    }

    if (mFooter != null)
    {
      mFooter.setColumnAttributes(mColAttrList);
      mFooter.setBorder(mBorderWidth, mBorderStyle, mBorderColor);
      // The footer always draws the frame's bottom, and draws its top only if nothing was rendered
      // before it.
      mFooter.setFrameFlag(mFrameFlag, top, true);
      mFooter.setRulesFlag(mRulesFlag);
      buf.append(mFooter.toString(mCellAttrs));
    }
    buf.append("</fo:table-body>");
    buf.append("</fo:table>");
    if (mCaption != null &&
        ("bottom".equals(capAlign) || "right".equals(capAlign)))
    {
      buf.append(mCaption.toString());
    }

    buf.append("</fo:block>");

    return buf.toString();
  }

  /**
   * Header, footer and caption each keep only the last one added, and column groups and columns
   * accumulate in order. Anything else, such as rows or body sections, goes to the parent's
   * content list that toString walks.
   */
  public void addContent(Object content)
  {
    if (content instanceof THEAD)
    {
      mHeader = (THEAD)content;
      mHeader.setParent(this);
    }
    else if (content instanceof TFOOT)
    {
      mFooter = (TFOOT)content;
      mFooter.setParent(this);
    }
    else if (content instanceof CAPTION)
    {
      mCaption = (CAPTION)content;
      mCaption.setParent(this);
    }
    else if (content instanceof COLGROUP)
    {
      ((COLGROUP)content).setParent(this);
      if (mColGroups == null)
        mColGroups = new Vector<COLGROUP>();
      mColGroups.add((COLGROUP)content);
    }
    else if (content instanceof COL)
    {
      ((COL)content).setParent(this);
      if (mCols == null)
        mCols = new Vector<COL>();
      mCols.add((COL)content);
    }
    else
    {
      super.addContent(content);
    }
  }
}
