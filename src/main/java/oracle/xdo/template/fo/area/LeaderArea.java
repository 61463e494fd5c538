/*
 * Holds an XSL-FO leader as a glyph area whose pattern text, length and rule thickness are fixed
 * when it is built. The constructor builds the box model first, then the length, then the pattern,
 * because both resolve percentages against the content width and the pattern uses the length. The
 * pattern setup records through mStatus whether the pattern fitted. doOutput draws a rule as a
 * line at the baseline and dots or content as repeated text across the width. doFlowOutput passes
 * the pattern constant and length in points to the flow generator.
 */
package oracle.xdo.template.fo.area;

import oracle.xdo.common.font.Font;
import oracle.xdo.generator.Generator;
import oracle.xdo.generator.pseudo.FlowLayoutGenerator;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.Background;
import oracle.xdo.template.fo.datatype.BorderContainer;
import oracle.xdo.template.fo.datatype.CombinedRectangle;
import oracle.xdo.template.fo.datatype.FOProperties;
import oracle.xdo.template.fo.datatype.Margin;
import oracle.xdo.template.fo.datatype.Padding;
import oracle.xdo.template.fo.datatype.Status;
import oracle.xdo.template.fo.util.Convert;

/** Leader area 
 *
 *  Supports the XSL FO leader patterns:
 *  - space 
 *  - rule 
 *  - dots
 *  - use-content
 *  Rules are drawn as a straight line, the other patterns as repeated text.
 */

public class LeaderArea extends GlyphArea
{

 /**
  * These values are passed as-is to FlowLayoutGenerator.addLeader, so changing them changes what
  * the flow generator receives.
  */
 public static final byte PATTERN_SPACE = 0;
 public static final byte PATTERN_RULE = 1;
 public static final byte PATTERN_DOTS = 2;
 public static final byte PATTERN_USECONTENT = 3;

 /**
  * Stays -1 unless rule-thickness is given; a positive value also sets the line width during
  * drawing.
  */
 private int mRuleThickness;

 /**
  * Holds one of Status.ST_OK, ST_LINEEXAUSTED or ST_AREAEXAUSTED, as set by setLeaderPattern.
  */
 private byte mStatus;

 /** the leader pattern, one of the PATTERN_ constants **/
  protected byte mLeaderPattern;

 /** length of the leader pattern **/
 protected int mLeaderLength;

 /** specified data width, -1 if not set **/
 protected int mDataWidth;

 /** whether the leader length is variable. **/
 protected boolean mIsVariableLength = false;

  /** Constructor 
   */
  public LeaderArea(AreaTree aTree, AreaInfo areaInfo, FOProperties prop)
  {
    super(aTree, areaInfo, prop);
    mDataWidth = -1;
    setId(
      aTree.mIdMgr,
      prop.getProperty(AttrKey.FO_ID),
      aTree.getCurPageNumber(),aTree.mFormat
    );
    mBg = Background.getBackground(aTree, prop);
    mBorder = BorderContainer.getBorderContainer(prop, mEdge, aTree.mColorPool);
    mPadding = Padding.getPadding(prop, mEdge);
    mMargin = new Margin(prop, mEdge);
    // Must exist before setLeaderLength and setLeaderPattern run, since both read its content
    // width.
    mCombinedRect = new CombinedRectangle(
      areaInfo.mRectangle, mPadding, mBorder, mMargin, mReferenceOrientation);

    // Reset to OK first so that only the pattern setup can mark the leader as exhausted.
    setStatus(Status.ST_OK);
    setLeaderLength(prop);
    setLeaderPattern(prop,aTree.mGenerator);

	mBorderCollapse = TableCell.getBorderCollapseProperty(prop, 1);

    setUsePDFNamedDest(prop);
  }

