/*
 * Lays out and draws an inline foreign object that holds one of four payloads: a bitmap image, SVG
 * text, Flash bytes or DVT chart XML. init, or the alternative init50, reads the payload from the
 * FO properties and fills the matching field. It works out the intrinsic size, merges it with the
 * requested width and height into the content rectangle, and sets the baseline to the content
 * height. doOutput and doFlowOutput later draw whichever payload field is non-null, reloading the
 * image from mImgURI through the generator when mImg is unset. Lengths are held in thousandths of
 * a point.
 */
package oracle.xdo.template.fo.area;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import oracle.xdo.common.image.ImageClipper;
import oracle.xdo.common.image.ImageReader;
import oracle.xdo.flowgenerator.ListStyleManager;
import oracle.xdo.generator.Generator;
import oracle.xdo.generator.Image;
import oracle.xdo.generator.pseudo.FlowLayoutGenerator;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.ClipRect;
import oracle.xdo.template.fo.datatype.FOProperties;
import oracle.xdo.template.fo.util.Convert;

public class InstreamForeignObjectArea extends GraphicArea 
{
  /**
   * Set only when the content type contains "flash" and the bytes start with "CWS", as checked by
   * isFlash.
   */
  byte[] mFlashData;
  /**
   * Set only when the content type contains "dvt" and the payload is a String; the object then has
   * no intrinsic size.
   */
  String mDvtXML;

  public InstreamForeignObjectArea(AreaTree aTree, AreaInfo areaInfo, FOProperties prop)
  {
    super(aTree, areaInfo, prop);
  }

  /**
   * With a clip string set and decodable bytes, the image is cropped to a ClipRect built from the
   * clip string and the pixel size, re-encoded as PNG and registered with the tree, and mImgURI is
   * recorded. Unreadable data, an all-zero clip rectangle, empty PNG output or no registered image
   * each fall back to registering the unclipped bytes.
   */
  protected Image loadImage(AreaTree aTree, byte[] imgData)
  {
    Image result = null;
    if(mClipStr != null) {
      ImageReader ir = new ImageReader();
      if(ir.load(imgData)) {
        ClipRect clipRect = new ClipRect(mClipStr,ir.getWidth(),ir.getHeight());
        if(!clipRect.isZeros()) {
          ImageClipper ic = new ImageClipper(ir.getRGBData(),ir.getWidth(),ir.getHeight());
          byte[] buff = ic.getClippedPNGImage(clipRect);
          if(buff != null && buff.length > 0) {
            result = aTree.getImage(buff);
            if(result != null) {
              mImgURI = result.getURI();
            }
          }
        }
      }
    }
    if(result == null) {
      result = aTree.getImage(imgData);
    }
    return result;
  }

