package oracle.xdo.template.fo.elements;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.xdo.common.font.Font;
import oracle.xdo.common.font.FontMetrics;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.util.XDOVector;
import oracle.xdo.generator.pseudo.FlowPagedHTMLGenerator;
import oracle.xdo.template.ProcessCancelledException;
import oracle.xdo.template.fo.IDManager;
import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaObject;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.area.GlyphArea;
import oracle.xdo.template.fo.area.NoAvailableAreaException;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.FOProperties;
import oracle.xdo.template.fo.datatype.SimpleProperties;
import oracle.xdo.template.fo.datatype.Status;
import oracle.xdo.template.fo.elements.xdofo.XDOFOTab;

/**
 * This is the super class for all the XSL FO objects.
 *
 */
public class FOObject implements Serializable
{
  public static final byte BLOCKDIR = 1;
  public static final byte INLINEDIR = 0;
  public static final byte RDR_FINISHED = 1;
  public static final byte RDR_NOTFINISHED = 0;

  // This value is used to stop going into infinite loop by catching it when
  // mLayoutCount reach this value.
  public static final int MAX_LAYOUT_COUNT = 10;

  public FOProperties mProperties;
  public boolean mCanHaveText;
  public FOObject mParent;

  // rendering status: RDR_FINISHED or RDR_NOTFINISHED
  private transient byte mRenderingStatus;

  protected byte mStackDir;
  // the "block" or "inline" flag

  // children of the object
  protected XDOVector mChildren;

  /**
   * Counts how many times doLayout has been called for the same element.
   */
  protected transient byte mLayoutCount = 0;
  // 同一要素に対するdoLayout()の呼び出し回数．

  public AreaTree mATree;

  // resume information
  protected ResumeInfo mResumeInfo;

  // set the current area object
  private transient AreaObject mCurArea;

  /**
   * The left and right padding and margins are shifted by mIndentShift from
   * the enclosing object boundary. This is mainly used for LIs to indent the
   * the indentation of the spaceBefore.
   */
  protected int mIndentShift;

  protected transient byte  mPageBadStatusCount = 0;
  protected transient byte  mPageLastStatus = 0;

  private transient boolean []mNearChunkEnd=null;

  private transient Vector mMarkers;

  public FOObject()
  {
    mIndentShift = 0;
    setRenderingStatus(RDR_NOTFINISHED);
  }

  public void init(FOObject parentObj, SimpleProperties prop)
  {
    mStackDir = BLOCKDIR;
    mCanHaveText = false;

    if (parentObj == null)
    {
      // this is the root.
      mProperties = new FOProperties(null, prop);
    }
    else
    {
      mATree = parentObj.mATree;

      // this is always a child of the parentObj
      expandAttributeSet(prop, false);

      mProperties = new FOProperties(parentObj.mProperties, prop);

      setParent(parentObj);
      parentObj.addChild(this);
    }

    mChildren = new XDOVector(3);

    mResumeInfo = new ResumeInfo();
  }

  public void reParentProperty(FOProperties newParent)
  {
    if (newParent == null)
    {
      return;
    }
    if (mProperties != null)
    {
      // new parent property is set to parent of myself
      mProperties.reParent(newParent);
    }

    if (mChildren != null)
    {
      int n = mChildren.size();
      for (int i = 0; i < n; i++)
      {
        FOObject child = (FOObject)mChildren.elementAt(i);
        child.reParentProperty(newParent);
      }
    }
  }

  protected void expandAttributeSet(SimpleProperties aProp, boolean overwrite)
  {
    SimpleProperties prop = aProp;
    String attrsetName = prop.getProperty(AttrKey.FO_XDOFO_USE_ATTRIBUTE_SETS);

    if (attrsetName == null)
    {
      return;
    }

    StringTokenizer stok = new StringTokenizer(attrsetName, " ");
    while (stok.hasMoreElements())
    {
      Hashtable attrSetProp = getAttributeSet(stok.nextToken());
      prop.addProperties(attrSetProp);
    }
    // The directive is removed once expanded so that child properties do not expand it a second
    // time.
    prop.remove(AttrKey.FO_XDOFO_USE_ATTRIBUTE_SETS);
    // remove the attribute which is resolved.
  }

