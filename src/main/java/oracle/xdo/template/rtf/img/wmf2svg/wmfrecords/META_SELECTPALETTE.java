/*
 * Makes a stored palette object current by looking up mData[0] and passing it to the shared
 * context; a missing index is only logged.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.common.log.Logger;
import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFContext;
import oracle.xdo.template.rtf.img.wmf2svg.WMFObject;

public class META_SELECTPALETTE extends WMFRecordHandler {
  /////////////////////////////////////////////////////////
  //Overriden Implementations
  public void process(SVGWriter svgwriter) {
    WMFRecordManager wmfrecordmanager = super.getWMFRecordManager();
    WMFContext wmfcontext = wmfrecordmanager.getWMFContext();
    WMFObject wmfobj = wmfrecordmanager.getObject(mData[0]);
    if (wmfobj != null) {
      wmfcontext.setObject(wmfobj);
    } else {
      Logger.log("Internal error, missing WMFObject", Logger.ERROR);
    }
    // Runs on both branches, so the writer flag is set even when no object was found.
    svgwriter.setSwitchedG(true);
  }//process

}