  protected void init(AreaTree aTree, AreaInfo areaInfo, FOProperties prop)
  {
    mContentType = prop.getProperty(AttrKey.FO_CONTENT_TYPE, "");
    Object object = prop.get(AttrKey.FO_FOREIGN_OBJECT);
    mAltText = prop.getProperty(AttrKey.FO_XDOFO_ALT);
    int imgWidth = 0;
    int imgHeight = 0;
    // These resolutions are used when the image reports none; the 72/resolution factor in the
    // auto-size branch turns pixel-based sizes into points.
    int xResolution = 96;
    int yResolution = 96;
    // The content type is tested first, so bytes starting with "CWS" under any other content type
    // go through the bitmap path.
    if(mContentType.indexOf("flash") >= 0 && isFlash(object)) {
      mFlashData = (byte[])object;
    } else if(object instanceof String) {
      // a "dvt" content-type carries the object in XML form
      if(mContentType.indexOf("dvt") >= 0) {
          // the DVT XML string
        mDvtXML = (String)object;

        // The -1 sentinels stand in for the unknown chart size in the percentage and aspect-ratio
        // arithmetic below.
        imgWidth = -1;
        imgHeight = -1;
      } else {
        // SVG
        mSVGData = (String)object;

        // specified SVG
        int widthIdx = mSVGData.indexOf(" width=\"");
        // The search text includes a leading space, so attributes such as stroke-width do not
        // match; 8 is the length of ` width="`, and only the first occurrence is read.
        if(widthIdx != -1) {
          int end = mSVGData.indexOf("\"", widthIdx + 8);
          imgWidth = Convert.convertLength(
            mSVGData.substring(widthIdx + 8, end)
          );
        }
  
        int heightIdx = mSVGData.indexOf(" height=\"");
        if(heightIdx != -1) {
          int end = mSVGData.indexOf("\"", heightIdx + 9);
          imgHeight = Convert.convertLength(
            mSVGData.substring(heightIdx + 9, end)
          );
        }
    }
    } else {
      if(object == null) {
        return;
      }
      // A non-String payload must be a byte array here, or the cast throws.
      mImg = loadImage(aTree, (byte[])object);
      if(mImg == null) {
        return;
      }
      mImgURI = mImg.getURI();
      // Pixels are scaled by 1000 to the internal unit; a 100-pixel width at 96 dpi becomes 100000
      // and auto-sizes to 100000*72/96 = 75000, which is 75pt.
      imgWidth = mImg.getWidth() * 1000;
      imgHeight = mImg.getHeight() * 1000;
      if(mImg.getXResolution() > 0) {
        xResolution = mImg.getXResolution();
      }
      if(mImg.getYResolution() > 0) {
        yResolution = mImg.getYResolution();
      }
    }

    // Get content-width attribute
    String widthStr = prop.getProperty(AttrKey.FO_CONTENT_WIDTH);
    // content-width wins over width, and -1 is used when neither is set; "scale-to-fit" becomes
    // the available area width in points and "auto" becomes -1.
    if(widthStr == null) {
      widthStr = prop.getProperty(AttrKey.FO_WIDTH, "-1");
    } else if(widthStr.endsWith("scale-to-fit")) {
      // Integer division drops any fraction, so a width of 144500 gives "144pt".
      widthStr = String.valueOf(areaInfo.mRectangle.width / 1000) + "pt";
    } else if(widthStr.equals("auto")) {
      widthStr = "-1";
    }
    // Percentages resolve against the intrinsic size found above, not the available area.
    if(widthStr.endsWith("%")) {
      mSpecifiedWidth = Convert.convertLength(widthStr, imgWidth);
    } else {
      mSpecifiedWidth = Convert.convertLength(widthStr);
    }
 
    // Get content-height attribute
    String heightStr = prop.getProperty(AttrKey.FO_CONTENT_HEIGHT);
    if(heightStr == null) {
      heightStr = prop.getProperty(AttrKey.FO_HEIGHT, "-1");
    } else if(heightStr.endsWith("scale-to-fit")) {
      heightStr = String.valueOf(areaInfo.mRectangle.height / 1000) + "pt";
    } else if(heightStr.equals("auto")) {
      heightStr = "-1";
    }
    if(heightStr.endsWith("%")) {
      mSpecifiedHeight = Convert.convertLength(heightStr, imgHeight);
    } else {
      mSpecifiedHeight = Convert.convertLength(heightStr);
    }
 
    // Get both of width and height
    if((mSpecifiedWidth == -1000) && (mSpecifiedHeight == -1000)) {
      mCombinedRect.setContentWidth((int)(imgWidth * (72.0f / xResolution)));
      mCombinedRect.setContentHeight((int)(imgHeight * (72.0f / yResolution)));
    } else if(mSpecifiedWidth == -1000) {
      mCombinedRect.setContentWidth((int)(mSpecifiedHeight * ((float)imgWidth / imgHeight)));//maintain aspect ratio
      mCombinedRect.setContentHeight(mSpecifiedHeight);
    } else if(mSpecifiedHeight == -1000) {
      mCombinedRect.setContentWidth(mSpecifiedWidth);
      mCombinedRect.setContentHeight((int)(mSpecifiedWidth * ((float)imgHeight / imgWidth)));//maintain aspect ratio
    } else {
      mCombinedRect.setContentWidth(mSpecifiedWidth);
      mCombinedRect.setContentHeight(mSpecifiedHeight);
    }

    // Limits the size to the available rectangle; the baseline is taken afterwards so it matches
    // the shrunk height.
    shrinkToFit(areaInfo.mRectangle.width, areaInfo.mRectangle.height, aTree.getSoftenPageBreak());
    // the baseline sits at the bottom of the content
    mBaselinePos = mCombinedRect.getContentHeight();
  }
  /**
   * Returns true only for a byte array whose first three bytes are 'C','W','S'; a non-array or an
   * array shorter than three bytes throws inside the try and yields false.
   */
  private boolean isFlash(Object obj)
  {
    boolean rc = false;
    try {
      byte buf[] = (byte[])obj;
      rc = (buf[0] == 'C' && buf[1] == 'W' && buf[2] == 'S');
    }
    catch(Exception ex) {
      rc = false;
    }
    return rc;
  }
  /**
   * Alignment uses the content height only, leaving out padding and border.
   */
  public void adjustYFromVerticalAlign(Generator gen)
  {
    String verticalAlign = getVerticalAlign(false);
    doAdjustYFromVerticalAlign(gen, verticalAlign, mCombinedRect.getContentHeight());
  }
  /**
   * Alternative sizing: width and height default to "0", zero means use the intrinsic size, and
   * shrinkToFit50 runs only when neither side is given. There is no DVT branch, so any String
   * payload is handled as SVG.
   */
  protected void init50(AreaTree aTree, AreaInfo areaInfo, FOProperties prop)
  {
    mContentType = prop.getProperty(AttrKey.FO_CONTENT_TYPE, "");
    Object object = prop.get(AttrKey.FO_FOREIGN_OBJECT);

    int imgWidth = 0;
    int imgHeight = 0;
    if(mContentType.indexOf("flash") >= 0 && isFlash(object)) {
      mFlashData = (byte[])object;
    } else if(object instanceof String) {
      mSVGData = (String)object;

      // specified SVG
      int widthIdx = mSVGData.indexOf("width=\"");
      if(widthIdx != -1) {
        int end = mSVGData.indexOf("\"", widthIdx + 7);
        imgWidth = Convert.convertLength(
          mSVGData.substring(widthIdx + 7, end)
        );
      }

      int heightIdx = mSVGData.indexOf("height=\"");
      if(heightIdx != -1) {
        int end = mSVGData.indexOf("\"", heightIdx + 8);
        imgHeight = Convert.convertLength(
          mSVGData.substring(heightIdx + 8, end)
        );
      }
    } else {
      // An empty byte array is rejected before loading, leaving the area unsized.
      if(object == null || ((byte[])object).length == 0) {
        return;
      }
      mImg = loadImage(aTree, (byte[])object);
      if(mImg == null) {
        return;
      }
      mImgURI = mImg.getURI();

      mAltText = prop.getProperty(AttrKey.FO_XDOFO_ALT);
      imgHeight = mImg.getHeight() * 1000;
      imgWidth = mImg.getWidth() * 1000;
    }

    mAltText = prop.getProperty(AttrKey.FO_XDOFO_ALT);
    String widthStr = prop.getProperty(AttrKey.FO_WIDTH, "0");
    int width;
    if(FOProperties.isRelativeNumber(widthStr)) {
      width = Convert.convertLength(widthStr, imgWidth);
    } else {
      width = Convert.convertLength(widthStr);
    }

    String heightStr = prop.getProperty(AttrKey.FO_HEIGHT, "0");
    int height;
    if(FOProperties.isRelativeNumber(heightStr)) {
      height = Convert.convertLength(heightStr, imgHeight);
    } else {
      height = Convert.convertLength(heightStr);
    }

    if(width != 0) {
      mCombinedRect.setContentWidth(width);
    }
    else {
      // When only Flash data was loaded, a zero width leaves the content width as it was.
      if(mImg != null || mSVGData != null) {
        mCombinedRect.setContentWidth(imgWidth);
      }
    }

    if(height != 0) {
      mCombinedRect.setContentHeight(height);
    }
    else {
      if(mImg != null || mSVGData != null) {
        mCombinedRect.setContentHeight(imgHeight);
      }
    }

    if(width == 0 && height == 0) {
      shrinkToFit50(areaInfo.mRectangle.width, areaInfo.mRectangle.height);
    }

    mBaselinePos = mCombinedRect.getContentHeight();
  }

