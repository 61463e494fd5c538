/*
 * Turns one table-row control word into a single fo:table-row or fo:table_specific_style element
 * appended to the target element. handleNode tries BorderLocation, then the RowFormat table below,
 * then TableStyleFlag. The first table containing the word selects the handler, which stores its
 * element in mCurrentElement for handleNode to append. Unlike TableCellNode, it neither stores the
 * stylesheet context nor resolves colours.
 */
package oracle.xdo.template.rtf.master.stylesheet.node;

import java.util.Hashtable;

import oracle.apps.fnd.common.VersionInfo;
import oracle.xdo.template.rtf.master.stylesheet.StyleSheetContext;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class TableRowNode extends StyleNode {

	public static final String RCS_ID =
		"$Header: xdo/src/oracle/xdo/template/rtf/master/stylesheet/node/TableRowNode.java /main/2 2017/05/22 16:45:43 userC Exp $";

  public static final boolean RCS_ID_RECORDED = VersionInfo.recordClassVersion(RCS_ID, "oracle.xdo.template.rtf.master.stylesheet.node");

	private String mRowAttributes = "";
  private String mRowFormat = "";
	private String mBorderLocation = "";
	private String mFormatType = "";
	private String mBGShading = "";
	private int mType = 0;
	private String mTableRowWidth = "";
  private String mTableStyleFlag = "";
	private Element mCurrentElement = null;

  public TableRowNode(){}

  public TableRowNode(String ctrl_word,String parameter){
     super(ctrl_word,parameter);
  }

  /**
   * Shared, class-wide map of row padding, spacing and width control words to property names.
   * Entries of "flag" and of "units-flag" both end up as name units-flag.
   */
  public static final ROW_FORMAT RowFormat = new ROW_FORMAT();

  public static final class ROW_FORMAT extends Hashtable {
    public ROW_FORMAT() {
      put("trpaddb", "padding-bottom");
      put("trpaddl", "padding-start");
      put("trpaddr", "padding-end");
      put("trpaddt", "padding-top");
      put("trpaddfb", "flag");
      put("trpaddfl", "flag");
      put("trpaddfr", "flag");
      put("trpaddft", "flag");

      put("trspdl", "left-space");
      put("trspdt", "top-space");
      put("trspdb", "space-bottom");
      put("trspdr", "space-right");
      put("trspdfl", "flag");
      put("trspdft", "flag");
      put("trspdfb", "flag");
      put("trspdfr", "flag");

      put("trwWidth", "row-width");
      
      put("trwWidthB", "row-width");
      put("trwWidthA", "row-width");
      
      put("trftsWidthA", "units-flag");
      put("trftsWidthB", "units-flag");
      put("trftsWidth", "units-flag");
    }
  } 
	public String getBGShading() {
    return mBGShading;
	}

	public String getBorderLocation() {

		return (BorderLocation.get(mCtrlWord)).toString();
	}
  
  public String getTableStyleFlag() {
    return(TableStyleFlag.get(mCtrlWord)).toString();
  }

  public String getRowFormat() {
		return (RowFormat.get(mCtrlWord)).toString();
	}

  public void handleRowFormat(XMLDocument doc){

      mRowFormat = (RowFormat.get(mCtrlWord)).toString();
      // With a parameter, trpaddfl 3 gives name units-flag with text 3, and trpaddl 108 gives
      // padding-start with text 108. The trftsWidth entries already read units-flag and pass
      // straight through.
      if(isNotEmpty(mRowFormat)&& isNotEmpty(mNodeValue)){
        if(mRowFormat.equals("flag"))
             mCurrentElement = createTableRowElement(doc, "units-flag", mNodeValue);
        else
             mCurrentElement = createTableRowElement(doc, mRowFormat, mNodeValue);
      }
      //deal with ones that come without node value
      //ie. Turn 'style present' to true, no matter what
      //the trpaddl0 does however was captured by 'isNotEmpty...'
      else if(isNotEmpty(mRowFormat)){
         //the node value is NULL
         mCurrentElement =createTableRowElement(doc, mRowFormat, "NO STYLE");
      }

  }

  /**
   * Unlike the cell version, this always builds an element and passes mNodeValue unchanged, with
   * no "NO STYLE" substitution.
   */
  public void handleBorderLocation(XMLDocument doc) {
    mBorderLocation = (BorderLocation.get(mCtrlWord)).toString();
    mCurrentElement = createTableRowElement(doc, mBorderLocation, mNodeValue);
  }
  
  /**
   * Ignores the parameter and writes text "true" whenever the lookup entry is non-empty.
   */
  public void handleTableStyleFlag(XMLDocument doc){
     mTableStyleFlag = getTableStyleFlag();
     if(isNotEmpty(mTableStyleFlag))
        mCurrentElement = createTableSpecificStyleElement(doc, mTableStyleFlag, "true");
  }

  public void handleNode(XMLDocument doc, Element mElement, StyleSheetContext styleSheetContext){
		// First match wins, so a word found in several tables is handled by the earliest check.
		if(BorderLocation.containsKey(mCtrlWord)) {
			handleBorderLocation(doc);
    }else if(RowFormat.containsKey(mCtrlWord)){
      handleRowFormat(doc);
    }else if(TableStyleFlag.containsKey(mCtrlWord)){
      handleTableStyleFlag(doc);
    }


		if(mCurrentElement != null)
			mElement.appendChild(mCurrentElement);

	}
}
