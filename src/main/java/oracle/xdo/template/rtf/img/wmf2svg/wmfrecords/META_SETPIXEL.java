/*
 * Renders a set-pixel record as a minimal SVG path stroked with the color stored in the record.
 * The position is mapped through the shared context.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;
import oracle.xdo.template.rtf.img.wmf2svg.WMFContext;

public class META_SETPIXEL extends WMFRecordHandler {
  //////////////////////////////////////////////////////////////
  public float getX() { return mData[3];}
  /**
   * Coordinates are stored y at index 2 and x at index 3.
   */
  public float getY() { return mData[2];}
  /**
   * The low word comes from mData[0] and the high word from mData[1]: words 0x00FF and 0x0012 give
   * 0x001200FF.
   */
  public int getRGB() { return (mData[0] & 0xffff) | ((mData[1] & 0xffff) << 16); }

  //////////////////////////////////////////////////////////////
  //Overriden Implementations
  public void process(SVGWriter svgwriter) {
    WMFRecordManager wmfrecordmanager = super.getWMFRecordManager();
    WMFContext wmfcontext = wmfrecordmanager.getWMFContext();

    String s = ""+wmfcontext.x(getX())+","+wmfcontext.y(getY());

    svgwriter.start(wmfcontext, false);
    svgwriter.appendBody(svgwriter.createPathString("L", s, false));
    svgwriter.appendBody("\" stroke=\""+wmfcontext.getColorAsString(getRGB())+"\"/>");
  }//process

}
