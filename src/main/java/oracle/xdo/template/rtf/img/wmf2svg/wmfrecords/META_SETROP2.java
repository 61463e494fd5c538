/*
 * Applies a raster-operation record. A few codes are emulated by changing the pen color or passing
 * a value to the writer, and the remaining codes are logged as unsupported.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.common.log.Logger;
import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFContext;

public class META_SETROP2 extends WMFRecordHandler
{
  /////////////////////////////////////////////////////////
  //Overriden Implementations
  public void process(SVGWriter svgwriter) {
    WMFRecordManager wmfrecordmanager = super.getWMFRecordManager();
    WMFContext wmfcontext = wmfrecordmanager.getWMFContext();

    int i = mData[0];
    switch (i) {
      case 1:
        wmfcontext.getPenDecObj().setColor(0x00000000);
        break;
      case 2:
      case 3:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 12:
      case 14:
      case 15:
        // These codes are passed to the writer and then fall through, so each one is both recorded
        // and logged as unsupported.
        svgwriter.setOp2(i);
        //falls through to the unsupported log
      default:
        Logger.log("Unsupported SETROP2 operation: "+i, Logger.ERROR);
        break;
      case 4:
        // Code 4 inverts every bit of the pen color: 0x000000FF becomes 0xFFFFFF00.
        wmfcontext.getPenDecObj().setColor(~wmfcontext.getPenDecObj().getColor());
        break;
      case 11:
        wmfcontext.getPenDecObj().setColor(-2);
        break;
      case 13:
        // Code 13 passes -1 to the writer instead of its own code and is not logged.
        svgwriter.setOp2(-1);
        break;
      case 16:
        wmfcontext.getPenDecObj().setColor(0x00FFFFFF);
        break;
    }
  }//process

}