  private Hashtable getAttributeSet(String attrsetName)
  {
    // Attribute sets are looked up by name in the area tree; an unknown name throws
    // ReferenceNotFoundException.
    Hashtable aSet = (Hashtable)mATree.mAttributeSet.get(attrsetName);
    if (aSet == null)
    {
      throw new ReferenceNotFoundException("attribute-set '" + attrsetName + "' is not defined.");
    }

    String others = (String)aSet.get(AttrKey.FO_XDOFO_USE_ATTRIBUTE_SETS);
    if (others != null)
    {
      Hashtable localprop = new Hashtable();

      StringTokenizer stok = new StringTokenizer(others, " ");
      while (stok.hasMoreElements())
      {
        expandAttributeSet(stok.nextToken(), localprop, true);
      }

      Enumeration propKeys = localprop.keys();

      while (propKeys.hasMoreElements())
      {
        Object key = propKeys.nextElement();

        // Properties the set defines itself take priority over those it inherits from nested sets.
        // The set is modified in place, so later lookups see the merged result.
        if (aSet.get(key) == null)
        {
          aSet.put(key, localprop.get(key));
        }
      }

      aSet.remove(AttrKey.FO_XDOFO_USE_ATTRIBUTE_SETS);
    }
    return aSet;
  }

  /**
   * The recursive form merges a named set, together with any sets it names, into prop. When
   * overwrite is true existing keys are replaced; when false they are kept.
   */
  private void expandAttributeSet(String attrsetName, Hashtable prop,
                                 boolean overwrite)
  {
    Hashtable aSet = (Hashtable)mATree.mAttributeSet.get(attrsetName);
    if (aSet == null)
    {
      throw new ReferenceNotFoundException("attribute-set '" + attrsetName + "' is not defined.");
    }
    String others = (String)aSet.get(AttrKey.FO_XDOFO_USE_ATTRIBUTE_SETS);

    if (others != null)
    {
      Hashtable localprop = new Hashtable();

      StringTokenizer stok = new StringTokenizer(others, " ");
      while (stok.hasMoreElements())
      {
        expandAttributeSet(stok.nextToken(), localprop, true);
      }
      Enumeration propKeys = localprop.keys();

      while (propKeys.hasMoreElements())
      {
        Object key = propKeys.nextElement();

        if (aSet.get(key) == null)
        {
          aSet.put(key, localprop.get(key));
        }
      }

      aSet.remove(AttrKey.FO_XDOFO_USE_ATTRIBUTE_SETS);
    }

    Enumeration keys = aSet.keys();
    while (keys.hasMoreElements())
    {
      Object key = keys.nextElement();
      if (overwrite != true && prop.get(key) != null)
      {
      }
      else
      {
        prop.put(key, aSet.get(key));
      }
    }
  }

  // called by parser
  public void end()
  {
    // nothing for default object
  }

  public void setRenderingStatus(byte stat)
  {
    // Markers get their end position only on the change from not finished to finished, not on
    // every call.
    if(stat == RDR_FINISHED &&
       mRenderingStatus != stat)
    {
      setMarkersEndPosition();
    }
    mRenderingStatus = stat;
  }

  public byte getRenderingStatus()
  {
    return mRenderingStatus;
  }

  public boolean isFinishedRendering()
  {
    return (getRenderingStatus() == RDR_FINISHED);
  }

  public void addChild(FOObject childObj)
  {
    mChildren.addElement(childObj);
  }

  public XDOVector getChildren()
  {
    return mChildren;
  }

  public void setParent(FOObject parentObj)
  {
    mParent = parentObj;
  }

  public FOObject getParent()
  {
    return mParent;
  }

  public void unregisterId(IDManager idMgr)
  {
    String id = mProperties.getProperty(AttrKey.FO_ID);
    if (id != null)
    {
      idMgr.unregisterId(id);
    }

    if (mChildren != null)
    {
      int len = mChildren.size();
      for (int i = 0; i < len; i++)
      {
        FOObject fobj = (FOObject)mChildren.elementAt(i);
        fobj.unregisterId(idMgr);
      }
    }
  }

  protected int computeIndentShift()
  {
    FOObject parent = mParent;
    int indentShift = mIndentShift;
    // The total shift is the object's own shift plus that of every ancestor up to the root.
    for (; parent != null; parent = parent.mParent)
    {
      indentShift += parent.mIndentShift;
    }
    return indentShift;
  }

