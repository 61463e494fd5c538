/*
 * Turns one table-cell control word into a single fo:table-cell or fo:table_specific_style element
 * appended to the target element. handleNode stores the stylesheet context, then tries
 * BorderLocation, the CellFormat table below and TableStyleFlag in that order, and the first table
 * containing the word picks the handler. Each handler leaves its result in mCurrentElement, which
 * handleNode appends if set. The element's name attribute holds the mapped property and its text
 * holds the value.
 */
package oracle.xdo.template.rtf.master.stylesheet.node;

import java.util.Hashtable;

import oracle.apps.fnd.common.VersionInfo;
import oracle.xdo.template.rtf.master.stylesheet.StyleSheetContext;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class TableCellNode extends StyleNode {

	public static final String RCS_ID =
		"$Header: xdo/src/oracle/xdo/template/rtf/master/stylesheet/node/TableCellNode.java /main/4 2017/05/22 16:45:43 userC Exp $";

  public static final boolean RCS_ID_RECORDED = VersionInfo.recordClassVersion(RCS_ID, "oracle.xdo.template.rtf.master.stylesheet.node");

	private String mRowAttributes = "";
	private String mBorderLocation = "";
	private String mBorderColor = "";
	private String mBorderWidth = "";
	private String mBorderStyle = "";
  private String mTableStyleFlag= "";
	private String mCellFormat = "";
	private String mFormatType = "";
	private String mBGShading = "";
	private String mSpacing = "";
	private int mType = 0;
	private Element mCurrentElement = null;

	/**
	 * Shared by all instances and built once when the class is initialised.
	 */
	public static final CELL_FORMAT CellFormat = new CELL_FORMAT();

	/**
	 * This class defines the various types of
	 * table cellformats specified in the RTF
	 * template
	 */
	public static final class CELL_FORMAT extends Hashtable {
		/**
		 * Maps control words to property names. Entries ending in "flag" mark unit flags, entries
		 * ending in "color" take a colour index, and entries with "=" carry both a property and
		 * its value.
		 */
		public CELL_FORMAT() {

      put("clpadl", "padding-left");
    	put("clpadt", "padding-top");
    	put("clpadb", "padding-bottom");
    	put("clpadr", "padding-right");

    	put("clpadfl", "flag");
    	put("clpadft", "flag");
    	put("clpadfb", "flag");
    	put("clpadfr", "flag");

    	put("clbrdrb", "border-bottom");
    	put("clbrdrt", "border-top");
    	put("clbrdrl", "border-start");
    	put("clbrdrr", "border-end");

    	put("tscellpaddt", "padding-top");
			put("tscellpaddl", "padding-left");
			put("tscellpaddr", "padding-right");
			put("tscellpaddb", "padding-bottom");

      put("tsbrdrt",     "border-top");
      put("tsbrdrb",     "border-bottom");
      put("tsbrdrl",     "border-start");
      put("tsbrdrr",     "border-end");

      put("tscellpaddft", "flag");
			put("tscellpaddfl", "flag");
			put("tscellpaddfr", "flag");
			put("tscellpaddfb", "flag");

      put("tscellcfpat", "forground-color");
			put("tscellcbpat", "background-color");
			put("clwWidth", "cell-width");
			put("clftsWidth", "flag");

      put("tsvertalt", "vertical-align=top");
			put("tsvertalc", "vertical-align=center");
			put("tsvertalb", "vertical-align=bottom");
			put("clvertalc", "align=center");
			put("clvertalb", "align=bottom");
      put("tsnowrap", "no-cell-wrap");
		}
	}

	/**
	 * Constructor
	 *
	 */
	public TableCellNode() {
	}

	public TableCellNode(String ctrl_word,String parameter){
    super(ctrl_word,parameter);
	}

	public String getBGShading() {
		return mBGShading;
	}

	/**
	 * Get the border location value
	 *
	 * @ return - border location value
	 */
	public String getBorderLocation() {
    // Assumes mCtrlWord is a BorderLocation key. handleNode checks containsKey first.
    return (BorderLocation.get(mCtrlWord)).toString();
	}

	public String getCellFormat() {
		return (CellFormat.get(mCtrlWord)).toString();
	}

	public void handleCellFormat(XMLDocument doc) {
		
		mCellFormat = getCellFormat();

		if(isNotEmpty(mNodeValue) & isNotEmpty(mCellFormat)) {
			// The branch is chosen by the entry's suffix. clpadfl maps to "flag" and yields name
			// units-flag with the raw parameter. tscellcbpat with parameter 3 yields
			// background-color with the colour the context returns for index 3. clpadl with 108
			// yields padding-left with text 108.
			if(mCellFormat.endsWith("flag"))
				mCurrentElement = createTableCellElement(doc, "units-flag", mNodeValue);
			else if(mCellFormat.endsWith("color")) {
        		// Needs the stylesheet context, which handleNode sets just before calling this.
        		String color = getColor(mNodeValue);
			    //add the color attr
				mCurrentElement = createTableCellElement(doc, mCellFormat, color);
      		}
      		else {
				mCurrentElement = createTableCellElement(doc, mCellFormat, mNodeValue);
        	}
		} else if(isNotEmpty(mCellFormat) &&
				  mCellFormat.indexOf("=") >= 0) {
			mCurrentElement =
				createTableCellElement(doc, mCellFormat.substring(0,
																  mCellFormat.indexOf("=")),
									   mCellFormat.substring(mCellFormat.indexOf("=") +
															 1,
															 mCellFormat.length()));
		}
	}

	public void handleBorderLocation(XMLDocument doc) {
		mBorderLocation = getBorderLocation();
		if(isNotEmpty(mBorderLocation)) {
			//the control word may come without a value, e.g. clbrdrb
			if(mNodeValue == null)
				mNodeValue = "";
			// A blank or whitespace-only parameter becomes the text "NO STYLE", so a parameterless
			// border word still produces an element.
			mCurrentElement = createTableCellElement(doc, mBorderLocation,
							  (mNodeValue.trim().length() > 0 ? mNodeValue : "NO STYLE"));
		}

	}

  public String getTableStyleFlag() {
    return(TableStyleFlag.get(mCtrlWord)).toString();
  }

  public void handleTableStyleFlag(XMLDocument doc) {
		mTableStyleFlag = getTableStyleFlag();
    // The parameter is ignored. Any non-empty lookup entry yields text "true".
    if(isNotEmpty(mTableStyleFlag))
      mCurrentElement = createTableSpecificStyleElement(doc, mTableStyleFlag, "true");
  
  }
  
  public void handleNode(XMLDocument doc, Element mElement, StyleSheetContext styleSheetContext){

		//setup the style sheet context
		setStyleSheetContext(styleSheetContext);

		// Order matters: a word found in more than one table is handled only by the first match.
		if(BorderLocation.containsKey(mCtrlWord)) {
			handleBorderLocation(doc);
		}
		else if(CellFormat.containsKey(mCtrlWord)) {
			handleCellFormat(doc);
		}
		else if(TableStyleFlag.containsKey(mCtrlWord)){
      handleTableStyleFlag(doc);
    }

		// Nothing is appended when no table matched or the handler built nothing.
		if(mCurrentElement != null)
			mElement.appendChild(mCurrentElement);

	}
}
