/*
 * Sets the writer's switched-G flag and copies the first four data words into a local array; no
 * SVG is appended.
 */
package oracle.xdo.template.rtf.img.wmf2svg.wmfrecords;

import oracle.xdo.template.rtf.img.wmf2svg.SVGWriter;

public class META_INTERSECTCLIPRECT extends WMFRecordHandler
{
  @Override
  public void process(SVGWriter output)
  {
    output.setSwitchedG(true);
    final float[] rect = new float[4];

    rect[0] = mData[0];
    rect[1] = mData[1];
    rect[2] = mData[2];
    rect[3] = mData[3];
  }
}
