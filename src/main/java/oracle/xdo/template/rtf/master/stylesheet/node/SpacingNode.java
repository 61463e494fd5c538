/*
 * Turns a spacing control word into an fo:block element and appends it to the target element.
 * handleNode first checks the control word against the Spacing lookup. handleSpacing then builds
 * the block into mCurrentElement, and handleNode appends it only if one was built.
 */
package oracle.xdo.template.rtf.master.stylesheet.node;

import oracle.apps.fnd.common.VersionInfo;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class SpacingNode extends StyleNode {

	public static final String RCS_ID =
		"$Header: /vob/tmp/xdo/src/oracle/xdo/template/rtf/master/stylesheet/node/SpacingNode.java,v 1.1 2007/11/14 00:06:51 userA Exp $";

  public static final boolean RCS_ID_RECORDED = VersionInfo.recordClassVersion(RCS_ID, "oracle.xdo.template.rtf.master.stylesheet.node");

	private String mSpacing = "";
	private Element mCurrentElement = null;

  /**
   * Constructor
   *
   */
	public SpacingNode() {
	}

	public SpacingNode(String ctrl_word, String parameter) {
		super(ctrl_word, parameter);
	}

  public final synchronized Object clone(){
		try{
      return (SpacingNode) super.clone();
		}catch(Exception e){
			e.printStackTrace();
      return null;
    }
	}
  
	/**
	 * Reads the Spacing entry for mCtrlWord. handleNode checks containsKey before this path is
	 * reached.
	 */
	public final String getSpacing() {
		return((Spacing.get(mCtrlWord)).toString());
	}

  public void handleSpacing(XMLDocument doc) {
		mSpacing = getSpacing();
		// An entry containing "auto" treats the parameter as a switch: 1 gives block text "auto"
		// and any other integer gives "override". Here mNodeValue must parse as an integer.
		if(mSpacing.indexOf("auto") >= 0) {
			if(Integer.valueOf(mNodeValue).intValue() == 1)
				mCurrentElement = createBlockElement(doc, mSpacing, "auto");
			else
				mCurrentElement = createBlockElement(doc, mSpacing, "override");
		}
		else if(isNotEmpty(mSpacing) && isNotEmpty(mNodeValue))
			mCurrentElement = createBlockElement(doc, mSpacing, mNodeValue);
	}

  public void handleNode(XMLDocument doc, Element mElement){
		if(Spacing.containsKey(mCtrlWord)) {
			handleSpacing(doc);
		}
		
		if(mCurrentElement != null)
			mElement.appendChild(mCurrentElement);
	}
}
