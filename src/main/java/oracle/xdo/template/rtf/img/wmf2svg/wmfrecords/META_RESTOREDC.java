package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;

/**
 * Restores a saved device context by popping the stack, either by a relative count or down to an
 * absolute index.
 */
public class META_RESTOREDC extends WMFRecordHandler
{
  /////////////////////////////////////////////////////////
  //Overriden Implementations
  public void process(SVGWriter svgwriter) {
    WMFRecordManager wmfrecordmanager = super.getWMFRecordManager();

    // For example -2 pops two states; 1 pops until the top index is 1.
    int i = mData[0];
    if (i<0) {
      //negative value: pop that many saved states
      for(int j=0; j>i && !wmfrecordmanager.isEmptyDeviceContextStack();j--) {
        wmfrecordmanager.popDeviceContextStack();
      }
    } else {
      //otherwise pop down to the given saved state
      for(int j=wmfrecordmanager.getDeviceContextStackSize()-1;j!=i && !wmfrecordmanager.isEmptyDeviceContextStack();j--) {
        wmfrecordmanager.popDeviceContextStack();
      }
    }
    // The drawing state changed, so the writer must open a new group.
    svgwriter.setSwitchedG(true);
  }//process

}
