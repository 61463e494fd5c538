/*
 * Handles the end-of-page record; process does nothing at all.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;

public class META_ENDPAGE extends WMFRecordHandler
{
  @Override
  public void process(SVGWriter output) {;}
}
