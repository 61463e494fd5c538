/*
 * Accepts a text record and writes nothing; process has an empty body.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;

public class META_DRAWTEXT extends WMFRecordHandler
{
  @Override
  public void process(SVGWriter output)
  {
  }
}
