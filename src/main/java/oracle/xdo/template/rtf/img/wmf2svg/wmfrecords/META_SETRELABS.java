/*
 * Copies the record's single value into the shared context as the relative/absolute mode; nothing
 * is rendered here.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFContext;

public class META_SETRELABS extends WMFRecordHandler
{
  /////////////////////////////////////////////////////////
  //Overriden Implementations
  public void process(SVGWriter svgwriter) {
    WMFRecordManager wmfrecordmanager = super.getWMFRecordManager();
    WMFContext wmfcontext = wmfrecordmanager.getWMFContext();
    wmfcontext.setRelAbs(mData[0]);
  }//process

}