  /**
   * Computes the absolute position, builds the layout attributes (alt text, a bounding box in
   * points, payload type), opens the area, paints background and border, draws the one payload and
   * closes the area.
   */
  public void doOutput(Generator gen)
  {
    calculateAbsolutePosition();
    Properties attrs = new Properties();
    if(mAltText != null) {
      attrs.put(Generator.LayoutAttributes.ALT, mAltText);
    }
    // The operands are ints, so each box coordinate is integer-divided before widening to float
    // and loses fractions of a point.
    attrs.put(Generator.LayoutAttributes.BBOX, new float[]{
      mCombinedRect.getContentX() / 1000,
      mCombinedRect.getContentY() / 1000,
      (mCombinedRect.getContentX() + mCombinedRect.getContentWidth()) / 1000,
      (mCombinedRect.getContentY() + mCombinedRect.getContentHeight()) / 1000
    });
    // Checked in the order image, SVG, Flash, DVT; drawing below uses the same order.
    if(mImg != null) {
      attrs.put(Generator.LayoutAttributes.ISFOTYPE, Generator.LA_ISFOType.Image);
    } else if (mSVGData != null) {
      attrs.put(Generator.LayoutAttributes.ISFOTYPE, Generator.LA_ISFOType.SVG);
    } else if (mFlashData != null) {
      attrs.put(Generator.LayoutAttributes.ISFOTYPE, Generator.LA_ISFOType.Flash);
    } else if(mDvtXML != null) {
      attrs.put(Generator.LayoutAttributes.ISFOTYPE, Generator.LA_ISFOType.DVTXML);
    }
    beginArea(gen, attrs);
    outBackground(gen);
    BorderArea.outBorder(gen, mCombinedRect.getContentRect(), mPadding, mBorder, mBorderCollapse);
    // A clipped image may be known only by URI at this point, so it is fetched from the generator
    // before drawing.
    if(mImg == null && mImgURI != null) {
		mImg = gen.getImage(mImgURI);
    }
    if(mImg != null) {
      gen.drawImage(
        mCombinedRect.getContentX() / 1000.0f,
        mCombinedRect.getContentY() / 1000.0f,
        mCombinedRect.getContentWidth() / 1000.0f,
        mCombinedRect.getContentHeight() / 1000.0f,
        mImg
      );
    } else if (mSVGData != null) {
      gen.drawSVG(
        mCombinedRect.getContentX() / 1000.0f,
        mCombinedRect.getContentY() / 1000.0f,
        mCombinedRect.getContentWidth() / 1000.0f,
        mCombinedRect.getContentHeight() / 1000.0f,
        mSVGData
      );
    } else if (mFlashData != null) {
      gen.drawFlash(
        mCombinedRect.getContentX() / 1000.0f,
        mCombinedRect.getContentY() / 1000.0f,
        mCombinedRect.getContentWidth() / 1000.0f,
        mCombinedRect.getContentHeight() / 1000.0f,
        mFlashData
      );
    } else if(mDvtXML != null) {
      gen.drawChart(
        mCombinedRect.getContentX() / 1000.0f,
        mCombinedRect.getContentY() / 1000.0f,
        mCombinedRect.getContentWidth() / 1000.0f,
        mCombinedRect.getContentHeight() / 1000.0f,
        mDvtXML
      );
    }
    endArea(gen);
  }
  
