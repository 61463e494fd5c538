/*
 * Stores the record's background color in the shared context. The color arrives as two data words,
 * which the inherited toInt joins into one int.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFContext;

public class META_SETBKCOLOR extends WMFRecordHandler {
  //////////////////////////////////////////////////////////////
  //Overriden Implementations

  public void process(SVGWriter svgwriter) {
    WMFRecordManager wmfrecordmanager = super.getWMFRecordManager();
    WMFContext wmfcontext = wmfrecordmanager.getWMFContext();
    wmfcontext.setBackColor(toInt(mData[0],mData[1]));
  }//process

}