  /**
   * The thickness is read first because the rule branch passes it as the height. An unrecognised
   * pattern value keeps PATTERN_SPACE but sets no pattern data.
   */
  private void setLeaderPattern( FOProperties prop,Generator gen )
  {
    setRuleThickness(prop,gen);    
    String val = prop.getProperty(AttrKey.FO_LEADER_PATTERN,"space");
    byte pattern = LeaderArea.PATTERN_SPACE;
    if(val.equalsIgnoreCase("dots")){
      setLeaderPattern(".", mLeaderLength, -1);
      pattern = LeaderArea.PATTERN_DOTS;
    } else if(val.equalsIgnoreCase("space")){
      setLeaderPattern(" ", mLeaderLength, -1);
      pattern = LeaderArea.PATTERN_SPACE;
    } else if(val.equalsIgnoreCase("rule")){
      setLeaderPattern(" ", mLeaderLength, mRuleThickness);
      pattern = LeaderArea.PATTERN_RULE;
    } else if(val.equalsIgnoreCase("use-content")){
      String content = prop.getProperty(AttrKey.FO_LEADER_CONTENT ,"");
      setLeaderPattern(content, mLeaderLength, -1);
      pattern = LeaderArea.PATTERN_USECONTENT;
    }
    mLeaderPattern = pattern;
  }

  /**
   * Percentages are taken of the content width. When a thickness is set, a sans-serif font at 1.5
   * times it is chosen; a thickness of 2000 gives a 3pt font, and its descent is kept.
   */
  private void setRuleThickness( FOProperties prop,Generator gen )
  {
    String val = prop.getProperty(AttrKey.FO_RULE_THICKNESS);
    mRuleThickness = -1;
    if(val != null) {
      if (FOProperties.isRelativeNumber(val)) {
        mRuleThickness = Convert.convertLength(val, mCombinedRect.getContentWidth());
      } else {
        mRuleThickness = Convert.convertLength(val);
      }
      mFont = gen.getFont("sans-serif", 0, 
                           (float)(mRuleThickness*1.5)/1000);
      mFontDescentSize = mFont.getDescent();
    }
  }

  /** calculates (and sets) the length of the elastic, adjustable space
   */
  private void setLeaderLength( FOProperties prop )
  {
    // Without leader-length or the optimum value, the length stays -1 and the leader is variable.
    int length = -1;
    mIsVariableLength = true;

    String val = prop.getProperty(AttrKey.FO_LEADER_LENGTH);
	if (val == null) {
		val = prop.getProperty(AttrKey.FO_LEADER_LENGTH_OPTIMUM);
	}

	if(val != null){
	  mIsVariableLength = false;

      if (FOProperties.isRelativeNumber(val)) {
        length = Convert.convertLength(val,mCombinedRect.getContentWidth());
      } else {
        length = Convert.convertLength(val);
      }
	}

    mLeaderLength = length;
  }//setLeaderLength()

  /**
   * The baseline is the data height minus the font descent in internal units, so text patterns sit
   * on their descent line.
   */
  public void updateRectangle(byte stackDir)
  {
    int width = getDataWidth();

    int height = getDataHeight();
    mCombinedRect.setContentWidth(width);
    mCombinedRect.setContentHeight(height);

    mBaselinePos = height - (int)(getDescent(mFontMetrics)*1000);
  }

  /** sets the leader-pattern information. Returns false if the
  * data does not fit into the leader.
  **/
  public boolean setLeaderPattern(String data, int width, int height)
  {

    // The width is checked before the height, and positive guards skip the -1 sentinels. On
    // failure the data is not set.
    if(width>0 && width > mCombinedRect.getContentWidth()){

      setStatus(Status.ST_LINEEXAUSTED);
      return false;
    }

    if(height>0 && height > mCombinedRect.getContentHeight()){

      setStatus(Status.ST_AREAEXAUSTED);
      return false;
    }

    if(setData(data, false)){
      // a specified data width overrides everything else
      if(width > 0){ mDataWidth = width; }
      return true;

    } else {

       // A retry with the flag set only chooses which exhausted status to record; the call still
       // returns false.
       if(setData(data, true)){
          setStatus(Status.ST_LINEEXAUSTED);
       } else{
          setStatus(Status.ST_AREAEXAUSTED);
       }
    }

    return false;
  }


  /** determines the width of the bounding-box.
   **/
  protected int getDataWidth()
  {
    /* if the specified width is set, return that. */
    if(mDataWidth <0){
      // With no explicit width, the measured width of the pattern text is used.
      return (int)(mFontMetrics.mWidth*1000);
    }

    return mDataWidth;
  }


  private void setStatus(byte statId)
  {
    mStatus = statId;
  }

  public byte getStatus()
  {
    return mStatus;
  }
	