  /**
   * Update the predefned length of the area object based on the starting aInfo and
   * the final area object.
   */
  protected void updatePredefinedLength(AreaObject area, AreaInfo aInfo)
  {
    // The first attempt is left as it is; only retries clamp the predefined size to the space
    // available.
    if(mLayoutCount == 0) {
        return;
    }
    if(area.mPredefinedHeight > aInfo.mRectangle.height)
    {
        area.mPredefinedHeight = aInfo.mRectangle.height;
    }
    if(area.mPredefinedWidth > aInfo.mRectangle.width)
    {
      area.mPredefinedWidth = aInfo.mRectangle.width;
    }

    // A negative available size that is still seen after MAX_LAYOUT_COUNT attempts means the
    // content can never fit, so the loop ends with an exception.
    if ( (aInfo.mRectangle.width < 0 ||
          aInfo.mRectangle.height < 0) &&
         mLayoutCount >= MAX_LAYOUT_COUNT)
    {
        throw new NoAvailableAreaException("object = '" + area.toString() + "', " +
                    "aInfo: (x, y, w, h) = " +
                    "(" + aInfo.mRectangle.x + ", " + aInfo.mRectangle.y + ", " +
                    aInfo.mRectangle.width + ", " + aInfo.mRectangle.height + ")");
    }
  }

  protected boolean chunkEndCheck(Status stat, FOLayoutable curObj,
                                  AreaObject curArea)
  {
   // stop the layout if the process has been cancelled
   if (mATree != null) {
     long cancelTime = mATree.getCancelledTime();
     // A cancel time below 0 means there was no cancel request; otherwise the time elapsed since
     // it, in seconds, goes into the exception.
     if(cancelTime >= 0) {
        double timeTaken = (System.currentTimeMillis()-cancelTime)/1000.0 ;
        Logger.log(this, String.format("%s was cancelled in %5.2f sec after CancelProcess is received.",
                   this.getClass().getSimpleName(), timeTaken), Logger.EXCEPTION);
        throw new ProcessCancelledException(this, (int)timeTaken);
     }
   }
    // if the previous element has reached the chunk end, go back to FO handle()
    // as soon as possible (the first reachable layoutable object)
    if(getNearChunkEnd())
    {
      mATree.setBackToFOHandle(true);
    }

    // If doLayout returned BAD_AND_CHUNCEND, put out the gathered doLayout's results
    // and return to it doStart().
    if(stat.mStatus == Status.ST_CHUNK_END)
    {
      if(curObj instanceof FOChunkEnd)
      {
        mChildren.removeElement(curObj);
      }

      // For general pipeline ,hold the last area object to a
      // resumeInfo object. The bottom up resume steps will upadte the
      // resume infor by scanning back to the parants, by using this
      // last area object. For the flow of pagedHtml pipelie, since not
      // hooked to the flow obj, it will need to derive the last area object when
      // it is resuming FOTree from the last chunk.
      if(!(mATree.mGenerator instanceof FlowPagedHTMLGenerator))
      {
        curArea.setResumeFlag();
        mResumeInfo.setCurrentArea(curArea);
      }

      curArea.addChild(mATree.mIdMgr, stat.mAreaList);

      return true;
    }

    return false;
  }

