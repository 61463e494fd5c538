/*
 * Accepts the record and writes no SVG; process does nothing.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;

public class META_OFFSETVIEWPORTORG extends WMFRecordHandler
{
  @Override
  public void process(SVGWriter output) {;}
}
