/*
 * Handles the resize-palette record as a no-op: nothing is rendered and no drawing state changes.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;

public class META_RESIZEPALETTE extends WMFRecordHandler
{
  /////////////////////////////////////////////////////////
  //Overriden Implementations
  public void process(SVGWriter svgwriter) {
    //nothing to render
  }//process

}