  /**
   * Flow variant: the vertical alignment is applied before drawing and reset to null afterwards.
   * Here Flash is checked before the image, unlike in doOutput.
   */
  public void doFlowOutput(FlowLayoutGenerator gen)
  {
    calculateFlowAbsolutePosition();
    outFlowBackground(gen);
    outFlowBorder(gen);
    
    if (mImg == null && mImgURI != null) {
      mImg = gen.getImage(mImgURI);
    }

    String verticalAlign = getVerticalAlign(false);
    if(verticalAlign != null) setVerticalAlign(gen, verticalAlign);

    if(mFlashData != null) {
      gen.drawFlash(
        mCombinedRect.getContentX() / 1000.0f,
        mCombinedRect.getContentY() / 1000.0f,
        mCombinedRect.getContentWidth() / 1000.0f,
        mCombinedRect.getContentHeight() / 1000.0f,
        mFlashData
      );
    } else if (mImg != null) {
        // an image inside a list item label becomes the list's bullet image
        AreaObject parent = mParent;
        ListItemLabel listItemLabelParent = null;
        ListItem listItemParent = null;
        // Walks up the parents, noting any ListItemLabel and stopping at the first ListItem; the
        // image becomes a list-level bullet only when both were found.
        while(parent != null) {
          if(parent instanceof ListItemLabel) {
            listItemLabelParent = (ListItemLabel)parent;
          }
          else if(parent instanceof ListItem) {
            listItemParent = (ListItem)parent;
            break;
          }
          parent = parent.mParent;
        }
        if(listItemLabelParent != null && listItemParent != null) {
          int listStyle = listItemParent.mListStyle;
          int listLevel = listItemParent.mListLevel;
          ListStyleManager listStyleManager = gen.getListStyles();
          if(listStyleManager != null) {
            
            int templateID = listStyleManager.getTemplateIDForListID(listStyle);
            Vector listStyles = listStyleManager.getListLevelStylesForTemplate(templateID);
            // listLevel indexes the template's level styles directly, so it must be within that
            // vector's size.
            Hashtable styleForLevel = (Hashtable)listStyles.elementAt(listLevel);
            listStyleManager.addListImage(mImg, mAltText, styleForLevel);
          }
        }
        else {
          gen.drawImage(
            mCombinedRect.getContentX() / 1000.0f,
            mCombinedRect.getContentY() / 1000.0f,
            mCombinedRect.getContentWidth() / 1000.0f,
            mCombinedRect.getContentHeight() / 1000.0f,
            mImg,
            mAltText
          );
        } 
        
      } else if (mSVGData != null) {
        gen.drawSVG(
          mCombinedRect.getContentX() / 1000.0f,
          mCombinedRect.getContentY() / 1000.0f,
          mCombinedRect.getContentWidth() / 1000.0f,
          mCombinedRect.getContentHeight() / 1000.0f,
          mSVGData
        );
      } else if (mDvtXML != null) {
        // the chart renderer's SVG goes to drawSVG, as in doOutput
        gen.drawChart(
          mCombinedRect.getContentX() / 1000.0f,
          mCombinedRect.getContentY() / 1000.0f,
          mCombinedRect.getContentWidth() / 1000.0f,
          mCombinedRect.getContentHeight() / 1000.0f,
          mDvtXML
        );
      }
      if(verticalAlign != null) setVerticalAlign(gen, null);
    }
    
    protected Generator.LayoutArea getAreaType()
  {
    return Generator.LayoutArea.INSTREAM_FOREIGN_OBJECT;
  }

};
