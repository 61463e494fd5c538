/*
 * Saves the current device context by pushing it on the manager's stack, so a later restore record
 * can pop it.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;

public class META_SAVEDC extends WMFRecordHandler
{
  /////////////////////////////////////////////////////////
  //Overriden Implementations
  public void process(SVGWriter svgwriter) {
    WMFRecordManager wmfrecordmanager = super.getWMFRecordManager();
    wmfrecordmanager.pushDeviceContextStack();
  }//process

}
