/*
 * Treats the palette-entries record as a no-op, producing no SVG output and leaving all drawing
 * state unchanged.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;

public class META_SETPALENTRIES extends WMFRecordHandler
{
  /////////////////////////////////////////////////////////
  //Overriden Implementations
  public void process(SVGWriter svgwriter) {
    //nothing to render
  }//process

}
