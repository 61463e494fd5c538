/*
 * Handles a select-clip-region record by flagging the writer and looking up the referenced object.
 * No clip path is written here.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.common.log.Logger;
import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFObject;

public class META_SELECTCLIPREGION extends WMFRecordHandler
{
  /////////////////////////////////////////////////////////
  //Overriden Implementations
  public void process(SVGWriter svgwriter) {
    // The flag is set before the lookup, so it holds even when the early return below is taken.
    svgwriter.setSwitchedG(true);

    WMFRecordManager wmfrecordmanager = super.getWMFRecordManager();
    WMFObject wmfobj = wmfrecordmanager.getObject(mData[0]);

    if (wmfobj==null) {
      Logger.log("Select clip region is not supported since this is not a renderer: "
        + wmfobj, Logger.ERROR);
      return;
    } else if (wmfobj.isClip()) {
    }
  }//process

}
