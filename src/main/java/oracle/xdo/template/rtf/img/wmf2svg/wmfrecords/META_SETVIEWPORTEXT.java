/*
 * Sets the viewport extent in the shared context from the record. The y value is read from
 * mData[0] before the x value from mData[1]; nothing is drawn.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFContext;

public class META_SETVIEWPORTEXT extends WMFRecordHandler
{
  /////////////////////////////////////////////////////////
  //Overriden Implementations
  public void process(SVGWriter svgwriter) {
    WMFRecordManager wmfrecordmanager = super.getWMFRecordManager();
    WMFContext wmfcontext = wmfrecordmanager.getWMFContext();
    wmfcontext.setViewportExtY(mData[0]);
    wmfcontext.setViewportExtX(mData[1]);
  }//process

}
