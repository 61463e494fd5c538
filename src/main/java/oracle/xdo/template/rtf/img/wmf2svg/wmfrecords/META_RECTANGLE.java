/*
 * Emits an SVG rect for a rectangle record. It reads two corners from the record data and maps
 * position and size through the shared context.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFContext;

public class META_RECTANGLE extends WMFRecordHandler {
  /**
   * The manager argument is ignored; process still reaches the manager through
   * getWMFRecordManager.
   */
  public META_RECTANGLE(WMFRecordManager wmfrecordmanager) {
  }
  public META_RECTANGLE() {}

  //////////////////////////////////////////////////////////////
  //Overriden Implementations

  public void process(SVGWriter svgwriter) {
    WMFRecordManager wmfrecordmanager = super.getWMFRecordManager();
    WMFContext wmfcontext = wmfrecordmanager.getWMFContext();

    svgwriter.start(wmfcontext, true);

    // Values are stored y before x, with the pair named ur at indices 2 and 3.
    float lly = mData[0];
    float llx = mData[1];
    float ury = mData[2];
    float urx = mData[3];
    // Absolute differences make the size independent of corner order: llx 10 and urx 4 give w 6.
    float w = urx>llx?urx-llx:llx-urx;
    float h = lly>ury?lly-ury:ury-lly;

    svgwriter.appendBody("<rect x=\""
      +wmfcontext.x(urx)+"\" y=\""
      +wmfcontext.y(ury)+"\" width=\""
      +wmfcontext.w(w)+"\" height=\""
      +wmfcontext.h(h)+"\"/>");
  }//process

}
