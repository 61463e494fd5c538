package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;

/**
 * Changes palette entries on screen: nothing to draw.
 */
public class META_ANIMATEPALETTE extends WMFRecordHandler
{
  /**
   * Empty on purpose, so the record is consumed without adding to the output.
   */
  @Override
  public void process(SVGWriter output) {;}
}
