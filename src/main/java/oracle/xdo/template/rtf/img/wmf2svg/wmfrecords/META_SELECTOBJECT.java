/*
 * Makes a previously created object current. It looks up the index in mData[0] and hands the
 * result to the shared context; a missing index is logged rather than thrown.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.common.log.Logger;
import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFContext;
import oracle.xdo.template.rtf.img.wmf2svg.WMFObject;

public class META_SELECTOBJECT extends WMFRecordHandler
{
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
    // Set on both branches, so the writer is flagged even when the lookup failed.
    svgwriter.setSwitchedG(true);
  }//process

}