	/**
	 * PATTERN_SPACE has no case, so a space leader emits nothing, not even its background or
	 * border.
	 */
	public void doOutput(Generator gen) {

		Font f = getFont(gen);

		switch (mLeaderPattern) {

			case LeaderArea.PATTERN_RULE:

				int width = mCombinedRect.getContentWidth();

				calculateAbsolutePosition();
				 
				beginArea(gen);
				outID(gen);				
				outBackground(gen);
				BorderArea.outBorder(gen, 	mCombinedRect.getContentRect(), mPadding, mBorder, mBorderCollapse);
				
				float sx = (mCombinedRect.getContentX()) / 1000f;
				// The rule lies on the baseline, measured down from the content top.
				float sy = (((float)mCombinedRect.getContentY()+mBaselinePos) / 1000f);
				float ex = sx + (mCombinedRect.getContentWidth()
								 / 1000f);
				float ey = sy;

				if(mRuleThickness>0){ gen.setLineWidth(mRuleThickness/1000f); }
				gen.setColor(mCol.mR, mCol.mG, mCol.mB);
				gen.drawLine(sx, sy, ex, ey);
				// restore
				if(mRuleThickness>0){ gen.setLineWidth(1.0f); }
				endArea(gen);
			break;
			
			case LeaderArea.PATTERN_DOTS:
				
				// With content width 10000 and a dot width of 3000, the loop runs at 10000, 7000,
				// 4000 and 1000, giving four dots that cover 12000.
				width = (int)(mFontMetrics.mWidth*1000);
				 int totalwidth = mCombinedRect.getContentWidth();
				 StringBuffer buff = new StringBuffer(); 
				 // Dots are added until the content width is covered, so the last dot may go past
				 // it.
				 while(totalwidth > 0)  {
				    buff.append("."); 
				    totalwidth = totalwidth - width;
				 }
				 calculateAbsolutePosition();
				  
				 beginArea(gen);
				 outID(gen);
				 outBackground(gen);
				 BorderArea.outBorder(gen,mCombinedRect.getContentRect(), mPadding, mBorder, mBorderCollapse);
				
				 gen.setFont(f);
				 gen.setTextPosition((mCombinedRect.getContentX() ) / 1000f,
									(mCombinedRect.getContentY() )/ 1000f + (mBaselinePos / 1000f));

				 gen.setColor(mCol.mR, mCol.mG, mCol.mB);
				 gen.drawText(buff.toString());
				 endArea(gen);
			break;

			
			case LeaderArea.PATTERN_USECONTENT:

				width = (int)(mFontMetrics.mWidth*1000);
				 totalwidth = mCombinedRect.getContentWidth();
				 buff = new StringBuffer(); 
				 // The strict comparison allows only whole copies: with 10000 and 3000 it runs at
				 // 10000, 7000 and 4000, giving three copies that cover 9000.
				 while(totalwidth > width)  {
				    buff.append(mData); 
				    totalwidth = totalwidth - width;
				 }
				 calculateAbsolutePosition();
				  
				 beginArea(gen);
				 outID(gen);
				 outBackground(gen);
				 BorderArea.outBorder(gen,mCombinedRect.getContentRect(), mPadding, mBorder, mBorderCollapse);
				
				 gen.setFont(f);
				 gen.setTextPosition((mCombinedRect.getContentX() ) / 1000f,
									(mCombinedRect.getContentY() )/ 1000f + (mBaselinePos / 1000f));

				
				 gen.setColor(mCol.mR, mCol.mG, mCol.mB);
				 gen.drawText(buff.toString()); 
				 endArea(gen);	
			break;			
		}
	}


   public void doFlowOutput(FlowLayoutGenerator gen)
   {
	 gen.setFont(mFontFamily, mFontStyle, mFontSize, mTextDecoration);
	 // The length is converted to points, so a variable length of -1 is passed as -0.001.
	 gen.addLeader(mLeaderPattern,mLeaderLength/1000f);    
   }//doFlowOutput


  /** returns the leader length.
   **/
  public int getLeaderLength()
  {
    return mLeaderLength;
  }

  /** returns true if no leader length was specified. **/
  public boolean isVariableLength()
  {
    return mIsVariableLength;
  }

  
  protected Generator.LayoutArea getAreaType()
  {
    return Generator.LayoutArea.LEADER;
  }


};//LeaderArea
