package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;

/**
 * Ends a print job: nothing to draw.
 */
public class META_ABORTDOC extends WMFRecordHandler
{
  /**
   * Empty on purpose, so the record is consumed without adding to the output.
   */
  @Override
  public void process(SVGWriter output) {;}
}
