package oracle.xdo.template.fo.elements;

import java.util.Vector;

import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaObject;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.area.GlyphArea;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.SimpleProperties;
import oracle.xdo.template.fo.datatype.Status;

/**
 * This class represents the bidi-override element.
 * This extends the FOInline element.  
 */
public class FOBidiOverride extends FOInline {
  public void init(FOObject parentObj, SimpleProperties prop) {
    super.init(parentObj, prop);
    mStackDir = INLINEDIR;
    mCanHaveText = true;
  }


  /**
   * Do layout (create and fills the page area and fills with the yet 
   * to be processed children.
   *
   * @param aTree instance that stores all the generated areas.
   * @param aInfo area information for the layout
   *
   * @return  status for the layout of the element. 
   */
  public Status doLayout(AreaTree aTree, AreaInfo aInfo) {
    if (isFinishedRendering() == true) {
      return createResultStatus(Status.ST_OK, (AreaObject)null);
    } 
    AreaObject curArea = createAreaObject(aTree, aInfo, mProperties);
    // Children are laid out first. The direction marks are then wrapped around the areas they
    // produced.
    Status prevStatus = doLayout(aTree, curArea);
    // unicode-bidi is compared case-sensitively. Direction ignores case, and anything but "ltr"
    // counts as right-to-left.
    String unicodeBidi = mProperties.getProperty(AttrKey.FO_UNICODE_BIDI, 
        "normal");   
    String direction = mProperties.getProperty(AttrKey.FO_DIRECTION, "ltr");
    String startCode = "";
    // Both cases close with the Unicode pop-directional-formatting code. The start code is an
    // embedding code for "embed" and an override code for "bidi-override".
    String endCode = "\u202c";
    if (unicodeBidi.equals("embed")) {
      if (direction.equalsIgnoreCase("ltr")) {
        startCode = "\u202a";
              }
      else {
         startCode = "\u202b";
      } 
    } 
    else if(unicodeBidi.equals("bidi-override")) {   
      if (direction.equalsIgnoreCase("ltr")) {
        startCode = "\u202d";
      } 
      else {
        startCode = "\u202e";
      }
    }
    else {
      // Any other unicode-bidi value, "normal" included, adds no marks.
      return prevStatus;
    }
      
    char startCodeChar = startCode.charAt(0);
    char endCodeChar = endCode.charAt(0);
    Vector areaList = prevStatus.mAreaList;
    GlyphArea start = new GlyphArea(aTree, aInfo, mProperties);
    start.setData(startCode);
    start.updateRectangle();
    // The start mark goes first and the end mark last, so each call that returns areas gets its
    // own balanced pair.
    areaList.insertElementAt(start, 0);
    GlyphArea end = new GlyphArea(aTree, aInfo, mProperties);
    end.setData(endCode);
    end.updateRectangle();
    areaList.addElement(end);
   
    return prevStatus;
  }
}
