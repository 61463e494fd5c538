/*
 * Copies the record's single value into the shared context as the text alignment for later text
 * records; nothing is rendered here.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFContext;

public class META_SETTEXTALIGN extends WMFRecordHandler
{
  /////////////////////////////////////////////////////////
  //Overriden Implementations

  public void process(SVGWriter svgwriter) {
    WMFRecordManager wmfrecordmanager = super.getWMFRecordManager();
    WMFContext wmfcontext = wmfrecordmanager.getWMFContext();
    wmfcontext.setTextAlign(mData[0]);
  }//process

}