  // Shifts the areas that follow a tab according to the tab's type,
  // using all the area lists gathered in tabbedArea.
  protected void performTabShift2(XDOFOTab previousTab, Vector tabbedArea, AreaInfo currentInfo)
  {
      if (previousTab == null || tabbedArea.size() <= 0) {
          tabbedArea.removeAllElements() ;
          return;
      }

      int tabShift = 0 ;

      // if the tab before the previous tab started a new line, use that tab
      // and subtract its width from the shift
      XDOFOTab previousPreviousTab ;
      FOObject previousPreviousSibling = previousTab.getPreviousSibling() ;
      if ((previousPreviousSibling != null) && 
          (previousPreviousSibling instanceof XDOFOTab)) {
          previousPreviousTab = (XDOFOTab)previousPreviousSibling ;
          // When the earlier tab began a new line, the shift is measured from that tab, less its
          // own width.
          if (previousPreviousTab.getCreatedNewLine()) {
              previousTab = previousPreviousTab ;
              tabShift -= previousTab.getTabArea().mCombinedRect.getAreaWidth() ;
          }
      }

      int previousTabType = previousTab.getTabType() ;

      AreaObject area ;
      AreaObject firstProcessedArea ;
      Vector areaList = (Vector)tabbedArea.firstElement() ;

      // tab type: 1, 2 or 3 (3 is decimal)
      if (((previousTabType == 1) ||
           (previousTabType == 2) ||
           (previousTabType == 3)) && 
          areaList.isEmpty() == false) {

          // total area width
          int processedAreaWidth = 0 ;

          if (previousTabType == 3) {
              // width up to the decimal separator
              String s = mATree.getNumberFormatSeparator() ;
              char decSep = '.' ;
              // The separator string is used only when it is longer than one character; otherwise
              // '.' is the default.
              if (s != null && s.length() > 1) {
                  decSep = s.charAt(0) ;
              }
              firstProcessedArea = (AreaObject)((Vector)tabbedArea.elementAt(0)).firstElement() ;
              processedAreaWidth = calcDecimalWidth(firstProcessedArea, decSep) ;
          }
          // A decimal width of -1 means no separator or digits were found, so the code falls back
          // to the total width as for center and right tabs.
          if (previousTabType == 3 && 
              processedAreaWidth >= 0) {
            // okay.....
          }
          else {
              // center, right, or could not find decimal separator
              processedAreaWidth = 0 ;
              for (int i = 0 ; i < tabbedArea.size() ; ++i) {
                  firstProcessedArea = (AreaObject)((Vector)tabbedArea.elementAt(i)).firstElement() ;
                  processedAreaWidth += firstProcessedArea.mCombinedRect.getAreaWidth() ;
              }
          }

          // set appropriate tab's widths
          int rightBoundary = currentInfo.mRectangle.x + currentInfo.mRectangle.width ;
          tabShift += previousTab.autoSetWidthBasedOnTabType(processedAreaWidth, 
                                                         rightBoundary) ;
          
          // move all the tabbed areas by tabShift
          for (int i = 0 ; i < tabbedArea.size() ; ++i) {
              areaList = (Vector)tabbedArea.elementAt(i) ;

              for (int index = 0, areaCount = areaList.size() ; index < areaCount ; ++index) {
                  area = (AreaObject)areaList.elementAt(index) ;
                  area.mCombinedRect.changeX(tabShift) ;
              }
          }
      }

      // The gathered lists are always cleared, even when no shift was applied.
      tabbedArea.removeAllElements() ;
  }

  // Returns the width of the text before the decimal separator (or the end of
  // the first digit group) in the first glyph area found, or -1 if not found.
  private int calcDecimalWidth(AreaObject aObj, char decSep)
  {
      int rc, i ;
      if (aObj instanceof GlyphArea) {
          GlyphArea ga = (GlyphArea) aObj ;
          String data = ga.getData() ;
          Font font = ga.getFont(mATree.mGenerator) ;
          if (data != null && data.length() > 0 && font != null) {
              i = data.indexOf(decSep) ;
              if (i >= 0) {
                  FontMetrics fm = font.getMetrics(data.substring(0, i)) ;
                  // Metrics width is scaled by 1000 to convert it to the area's integer units.
                  return (int)(fm.mWidth*1000.0f) ;
              }
              // if no decimal separator, measure up to the end of the first digit group
              boolean inDigitGroup = false ;
              // Without a separator, the width runs to the end of the first run of digits. For
              // example, "12ab" measures "12".
              for (i = 0 ; i < data.length() ; ++i) {
              	char ch = data.charAt(i) ;
              	if (ch>='0' && ch<='9') {
              		inDigitGroup = true ;
              	}
              	else if (inDigitGroup) {
              		break ;
              	}
              }
              if (inDigitGroup) {
              	if (i > 0) {
              		FontMetrics fm = font.getMetrics(data.substring(0, i)) ;
              		return (int)(fm.mWidth*1000.0f) ;
              	}
              	else {
              		return 0 ;
              	}
              }
              else {
              	// no numeric characters in group
              	return -1 ;
              }
          }
          else {
          	// no data or no font
          	return 0 ;
          }
      }
      else if (aObj != null) {
          // Other areas are searched depth first, and the first child that returns 0 or more gives
          // the result.
          for (i = 0 ; i < aObj.mChildren.size() ; ++i) {
              rc = calcDecimalWidth((AreaObject)aObj.mChildren.elementAt(i), decSep) ;
              if (rc >= 0) {
                  return rc ;
              }
          }
      }
      // not found
      return -1 ;
  }


