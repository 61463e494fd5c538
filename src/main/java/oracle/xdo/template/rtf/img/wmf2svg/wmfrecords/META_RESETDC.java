/*
 * Treats the reset-DC record as a no-op that emits no SVG and leaves the context unchanged.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;

public class META_RESETDC extends WMFRecordHandler
{
  /////////////////////////////////////////////////////////
  //Overriden Implementations
  public void process(SVGWriter svgwriter) {
    //nothing to render
  }//process

}
