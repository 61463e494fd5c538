/*
 * Style node for RTF padding control words. It can be built and cloned like other StyleNode
 * subclasses, but its two-argument handleNode adds nothing to the target element, so these words
 * produce no output here.
 */
package oracle.xdo.template.rtf.master.stylesheet.node;

import oracle.apps.fnd.common.VersionInfo;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class PaddingNode extends StyleNode {


	public static final String RCS_ID =
		"$Header: /vob/tmp/xdo/src/oracle/xdo/template/rtf/master/stylesheet/node/PaddingNode.java,v 1.1 2007/11/14 00:06:51 userA Exp $";

  public static final boolean RCS_ID_RECORDED = VersionInfo.recordClassVersion(RCS_ID, "oracle.xdo.template.rtf.master.stylesheet.node");

  public PaddingNode(){
    //public constructor
  }
  
  public PaddingNode(String ctrl_word,String parameter){
    super(ctrl_word,parameter);
	}

  /**
   * Returns null, after printing the stack trace, if the superclass clone throws.
   */
  public final synchronized Object clone(){
		try{
      return (PaddingNode) super.clone();
		}catch(Exception e){
			e.printStackTrace();
      return null;
    }
	}
  
  
  public void handleNode(XMLDocument doc, Element mElement){
    //padding specified in rtf ( \clpadl \clpadt , etc...) is ignored
  }
  
}