  // Shifts the areas of the previous status according to the previous tab's type.
  protected void performTabShift(XDOFOTab previousTab, Status prevStatus, AreaInfo currentInfo)
  {
      if (previousTab == null) {
          return;
      }

      int tabShift = 0 ;


      // if the tab before the previous tab started a new line, use that tab
      // and subtract its width from the shift
      XDOFOTab previousPreviousTab ;
      FOObject previousPreviousSibling = previousTab.getPreviousSibling() ;
      if ((previousPreviousSibling != null) && 
          (previousPreviousSibling instanceof XDOFOTab)) {
          previousPreviousTab = (XDOFOTab)previousPreviousSibling ;
          if (previousPreviousTab.getCreatedNewLine()) {
              previousTab = previousPreviousTab ;
              tabShift -= previousTab.getTabArea().mCombinedRect.getAreaWidth() ;
          }
      }

      int previousTabType = previousTab.getTabType() ;

      if (((previousTabType == 1) ||
           (previousTabType == 2) ||
           (previousTabType == 3)) && 
          prevStatus.mAreaList.isEmpty() == false) {
          // Unlike performTabShift2, only the first area's width is used, and decimal tabs are not
          // aligned on the separator.
          AreaObject firstProcessedArea = (AreaObject)prevStatus.mAreaList.firstElement() ;
          int processedAreaWidth = firstProcessedArea.mCombinedRect.getAreaWidth();

          // set appropriate tab's widths
          int rightBoundary = currentInfo.mRectangle.x + currentInfo.mRectangle.width ;
          tabShift += previousTab.autoSetWidthBasedOnTabType(processedAreaWidth, 
                                                         rightBoundary) ;
          
          // move the areas by tabShift
          AreaObject area ;
          for (int index = 0, areaCount = prevStatus.mAreaList.size() ; index < areaCount ; ++index) {
              area = (AreaObject)prevStatus.mAreaList.elementAt(index) ;
              area.mCombinedRect.changeX(tabShift) ;
          }
      }
  }

  protected void setCurArea(AreaObject curArea)
  {
    mCurArea = curArea;
  }

  protected AreaObject getCurArea()
  {
      return mCurArea;
  }

  public Object getParent(Class cls)
  {
      FOObject parent = mParent;
      while(parent != null)
      {
          if(cls.isInstance(parent))
          {
              return parent;
          }
          else
          {
              parent = parent.mParent;
          }
      }

      return null;
  }

  public final void setNearChunkEnd(boolean []bool)
  {
    mNearChunkEnd = bool;
  }

  public final boolean getNearChunkEnd()
  {
      if(mNearChunkEnd != null)
      {
          // The array is shared between objects, so one object setting element 0 is seen by every
          // holder of the same array.
          return mNearChunkEnd[0];
      }
      return false;
  }

  public final void addMarker(FOMarker fObj)
  {
    if(mMarkers == null)
    {
      // few markers are expected for a single object
      mMarkers = new Vector(2);
    }

    // Adding a marker that is already finished does nothing, so a marker is never added twice.
    if(!fObj.isFinishedRendering())
    {
      mMarkers.addElement(fObj);
      fObj.setMarkerPosition(1);
      fObj.setRenderingStatus(RDR_FINISHED);
    }
  }

  public final void delMarker(FOMarker fObj)
  {
    if(mMarkers == null)
    {
      return ;
    }

    mMarkers.removeElement(fObj);
  }

  private final void setMarkersEndPosition()
  {
    if(mMarkers != null)
    {
      for(int i=0; i<mMarkers.size(); i++)
      {
        FOMarker fom = (FOMarker)mMarkers.elementAt(i);
        fom.setMarkerPosition(2);
      }
    }
  }

  public final int getStackDir()
  {
    return mStackDir;
  }

}
